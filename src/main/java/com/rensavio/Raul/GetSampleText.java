/*
 * Answers a text-to-speech sample-text request by returning the eng_sample string in the
 * sampleText extra, with result LANG_AVAILABLE, then closes at once.
 */
package com.rensavio.Raul;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public class GetSampleText extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int result = TextToSpeech.LANG_AVAILABLE;
		Intent returnData = new Intent();
		setResult(result, returnData);
		
		String sampleText = getString(R.string.eng_sample);
		returnData.putExtra("sampleText",sampleText);

		// The result is set again once the extra is added, and finish delivers it to the caller.
		setResult(result,returnData);
		finish();
		
	}
}
