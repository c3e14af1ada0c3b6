/*
 * Static helpers for Android bitmaps and external storage: decoding resources at full size and
 * files subsampled and cropped to a box, drawing one bitmap over another, tinting in place, saving
 * a rendered view as a new gallery entry, and writing PNG files into folders on external storage.
 * createCustomDir supplies either a writable folder or null. saveBitmapToSdCard then creates and
 * fills the file and can pass its path to a media scanner. The static progressDialog field is
 * shared class-wide state that closeLoadingAfterDelay dismisses.
 */
package com.taldetor.android;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.MediaScannerNotifier;
import com.taldetor.android.util.Utils;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

	/**
	 * Shared by all callers and null until assigned elsewhere; closeLoadingAfterDelay dismisses
	 * the dialog but leaves the reference set.
	 */
	public static ProgressDialog progressDialog = null ;

	public static void dumpMemory() {
        // Integer division truncates to whole megabytes, so 5,767,168 bytes logs as 5 and anything
        // under 1 MB logs as 0; the total adds the two truncated figures.
        long heapSize = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long externalSize = VMRuntime.getRuntime().getExternalBytesAllocated() / 1024 / 1024;
        Log.d(L.LOGTAG, "Memory - heap:" + heapSize + " external:" + externalSize + " total:" + (heapSize + externalSize));
    }
 
	 public static Drawable getDrawable(Context cont, int resourceId) {

	        Log.d(L.LOGTAG, "Utils.getDrawable()");

	        return new BitmapDrawable(getBitmap(cont, resourceId));
	    }
	 	 
	 public static Bitmap getBitmap(Context context, int resourceId) {
			

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			// A sample size of 1 decodes every pixel, so the bitmap has the resource's full
			// dimensions; decodeResource returns null when the resource cannot be decoded.
			opts.inSampleSize = 1;
			return BitmapFactory.decodeResource(context.getResources(), resourceId, opts);
		}
	 //merge
	 public static Bitmap mergeBitmaps(Bitmap topBitmap,  Bitmap bottomBitmap) {

	        // topBitmap must be mutable. The second argument is painted over the first at the
	        // origin, so topBitmap itself is changed and returned, not a copy.
	        Canvas finalCanvas = new Canvas(topBitmap);
	        finalCanvas.drawBitmap(bottomBitmap, 0 , 0, null);	 
	        return topBitmap;
	    }
	 
	 public static Bitmap applyTint(String color_string, Bitmap bitmap, PorterDuff.Mode pdMode) {

	        PorterDuff.Mode filterMode = null;	        
	        // A null mode defaults to SRC_ATOP, which keeps each pixel's alpha, so transparent
	        // areas stay transparent.
	        if (pdMode == null) {
	            filterMode = PorterDuff.Mode.SRC_ATOP;
	        } else {
	            filterMode = pdMode;
	        }

	        // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". It throws
	        // IllegalArgumentException on text it cannot read, before the bitmap is touched.
	        int color = Color.parseColor(color_string);
	        PorterDuffColorFilter colorFiler = new PorterDuffColorFilter(color, filterMode);
	        Paint p = new Paint();
	        p.setColorFilter(colorFiler);
	        // The bitmap is drawn onto itself through the filter, so it must be mutable; the same
	        // object comes back, changed in place.
	        Canvas c = new Canvas(bitmap);
	        c.drawBitmap(bitmap, 0, 0, p);
	        return bitmap;
	    }
	 
	 public static void gc() {

	        Log.d(L.LOGTAG, "Utils.gc()");

	        // Three rounds of clearing soft references and running finalizers synchronously come
	        // before one System.gc request, all through Dalvik's VMRuntime.
	        VMRuntime.getRuntime().gcSoftReferences();
	        VMRuntime.getRuntime().runFinalizationSync();

	        VMRuntime.getRuntime().gcSoftReferences();
	        VMRuntime.getRuntime().runFinalizationSync();

	        VMRuntime.getRuntime().gcSoftReferences();
	        VMRuntime.getRuntime().runFinalizationSync();

	        System.gc();
	    }
	 
	 public static String saveImageToGallery(View v, Context cont, Integer width_image, Integer height_image) {

			String dressupimage=null;
			// A null size falls back to the view's current size, which is 0 before layout; a zero
			// size makes createBitmap throw outside the try block.
			if (width_image==null)
				width_image=v.getWidth();
			if (height_image==null)
				height_image=v.getHeight();
			
			Log.i(L.LOGTAG,"saveImageToGallery   width= "+width_image+"  height= "+height_image);
			
			
				// RGB_565 has no alpha channel, so transparent parts of the view come out opaque
				// in the saved image.
				Bitmap bt = Bitmap.createBitmap(width_image, height_image, Bitmap.Config.RGB_565);
				
				v.draw(new Canvas(bt));
				
				ContentResolver cr = cont.getContentResolver();
				ContentValues values = new ContentValues();
				// Every saved image gets the same display name and title, and both timestamp
				// columns take the current time in milliseconds.
				values.put(MediaStore.Images.Media.DISPLAY_NAME, "Dressup");
				values.put(MediaStore.Images.Media.TITLE, "dressup");
				values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis());
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
				values.put(MediaStore.Images.Media.DESCRIPTION,"from dressup");
				values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,  System.currentTimeMillis());

				Uri url = null;

				try {
				      url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				      OutputStream imageOut = cr.openOutputStream(url);
				      // PNG is lossless, so the quality argument 50 has no effect on the output.
				      bt.compress(Bitmap.CompressFormat.PNG, 50, imageOut);
				      imageOut.close();
				      //Scaning media
						new MediaScannerNotifier(cont, Utils.getRealPathFromURI(url, cont), "image/jpeg");
				      
				      // The path is resolved from the new content URI. It stays null if any step
				      // in the try block throws, because both handlers only print the trace.
				      dressupimage=Utils.getRealPathFromURI(url, cont);
				      
				      
				      
				    } catch (FileNotFoundException fnfe)
				    { 
				        fnfe.printStackTrace();
				    }
				    catch (Exception e)
				    {
				        e.printStackTrace();
				    
				    }	
				
				
				return dressupimage;
			
			}
	
	 public static void closeLoadingAfterDelay(int delay) {
			// The dialog is dismissed at once when one is set and showing; if it is null or
			// hidden, nothing happens.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
		}
	 public static File saveBitmapToSdCard(String dirName, String fileName, Bitmap bitmap, Context cx,boolean makeVisible) {
			// A null dir means external storage is missing or read-only; f then stays null and
			// null is returned.
			File dir = createCustomDir(dirName, cx);
			File f = null;
			if (dir != null && dir.exists() && dir.canWrite()) {
				f = new File(dir, fileName);

				try {
					// For an existing file createNewFile just returns false, and the stream below
					// overwrites that file.
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
								
        		if (f.exists() && f.canWrite()) {
        			
    				FileOutputStream fOut = null;
					try {
						fOut = new FileOutputStream(f);
						// Quality 100 has no effect on lossless PNG. f is returned whenever the
						// folder was writable, whether or not these bytes were written.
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
				Log.e(L.LOGTAG, "ERROR, unable to write to /sdcard/");
			}
			// The scan starts whenever f was built, even if writing it failed.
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
			
			// Null is returned when the storage root is absent or unwritable; a null subDir yields
			// the root itself.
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

			File SDdir = android.os.Environment.getExternalStorageDirectory();
			File rFile = new File(SDdir, path);			
			// The folder for path is created on every call. When a file name is given, that child
			// file is only named, not created.
			rFile.mkdirs();
			// A null or empty fileName returns the folder itself; for example, path "a/b" gives
			// the folder a/b under external storage.
			if (fileName != null && !fileName.equals("")) {
				rFile = new File(rFile, fileName);
			}

			return rFile;
		}
		public static void clearDir(Context context, String path) {
			File resentFolder = null;

			resentFolder = FileUtils.getFileFromSdCard(path, "");
			
			try {
				File[] files = resentFolder.listFiles();			
				if (files != null) {
					for (File file : files) {
						// Only direct children are removed. File.delete fails on a non-empty
						// subfolder, and failures for individual files are ignored.
						file.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		
	public static Bitmap getScaledDrawableFromPath(String path, int maxWidth, int maxHeight, boolean fixDimment) {

        Bitmap bitmap = null;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass decodes bounds only, filling outWidth and outHeight without
            // allocating pixels.
            BitmapFactory.decodeFile(path, options);

            // A maxWidth or maxHeight of 0 makes the int division below throw ArithmeticException,
            // which is caught at the end, so null is returned.
            int origWidth = options.outWidth;
            int origHeight = options.outHeight;

            // whole-number ratios, used as the sample size below
            float widthRatio = origWidth / maxWidth;
            float heightRatio = origHeight / maxHeight;

            // For a 1000x600 image and a 300x300 box, the ratios are 3 and 2, so the larger value,
            // 3, becomes the sample size; an image smaller than the box gives 0, which is raised
            // to 1.
            float minRatio = 1;
            if (widthRatio > heightRatio) {
                minRatio = widthRatio;
            } else {
                minRatio = heightRatio;
            }

            if (minRatio < 1) {
                minRatio = 1;
            }

            int newWidth = 0;
            int newHeight = 0;

            if (fixDimment) {

                if (origWidth > origHeight) {

                    newHeight = maxHeight;
                    newWidth = (newHeight * origWidth) / origHeight;

                    Log.d(L.LOGTAG,"getScaledDrawableFromPath -  w>h");

                } else if (origWidth < origHeight) {

                    newWidth = maxWidth;
                    newHeight = (newWidth * origHeight) / origWidth;

                    Log.d(L.LOGTAG,"getScaledDrawableFromPath -  w<h");

                } else if (origWidth == origHeight) {

                    Log.d(L.LOGTAG,"getScaledDrawableFromPath -  w==h");
                }
            }

            BitmapFactory.Options newOptions = new BitmapFactory.Options();
            newOptions.inSampleSize = (int) minRatio;
            Bitmap tempBitmap = BitmapFactory.decodeFile(path, newOptions);

            // The box is clamped to the decoded size so the crop below never reaches past the
            // bitmap's edges.
            if (tempBitmap.getWidth() < maxWidth) {
                maxWidth = tempBitmap.getWidth();
            }
            if (tempBitmap.getHeight() < maxHeight) {
                maxHeight = tempBitmap.getHeight();
            }

            Bitmap bitmapCroped = null;
            // An exact fit returns the decoded bitmap unchanged. Otherwise the top-left maxWidth
            // by maxHeight region is copied, and the decoded bitmap is recycled.
            if (tempBitmap.getWidth() == maxWidth && tempBitmap.getHeight() == maxHeight) {
                bitmapCroped = tempBitmap;
            } else {
                bitmapCroped = Bitmap.createBitmap(tempBitmap, 0, 0, maxWidth, maxHeight);
                tempBitmap.recycle();
            }        

            bitmap = bitmapCroped;

        } catch (Exception e) {
            // Any failure, including a null second decode that makes getWidth throw, leads to a
            // null return.
            e.printStackTrace();
        }       

        return bitmap;
    }
}
