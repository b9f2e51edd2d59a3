/*
 * Resolves whichever activity the manifest registers for the text-to-speech engine's sample-text
 * request and runs it through a full Robolectric lifecycle, then checks the reply it leaves
 * behind.
 */
package com.rensavio.Raul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetSampleTextTest {

	@Test
	public void sampleTextRequestFinishesWithEnglishSample() throws Exception {
		Intent intent = new Intent("android.speech.tts.engine.GET_SAMPLE_TEXT");
		// The test depends on the manifest declaring a filter for this action; if nothing matches,
		// info is null and the next line throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

		assertTrue(activity.isFinishing());
		// The test expects the canceled code together with the sample extra, so both belong to the
		// expected reply.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.eng_sample),
				shadowOf(activity).getResultIntent().getStringExtra("sampleText"));
	}
}
