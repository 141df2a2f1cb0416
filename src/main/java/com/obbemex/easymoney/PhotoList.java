/*
 * Shows every saved thumbnail in a grid and hands one photo's id back to the calling activity.
 * onCreate lists the thumbnail ids and wraps each in a LoadedImage, which decodes its bitmap at
 * once, then gives them to ImageAdapter. Tapping a cell stores its id in mPhotoId and opens a
 * dialog whose choices either view the full photo or attach it. A long press attaches directly.
 * Attaching ends the activity with RESULT_OK and the id in the "photo_id" extra.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

public class PhotoList extends Activity {
	static final int PHOTO_DIALOG_ID = 1;	
   
	private GridView mGallery;     	
	/**
	 * Holds the id of the last tapped photo. The grid click handler sets it, and the dialog
	 * actions read it.
	 */
	private String mPhotoId;   
	
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);    		
   		
    	switch(id) {
	        case PHOTO_DIALOG_ID:
	        	// The options here are always view, then attach, whatever the id.
	        	final String options[] = PhotoMgr.getAttachPhotoOptions(this, mPhotoId);
	        	ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, options);
	        	
	        	
	        	builder.setTitle(getString(R.string.select_option));
	        	builder.setAdapter(array_adapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	// The choice is matched by its label text, so it still works if the order
				    	// of the options changes.
				    	if (options[item].equals(getString(R.string.view_photo))) {   
				    		viewPhoto();    
				    	} else if (options[item].equals(getString(R.string.attach_photo))) {		
				    		attachPhoto();							    		
				    	}
				    }
	        	});
	        	dialog = builder.create();        	        
	        
    	}
    	return dialog;    		
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
      
        setContentView(R.layout.gallery);      
        mGallery = (GridView) findViewById(R.id.photos);         
        ImageAdapter imgAdapter = new ImageAdapter(this);
        // Bitmaps are decoded here, once per id, and getView reuses them.
        String photoIds[] = PhotoMgr.getThumbnailPhotoIds();
        
        for (int i =0; i < photoIds.length; i++) {
        	imgAdapter.addPhoto(new LoadedImage(photoIds[i]));
        }
               
        mGallery.setAdapter(imgAdapter);        
    }     
    
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;   
        private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();


        public ImageAdapter(Context context) {
            mContext = context;
        }
       
        public void addPhoto(LoadedImage photo) {
            photos.add(photo);
        }

        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            return photos.get(position);
        }

        public long getItemId(int position) {
            // The position serves as the id, since photos are only ever appended.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
        	final int pos = position;
            // A new ImageView is built on each call. Its listeners capture pos to look up the
            // photo later.
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);                
            imageView.setPadding(8, 8, 8, 8);
            imageView.setImageBitmap(photos.get(position).getBitmap());  
            imageView.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View view) {
            		mPhotoId = photos.get(pos).mPhotoId;           		
            		// Removing the dialog first makes onCreateDialog run again, so the dialog is
            		// rebuilt for the newly tapped photo instead of reusing a cached one.
            		removeDialog(PHOTO_DIALOG_ID);
            		showDialog(PHOTO_DIALOG_ID);         		
				}             		
     		});   
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
    			public boolean onLongClick(View v) {
    		        Intent i = new Intent();
    		        // A long press skips the dialog and returns the id the same way attachPhoto
    		        // does.
    		        i.putExtra("photo_id", photos.get(pos).mPhotoId);
    		        setResult(RESULT_OK, i);        		
    				finish();
    				return true;
    			}         		
     		});             
            
            
            return imageView;
        }
    }   
    
    //view photo
    public void viewPhoto() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens the full-size file, not the thumbnail, in whatever app handles viewing JPEG
        // images.
        File file = new File(PhotoMgr.getPhotoPath(mPhotoId));
        i.setDataAndType(Uri.fromFile(file), "image/jpeg");
        startActivity(i);
    }  
	
	//attach photo
    public void attachPhoto() {	    	
        Intent i = new Intent();
        // The caller reads the chosen id from the "photo_id" extra.
        i.putExtra("photo_id", mPhotoId);
        setResult(RESULT_OK, i);        		
		finish();
    }  
    
    @SuppressWarnings("deprecation")
	private static class LoadedImage {
        String mPhotoId;
        Bitmap mBitmap;
        LoadedImage(String photoId) {  
        	
        	mPhotoId = photoId; 	                	        
        	// decodeFile returns null when the thumbnail can't be read, which leaves the cell
        	// blank.
        	mBitmap = BitmapFactory.decodeFile(PhotoMgr.getThumbnailPath(photoId));
      
        }
        public Bitmap getBitmap() {
            return mBitmap;
        }
    }    
}
