package com.rensavio.Raul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reports which voices can be used: available ones need the main expansion file on external
 * storage, and the result goes back to the caller.
 */
public class CheckVoiceData extends Activity {
	
	// Useful Constants
	private static final int NO_STORAGE = 0,
			 				 ALLOW_ACCESS = 1,
			 				 FINISHED_VOICE_UPDATE = 2,
			 				 LOADING_ID = 3;
	
	private static final String EXP_PK = "main.8511.com.rensavio.Raul.obb",
								CERE_DATA_PATH = Environment.getExternalStorageDirectory() + "/Android/data/com.rensavio.Raul/files/",
								CERE_EXP_PATH = Environment.getExternalStorageDirectory() + "/Android/obb/com.rensavio.Raul/";
	
	private static final int LICENSE_CHECKSUM = 0x4D2;
	
	private boolean paid = false;
	
	// End Useful Constants

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// showDialog has to run on the UI thread, so the worker thread asks for the no-storage
			// dialog through this handler.
			if(msg.what==NO_STORAGE)
				showDialog(NO_STORAGE);
			if(msg.what==FINISHED_VOICE_UPDATE)
				CheckVoiceData.this.finish();

		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		//Get updated list of avalable voices
		checkVoiceData();		
		
	}
	
	/**
	 * Starts ManageSD, then waits on a worker thread until storage has been checked and assets
	 * copied. The result is set only when storage is readable and writable; otherwise a dialog is
	 * shown.
	 */
	public void checkVoiceData() {

		Intent i = new Intent(this, ManageSD.class);
		ManageSD.checked = false;
		startService(i);
		Thread t = new Thread(new Runnable(){
			public void run(){
				// ManageSD sets checked only after both storage flags, so they are final once this
				// loop ends. checked is reset before each start, so every run waits for this one.
				while(ManageSD.checked==false) {
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
				//Check external storage
				if(ManageSD.mExternalStorageAvailable&&ManageSD.mExternalStorageWriteable) {
					
					// ManageSD writes dir_check only after its asset copy pass ends, so files such
					// as voices.list are in place before they are read.
					while(!Utility.pathExists(CERE_DATA_PATH+"/dir_check")) {
						try {
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					Log.i("RensaVio", "Directory structure exists. Informing OS of available voices.");

					
					//Report the voice check result
					int result = TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;
					Intent returnData = new Intent();
					//Set the public data location
					returnData.putExtra("dataRoot",CERE_EXP_PATH);
					ArrayList<String> available = new ArrayList<String>();
					ArrayList<String> unavailable = new ArrayList<String>();
					//Add the voice folder information to the data directory
					ArrayList<String> voiceList = null;
					// If voices.list cannot be read, the result is CHECK_VOICE_DATA_FAIL with no
					// voice lists attached.
					try {
						voiceList = Utility.readLines(CERE_DATA_PATH+"voices.list");
					} catch (IOException e) {
						Log.e("CereService.CheckVoiceData", "Problem reading voices list. This shouldn't happen!");
						result = TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL;
						setResult(result, returnData);
						finish();
						return;
					}
					for(String strLine : voiceList) {
						// Each line needs at least three '-' fields; see voiceAvailable.
						String[] voiceParam = strLine.split("-");

						if(voiceAvailable(voiceParam))
							available.add(strLine);
						else
							unavailable.add(strLine);
					}
					returnData.putStringArrayListExtra("availableVoices",available);
					returnData.putStringArrayListExtra("unavailableVoices",unavailable);
					setResult(result, returnData);

					//Clear directory testing file
					File dir_check = new File(getExternalFilesDir(null),"dir_check");
					// Removing the marker makes the next check wait for ManageSD to write it
					// again.
					if (dir_check.exists())
						dir_check.delete();
					
					finish();
				}
				else {
					handler.sendEmptyMessage(NO_STORAGE);
				}
			}

		});
		t.start();
		Log.i("RensaVio", "Waiting for file structure to be built...");
		
	}
	
	/**
	 * True only if the obb folder and the main expansion file both exist, and the third field, cut
	 * at its first '.', occurs in EXP_PK. For "a-b-x.y" the test is whether EXP_PK contains "x".
	 */
	private boolean voiceAvailable(String[] voiceParam) {
		boolean available = false;
		//Check whether the voice directory exists
		if(Utility.pathExists(CERE_EXP_PATH)) {
			//Check whether the main expenasion file exists
			File voice = new File(CERE_EXP_PATH+EXP_PK);
			if (voice.exists()) {
				//Check the resources file relevant to the desired voice exists
				if (EXP_PK.contains(voiceParam[2].split("\\.")[0]))
					available = true;
			}
		}
		return available;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		  Dialog dialog;
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  
		  switch(id) {
		  // Construct a dialog to warn of no SD card.
		    case NO_STORAGE:
		      builder.setMessage(R.string.check_storage)
		        .setTitle("SD Card Information")
		        .setCancelable(false)
		        .setNegativeButton("OK", 
		            new DialogInterface.OnClickListener(){
		              // The activity ends without setting a result, so the caller gets
		              // RESULT_CANCELED.
		              public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();  
		                CheckVoiceData.this.finish();
		              }
		            });
		      dialog = builder.create();
		      break;
		    
		    default:
		      dialog = null;
		  }
		   
		  return dialog;
		}
		
}
