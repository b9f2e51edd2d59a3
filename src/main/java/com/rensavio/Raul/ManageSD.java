package com.rensavio.Raul;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Runs on the IntentService worker thread. Its static flags are read by CheckVoiceData's polling
 * thread.
 */
public class ManageSD extends IntentService {
	
	private static final String EXP_PK = "main.8511.com.rensavio.Raul.obb",
								CERE_EXP_PATH = Environment.getExternalStorageDirectory() + "/Android/obb/com.rensavio.Raul/";

	static volatile boolean mExternalStorageAvailable = false;
	static volatile boolean mExternalStorageWriteable = false;
	static volatile boolean checked = false;
	
	public ManageSD() {
		super("ManageSD IntentService");

	}

	@Override
	public void onHandleIntent(Intent i) {
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    updateStorage(true,true);
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
			updateStorage(true,false);
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    updateStorage(false,false);
		}
		// Set after both storage flags so a reader seeing true also sees the final storage state.
		checked = true;
		handleExternalStorageState(mExternalStorageAvailable,mExternalStorageWriteable);

	}
	
	public void handleExternalStorageState(boolean available,
										   boolean writeable) {

		//Check external storage
		if(available&&writeable) {

			createExternalStoragePrivateFile();
		}
		else {
			Log.i("Cere Proc","External Storage Unavailable");
		}
	}
	
	/**
	 * Copies each top-level asset that is not yet in the external files folder. Existing files are
	 * skipped, not overwritten. A file whose copy fails is deleted so that a later run copies it
	 * again, and both marker files are written afterwards anyway.
	 */
	public void createExternalStoragePrivateFile() {
		//Marker files written once the assets are copied
		File check = new File(getExternalFilesDir(null),"checkfile");
		File dir_check = new File(getExternalFilesDir(null),"dir_check");

			AssetManager assetManager = getAssets();
			String[] assetFiles = null;
		    try {
		        assetFiles = assetManager.list("");
		    } catch (Exception e) {
		    }
		    for (int i = 0; i < assetFiles.length; i++) {
		    	File file = new File(getExternalFilesDir(null),assetFiles[i]);
				if(!file.exists()) {
					Log.i("Cere Proc","Transferring "+assetFiles[i]+" to SDCard");
					try (InputStream in = assetManager.open(assetFiles[i]);
					     OutputStream out = new FileOutputStream(file)) {
				        copyFile(in, out);
				        out.flush();
				    } catch(IOException e) {
				    	// A partial copy would be skipped as present on later runs.
				    	file.delete();
				    }
				}
		    }
		    try
			{
		    	Writer out = new BufferedWriter(new FileWriter(check));
		        out.write("c");
		        out.close();
			}
			catch (Exception e)
			{
			    Log.e("Cere Proc", "Error creating SDCard check: "+e.getMessage());
			}
		    try
			{
		    	// CheckVoiceData polls for this file and deletes it once it has reported.
		    	Writer dir_out = new BufferedWriter(new FileWriter(dir_check));
		    	dir_out.write("c");
		    	dir_out.close();
			    Log.i("Cere Proc ","Files written to SDCard");
			}
			catch (Exception e)
			{
			    Log.e("Cere Proc", "Error creating Directory check: "+e.getMessage());
			}

	}

	/**
	 * Copies in 1024-byte chunks and leaves closing the streams to the caller. Read or write
	 * errors are logged and passed on.
	 */
	public void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    try {
	    	  while((read = in.read(buffer)) != -1){
	    	    out.write(buffer, 0, read);
	    	  }
	    } catch (IOException e) {
	    	Log.e("RensaVio", "Copy file failed"+e.getMessage());
	    	throw e;
	    } 
	}
	
	public synchronized void updateStorage(boolean available, boolean writeable) {
		mExternalStorageAvailable = available;
		mExternalStorageWriteable = writeable;
	}
}
