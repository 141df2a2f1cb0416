/*
 * Maps a photo id to its files on external storage and supplies the photo choices shown to the
 * user. One id names both the full image and its thumbnail, each a .jpg in its own folder. For
 * example, id abc resolves to photos/abc.jpg and photos/thumbnails/abc.jpg. All members are
 * static, and every path helper reads the public folder fields.
 */
package com.obbemex.easymoney;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;

@SuppressWarnings("deprecation")
public class PhotoMgr {
	public static String PHOTO_FOLDER_PATH = "/sdcard/EasyMoney/photos/";
	public static String THUMBNAIL_FOLDER_PATH = "/sdcard/EasyMoney/photos/thumbnails/";
	public static String TEMP_PHOTO_PATH = "/sdcard/EasyMoney/photos/temp.jpg";
	public static Bitmap getPhoto (String photoId) {
		String fileLocation = PHOTO_FOLDER_PATH + photoId + ".jpg";
		Bitmap bm = BitmapFactory.decodeFile(fileLocation);		

		return bm;
	}  
	
	public static Bitmap getThumbnail (String photoId) {
		String fileLocation = THUMBNAIL_FOLDER_PATH + photoId + ".jpg";
		Bitmap bm = BitmapFactory.decodeFile(fileLocation);		

		return bm;
	}
	
	public static String getPhotoPath (String photoId) {
		return PHOTO_FOLDER_PATH + photoId + ".jpg";
	}  
	
	public static String getThumbnailPath (String photoId) {
		return THUMBNAIL_FOLDER_PATH + photoId + ".jpg";
	}	
	
	/**
	 * New ids are the timestamp string from Common, so how unique they are depends on that value.
	 */
	public static String genNewPhotoId() {
		return Common.getTimestamp();
	}
	
	public static void createFolders() {
    	File folder = new File(PhotoMgr.PHOTO_FOLDER_PATH);
        // mkdirs also creates missing parent folders and does nothing if the folder already
        // exists.
        folder.mkdirs();   
    	folder = new File(PhotoMgr.THUMBNAIL_FOLDER_PATH);
        folder.mkdirs();	
	}
	
	public static String[] getThumbnailPhotoIds() {
		File filesDir = new File(THUMBNAIL_FOLDER_PATH);
		
		FilenameFilter filter = new FilenameFilter() { 
	        public boolean accept(File dir, String name) { 
	        	
	        	return name.endsWith(".jpg"); 
	        } 
	    }; 
		
		// list returns null when the folder is missing or can't be read, which is handled just
		// below.
		String photoIds[] = filesDir.list(filter);
		// the folder may not exist yet
		if (photoIds == null) {
			return new String[0];
		}

       for (int i = 0; i < photoIds.length; i++) {
    	   // Strips the extension so the file name becomes the id, e.g. abc.jpg gives abc.
    	   photoIds[i] = photoIds[i].replace(".jpg", "");
       }
 	      		
		return photoIds;
	}
	
	public static void rotateImageRight(String photoId) throws FileNotFoundException 
	{       
        
        try { 
            byte[] byteArrayForBitmap =
                new byte[16*1024];
             // 16K
             Runtime.getRuntime().freeMemory();
             
             BitmapFactory.Options opt = new BitmapFactory.Options();
             opt.inTempStorage = byteArrayForBitmap;
             // The 16K buffer is scratch space for decoding. The full photo is rotated, not the
             // thumbnail.
             Bitmap org = BitmapFactory.decodeFile(PhotoMgr.getPhotoPath(photoId), opt);   

            Matrix matrix = new Matrix();
            
            // Android's y-axis points down, so a positive 90-degree turn rotates the image
            // clockwise and swaps its width and height.
            matrix.postRotate(90);                
                
            Bitmap copy =  Bitmap.createBitmap(org, 0, 0, org.getWidth(), org.getHeight(), matrix, true);                
                
            // open the output only after decoding, as it truncates the source file
            OutputStream os = new FileOutputStream(PhotoMgr.getPhotoPath(photoId));
            // Rewrites the photo in place as JPEG at quality 90. The thumbnail is left unchanged.
            copy.compress(Bitmap.CompressFormat.JPEG, 90, os);
        
            os.flush();
            os.close();
        } catch (Exception e) {                   
            // Any failure, including a missing file, is only printed, so callers see a normal
            // return.
            e.printStackTrace();
        } 
         
    }	
	
	public static String [] getPhotoOptions(Context ctx, String photoId) {		
		
		// With no id, only the capture option is offered.
		if (photoId == null) {
			return new String[] {ctx.getString(R.string.capture_a_new_photo)};
		} else {	
			// An empty id or the marker "removed" means no photo is attached, so only capture and
			// attach are offered. Any other id gets all five choices.
			if (!photoId.equals("") && !photoId.equals("removed")) {
				return new String[] {ctx.getString(R.string.view_photo), ctx.getString(R.string.capture_a_new_photo), 
					ctx.getString(R.string.remove_photo), ctx.getString(R.string.attach_photo), ctx.getString(R.string.help)};                        		
			} else {
				return new String[] {ctx.getString(R.string.capture_a_new_photo), ctx.getString(R.string.attach_photo)};                        
			}
		}		
	}  
	
	public static String [] getAttachPhotoOptions(Context ctx, String photoId) {			
			// The id is not used, so these two options are always returned.
			return new String[] {ctx.getString(R.string.view_photo), 
				ctx.getString(R.string.attach_photo)};                        
	}	
}
