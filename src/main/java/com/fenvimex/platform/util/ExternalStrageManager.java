/*
 * Writes a byte array to a file under the external storage root and, on request, has the media
 * scanner index it. WriteFile checks the storage state first and creates the directory before
 * writing. It returns null when storage is not writable or the write fails. WritePublicFile builds
 * on WriteFile and scans the file only when it was written.
 */
package com.fenvimex.platform.util;

import android.content.Context;
import android.os.Environment;

import com.fenvimex.platform.NPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ExternalStrageManager {
	
	private static boolean sInitiallyWriteableNotYetSet = true;
	
    public static boolean CheckExternalStorageStateWriteable(){
    	boolean bReadable;
    	boolean bWriteable;
    	
    	String state = Environment.getExternalStorageState();
    	
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
        	bReadable  = true;
        	bWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
        	bReadable = true;
        	bWriteable = false;
        } else {
        	bReadable = false;
        	bWriteable = false;
        }
    	
    	if(sInitiallyWriteableNotYetSet == true){
    		sInitiallyWriteableNotYetSet = false;
    	}  
    	
    	// True only for MEDIA_MOUNTED; a read-only mount or an unmounted card gives false.
    	return bReadable & bWriteable;
    }
    
    public static File WriteFile(String szPath, String szFileName, byte[] abtData){
    	File cFile;
    	File cDirectory;
    	File cDirectoryRoot;

    	if (!CheckExternalStorageStateWriteable()) {
    		//Storage is not available or read only
    		NPLog.i("Platform", "SD storage is not available or not writable");
    		cFile = null;
    	}
    	else{
        	// System default directory
    		cDirectoryRoot = Environment.getExternalStorageDirectory();
    		cDirectory = new File(cDirectoryRoot, szPath);
    		NPLog.d("Platform", "directory="  + cDirectory.getAbsolutePath());
    		cFile  = new File(cDirectory, szFileName);
    		NPLog.i("Platform", "Saving to " + cFile.getAbsolutePath());
    		
    		try {
    			cDirectory.mkdirs();
    			// If the file already exists, createNewFile returns false, and FileOutputStream
    			// then truncates it, so an existing file is overwritten.
    			cFile.createNewFile();
			
    			OutputStream os = new FileOutputStream(cFile);
    			try {
    				os.write(abtData);
    			} finally {
    				// Closing in finally releases the stream even when write throws.
    				os.close();
    			}
    			
    			NPLog.i("Platform", cFile.getName() + " was saved successfully");
    		}
    		catch (IOException cException) {
    			NPLog.w("Platform", "Error writing " + cFile, cException);
    			// Any IOException, from creating the file, opening it or writing to it, becomes a
    			// null return for the caller.
    			cFile = null;
    		}
    	}
    	
    	return cFile;
    }
    
    public static File WritePublicFile(Context cContext, String szPath, String szFileName, byte[] abtData) {
    	File cFile;
    	String szMimeType;
    	
    	cFile = WriteFile(szPath, szFileName, abtData);
    	
    	if(cFile != null) {
    		// With a null MIME type, the scanner infers the type from the file extension.
    		szMimeType = null;
    		NPMediaScanner.ScanFile(cFile.getAbsolutePath(), szMimeType, cContext);
    	}
    	
    	return cFile;
    }
    
}
