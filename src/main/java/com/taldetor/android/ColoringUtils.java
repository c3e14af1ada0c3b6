package com.taldetor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.taldetor.android.svg.shape.SvgBean;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.MediaScannerNotifier;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

public class ColoringUtils {

	/**
	 * Holds the factor from the most recent scale() call, shared by every caller; it is 1 until
	 * scale() first runs.
	 */
	public static float scale = 1f;

	/** Besides its own classes, what a stored SvgBean holds: number arrays and the paint enums. */
	private static final List<String> SVG_BEAN_CLASSES = Arrays.asList("[I", "[F", "java.lang.Enum",
			"android.graphics.Shader$TileMode", "android.graphics.Paint$Cap", "android.graphics.Paint$Join", "android.graphics.Paint$Style");

	public static View scrollWrap(View view, Context context){

		ScrollView scrollView = new ScrollView(context);
		// The view must not have a parent yet, or addView throws; a ScrollView hosts a single
		// direct child.
		scrollView.addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return scrollView;
	}

	public static View hScrollWrap(View view, Context context){

		HorizontalScrollView scrollView = new HorizontalScrollView(context);
		scrollView.addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return scrollView;
	}


	public static File saveBitmapToSdCard(String dirName, String fileName, Bitmap bitmap, Context cx,boolean makeVisible) {
		File dir = createCustomDir(dirName, cx);
		File f = null;
		// When the folder is missing or unwritable, a short toast shows the string resource named
		// msg_text_no_sdcard, and null is returned.
		if (dir != null && dir.exists() && dir.canWrite()) {
			f = new File(dir, fileName);

			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
    		// A failed createNewFile is only printed; this exists and canWrite check decides
    		// whether anything is written.
    		if (f.exists() && f.canWrite()) {
    			
				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(f);
					// Quality 100 has no effect on lossless PNG, and an existing file of the same
					// name is overwritten.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (null != fOut) {
						try {
							fOut.flush();
							fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
    			
    			
    		} else {
                Log.e(L.LOGTAG, "error writing to file");
            }
			
		} else {
			Utils.showToastShort(cx, ResManager.getResStringId(cx, "msg_text_no_sdcard"));
            Log.e(L.LOGTAG, "ERROR, unable to write to /sdcard/");
		}
		// The media scan starts whenever f was built, even if the write failed.
		if (makeVisible && f != null) {
			new MediaScannerNotifier(cx, f.getPath(),
					"image/*");

		}

		return f;

	}

	public static File createCustomDir(String subDir, Context context) {
		File rFile = null;
		File SDdir = new File("/sdcard/");
		SDdir = Environment.getExternalStorageDirectory();
		
		// Null is returned when the storage root is absent or unwritable; a null subDir returns
		// the root.
		if (SDdir.exists() && SDdir.canWrite()) {
			if (subDir != null) {
				rFile = new File(SDdir, subDir);					
				rFile.mkdirs();
				
			} else {
				rFile = SDdir;
			}
		}
		
		return rFile;
	}

	public static File getDirFromSdCard(String path, String fileName) {

		File SDdir = Environment.getExternalStorageDirectory();
		File rFile = new File(SDdir, path);			
		rFile.mkdirs();
		// The folder is always created. A null or empty fileName returns the folder; otherwise the
		// child file is named but not created.
		if (fileName != null && !fileName.equals("")) {
			rFile = new File(rFile, fileName);
		}

		return rFile;
	}
	
	public static Bitmap getBitmap(Context context, int resourceId) {
		

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// ARGB_8888 keeps full colour and alpha, and inScaled false keeps the resource's own pixel
		// size rather than scaling it for screen density.
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inDither = false;
		opts.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), resourceId, opts);
	}
	
	public static int getRandom(int start, int max) {

        // r lies in 0..max-1, and a result above max or below 0 falls back to start. For example,
        // with start 5 and max 10, r 3 gives 8, but r 7 gives 12 and so returns 5.
        int r = (int) (Math.random() * max);
        int result = start + r;

        if (result< 0|| result > max )  result = start;
        
		return result;
    }
	
   public static Bitmap getScaledBitmap(Bitmap bm, int newWidth, int newHeight, int origWidth, int origHeight, boolean fixDimment, int rotate) {

        float widthRatio = ((float) newWidth) / origWidth;
        float heightRatio = ((float) newHeight) / origHeight;

        float minRatio = Math.min(widthRatio, heightRatio);

        Bitmap resizedBitmap = null;
        try {
           
        	// Once a new bitmap is made, the source is recycled, so callers must not draw bm after
        	// this call.
        	resizedBitmap = scale(bm,newWidth,newHeight);
        	// At the same size the scale returns bm itself, which must stay usable.
        	if (resizedBitmap != bm) {
        		bm.recycle();
        	}
        	
        	// A non-zero angle in degrees is applied through a filtering createBitmap, which sizes
        	// the result to the rotated image; for example, 400x300 rotated by 90 gives 300x400.
        	if (rotate != 0) {
        	   Matrix matrix = new Matrix();

               matrix.postRotate(rotate);            
               
               Bitmap rotatedBitmap =  Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(),
                               matrix, true);
               resizedBitmap.recycle();
               resizedBitmap = rotatedBitmap;
        	}
        	
        } catch (Exception e) {
        	// Any failure, such as a zero target size in scale, returns null, and bm may already
        	// have been recycled by then.
        	e.printStackTrace();
        	resizedBitmap = null;
        }

        return resizedBitmap;
    }
   
   public static Bitmap scale(Bitmap bm, int newWidth, int newHeight) {
			int origWidth = bm.getWidth();
			int origHeight = bm.getHeight();
		    // The smaller ratio fits the whole image inside the box. For example, 800x600 into
		    // 400x400 gives min(0.5, 0.667) = 0.5, so the result is 400x300; sizes truncate toward
		    // zero.
		    scale = Math.min((float) newWidth / origWidth, (float) newHeight / origHeight);
		    
		    int width = (int)(origWidth * scale);
		    int height = (int)(origHeight * scale);
		    
		    return Bitmap.createScaledBitmap(bm, width, height, true);
		}
   
   public static SvgBean retrieveSvgBean(String folderName, String fileName) {
		   
		   SvgBean svgBean = null;
		   
		   
			// The fixed path matches the one storeSvgBean writes to.
			try (FileInputStream fis = new FileInputStream("/sdcard/Svg/"+folderName+"/"+fileName)) {
				// Shared storage can be written by any app: only the classes a stored drawing
				// holds are read back.
				ObjectInputStream isr = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!desc.getName().startsWith("com.taldetor.android.svg.shape.") && !SVG_BEAN_CLASSES.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "not part of a stored drawing");
						}
						return super.resolveClass(desc);
					}
				};
				// The result is null when the file is missing or unreadable, or when the class
				// filter refuses it.
				svgBean = (SvgBean) isr.readObject();
				isr.close();
			
			} catch (IOException | ClassNotFoundException e) {
				Log.e(L.LOGTAG, "retrieveSvgBean ------- read from file", e);
			}
			
	   
		   
		   return svgBean;
	   }
	   
	   public static void storeSvgBean(String folderName, String fileName, SvgBean svgBean)
		{

		    //SD card usage
	    	File SDdir = new File("/sdcard/");
			SDdir = Environment.getExternalStorageDirectory();
	    	
	    	// The Svg folder and the named subfolder are created only when storage is writable,
	    	// but the write below is tried either way.
	    	if (SDdir.exists() && SDdir.canWrite()) {
	    		Log.d(L.LOGTAG, "sdcard state:" + Environment.getExternalStorageState());	    		
	    		File dir =new File(SDdir,"Svg");
	    		dir.mkdir();
	    		if (dir.exists() && dir.canWrite()) {
	    			File dir1 = new File(dir, folderName);
					dir1.mkdirs(); 
	    		}
	    	}
	 
		    try (FileOutputStream fos = new FileOutputStream("/sdcard/Svg/"+folderName+"/"+fileName)) {
		        
		    	ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);	    
		        
		        // The whole object graph is written, so every object it reaches must be
		        // Serializable; otherwise writeObject throws an IOException, which is logged.
		        objectOutputStream.writeObject(svgBean);
		        objectOutputStream.flush();
		        objectOutputStream.close();
		        Log.d(L.LOGTAG, "storeSvgBean ------- write in file");
		        
		    } catch (IOException e) {
		    	// The exception is not passed to the log, so this message is the only record of
		    	// the failure.
		    	Log.e(L.LOGTAG, "storeSvgBean ------- write in file");
		    	
		    }	    
		}
	   
	   public static void clearDir(Context context, String path) {
			File resentFolder = null;
										
				resentFolder = FileUtils.getFileFromSdCard(path, "");			
			
			
			try {
				// Only direct children are deleted; non-empty subfolders remain, and a null folder
				// or a failed delete is ignored.
				File[] files = resentFolder.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
}
