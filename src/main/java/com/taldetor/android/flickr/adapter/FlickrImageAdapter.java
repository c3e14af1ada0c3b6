/*
 * Shows Flickr images in a list, building each row once per position with the image title and a
 * loading picture. An ImageReceiver thread then downloads the thumbnail and passes an
 * ImageDisplayer to the ImageReceivedCallback, which has to run it on the UI thread. Built rows
 * are kept by position in the fixed-size loaded array and returned again in place of recycled
 * views. The row fifty positions back is dropped each time a new one is built.
 */
package com.taldetor.android.flickr.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.flickr.FlickrImage;
import com.taldetor.android.flickr.R;
import com.taldetor.android.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FlickrImageAdapter extends BaseAdapter {
	
    /**
     * getView reads this list by position; addItem only ever appends to it.
     */
    public ArrayList<FlickrImage> imagesArray = new ArrayList<FlickrImage>();
    private Context context;    
    private ImageReceivedCallback imageRenderCallback;
    /**
     * Holds the built row for each position. Its length is fixed in the constructor, so positions
     * must stay below arraySize.
     */
    private View[] loaded;

    static class ViewHolder{
    	ImageView picture;
    	TextView text;
    }
    
    public FlickrImageAdapter( Context c, ImageReceivedCallback imageRenderCallback, int arraySize){    	
        context = c;
        this.imageRenderCallback = imageRenderCallback;
        loaded = new View[arraySize];
    }
    
    public void addItem(final FlickrImage image) {
        imagesArray.add(image);
    }

    public int getCount() {
    	return imagesArray.size();
    }

    public Object getItem(int position) {
    	return imagesArray.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds(){
        return true;
    }

    /**
     * convertView is ignored: a row is built the first time its position is asked for, and that
     * same View is returned after. For example, building position 60 drops the row for position
     * 10, so scrolling back rebuilds it and downloads its thumbnail again.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {    	
    	Utils.dumpMemory();

    	if(loaded[position] == null){
	        
	    	View view = LayoutInflater.from(context).inflate(R.layout.flickr_adapter_item, null);
	        ViewHolder holder = new ViewHolder();
	        holder.picture = (ImageView)view.findViewById( R.id.flickr_picture );
	        holder.text = (TextView)view.findViewById( R.id.flickr_pic_title );
	       	        
	        holder.picture.setImageBitmap(null);
	        
	        final FlickrImage image = imagesArray.get(position);
	        holder.text.setText( image.getTitle() );
	                
        	holder.picture.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.loading));	        
	        
        
	        // The thread starts itself, and the result reaches holder.picture only through the
	        // callback.
	        new ImageReceiver(image, imageRenderCallback, holder.picture);
	        
	        loaded[position] = view;
	        
	        //clear cache
	        int clearPos = position - 50;
	        if(clearPos >= 0){
		        Log.d("Adapter.clear cache at pos:", ""+clearPos);
	        	loaded[clearPos] = null;
		        
				java.lang.Runtime.getRuntime().gc();
	        }
    	}
    	
    
        
    	return loaded[position];
    }
        
    
    /**
     * Starts itself in its constructor, so creating one starts the download.
     */
    public class ImageReceiver extends Thread{
    	FlickrImage image;
    	ImageReceivedCallback callback;
    	ImageView view;
    	View convertView;
    	int position;
    	
    	public ImageReceiver(FlickrImage i, ImageReceivedCallback cb, ImageView v){
    		this.image = i;
    		this.callback = cb;
    		this.view = v;
    		start();    		
    	}
    	     
	    /**
	     * Runs off the UI thread, so it never touches the ImageView. On IOException the loading
	     * picture stays.
	     */
	    public void run(){
	    	HttpURLConnection conn = null;
	    	try {
				conn = (HttpURLConnection)new URL(image.getThumbUrl()).openConnection();
				conn.connect();
				
				ImageDisplayer displayer = new ImageDisplayer(view, BitmapFactory.decodeStream(conn.getInputStream()));
				callback.onImageReceived(displayer);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
	    }
    }	
    
    

}
