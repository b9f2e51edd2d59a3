/*
 * Lays out a fake external storage under target/storage before each test, then drives the voice
 * check the way the TTS settings would. It resolves the check activity, runs the ManageSD service
 * that activity starts on the test thread, and pumps the main looper until the activity finishes
 * or shows a dialog. The tests cover how voices are sorted into available and unavailable, missing
 * or unreadable storage, and the asset copy. ManageSD's static checked flag and the fixed paths
 * are shared across tests, so every test relies on the layout step resetting them.
 */
package com.rensavio.Raul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The voice check (CheckVoiceData) and the asset transfer (ManageSD) on a laid-out test device. */
@RunWith(RobolectricTestRunner.class)
public class VoiceDataTest {

	// CheckVoiceData and ManageSD fix their paths when first loaded: every test uses this storage.
	private static final File ROOT = new File("target/storage").getAbsoluteFile(),
							  SD = new File(ROOT, "sd"),
							  OBB = new File(SD, "Android/obb/com.rensavio.Raul"),
							  EXPANSION = new File(OBB, "main.8511.com.rensavio.Raul.obb");

	/**
	 * Both fields are set in layOutDevice; files is the app's external files folder, where assets
	 * are copied and where the symlink below points.
	 */
	private Application app;
	private File files;

	/**
	 * Runs before each test and again partway through the transfer test. It deletes the whole tree
	 * first so each run starts on empty storage and the symlink can be created anew.
	 */
	@Before
	public void layOutDevice() throws Exception {
		if (ROOT.exists())
			try (Stream<Path> paths = Files.walk(ROOT.toPath())) {
				// Reverse order puts every path before its parent, so each directory is already
				// empty when its turn comes; Files.walk does not follow the symlink, so only the
				// link itself is removed.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		ShadowEnvironment.setExternalStorageDirectory(SD.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(new File(ROOT, "public").toPath());
		// Tests that need another storage state set it after this line, overriding this default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		files = app.getExternalFilesDir(null);
		files.mkdirs();
		// On a device the folder that CheckVoiceData names is the external files folder.
		File dataFiles = new File(SD, "Android/data/com.rensavio.Raul/files");
		dataFiles.getParentFile().mkdirs();
		// Makes writes to the device-style path land in the Robolectric files folder; this fails
		// if the link is already there.
		Files.createSymbolicLink(dataFiles.toPath(), files.toPath());
		OBB.mkdirs();
		// The expansion file is left empty; voicesNeedTheExpansionFileAndItsName shows that only
		// its presence matters.
		EXPANSION.createNewFile();
		// The static flag would otherwise carry over from an earlier test.
		ManageSD.checked = false;
	}

	/** Starts the voice check as the TTS settings do, runs the service it starts and waits for it. */
	private Activity checkVoices() throws Exception {
		Intent intent = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).create().get();
		// Returns null if the activity started no service, which makes the next line throw.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(ManageSD.class.getName(), service.getComponent().getClassName());
		// handleIntent runs the service's work synchronously on the test thread, before the loop
		// below starts.
		Robolectric.buildIntentService(ManageSD.class, service).handleIntent();
		// Up to 100 rounds of 100 ms each, about ten seconds in all. Each round runs the main
		// thread's posted tasks and stops early once the activity finishes or a dialog appears.
		for (int i = 0; i < 100 && !activity.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return activity;
	}

	@Test
	public void voiceCheckReportsBundledVoices() throws Exception {
		Activity activity = checkVoices();

		assertTrue(activity.isFinishing());
		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The reported data root is the obb folder with a trailing slash.
		assertEquals(OBB.getPath() + "/", result.getStringExtra("dataRoot"));
		// No voices.list is on storage beforehand, so the reported voices come from the bundled
		// asset.
		assertEquals(Files.readAllLines(Path.of("src/main/assets/voices.list")), result.getStringArrayListExtra("availableVoices"));
		assertEquals(Collections.emptyList(), result.getStringArrayListExtra("unavailableVoices"));
		// The service run by the check leaves no dir_check, unlike the direct service run in the
		// transfer test.
		assertFalse(new File(files, "dir_check").exists());
	}

	@Test
	public void voicesNeedTheExpansionFileAndItsName() throws Exception {
		// A voices.list already on storage is kept, not replaced by the bundled one.
		Files.write(new File(files, "voices.list").toPath(), Arrays.asList("eng-USA-Raul.v2", "spa-ESP-Lucia"));
		Intent result = shadowOf(checkVoices()).getResultIntent();
		assertEquals(Arrays.asList("eng-USA-Raul.v2"), result.getStringArrayListExtra("availableVoices"));
		assertEquals(Arrays.asList("spa-ESP-Lucia"), result.getStringArrayListExtra("unavailableVoices"));

		// Without the expansion file, every listed voice becomes unavailable and keeps its list
		// order.
		EXPANSION.delete();
		result = shadowOf(checkVoices()).getResultIntent();
		assertEquals(Collections.emptyList(), result.getStringArrayListExtra("availableVoices"));
		assertEquals(Arrays.asList("eng-USA-Raul.v2", "spa-ESP-Lucia"), result.getStringArrayListExtra("unavailableVoices"));
	}

	@Test
	public void noStorageShowsDialogWhoseOkCancels() throws Exception {
		// Set after layOutDevice so it replaces the mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity activity = checkVoices();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.check_storage), shadowOf(dialog).getMessage());
		assertFalse(activity.isFinishing());
		// The test expects the negative button to cancel the check.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void unreadableVoicesListFails() throws Exception {
		// A directory named voices.list makes reading it throw, which the check reports as a
		// failure.
		new File(files, "voices.list").mkdir();
		Activity activity = checkVoices();

		assertTrue(activity.isFinishing());
		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, shadowOf(activity).getResultCode());
		// A result intent is still returned, but it carries neither voice list.
		assertNull(shadowOf(activity).getResultIntent().getStringArrayListExtra("availableVoices"));
		assertNull(shadowOf(activity).getResultIntent().getStringArrayListExtra("unavailableVoices"));
	}

	@Test
	public void assetTransferCopiesBundledAssetsToWritableStorageOnly() throws Exception {
		// The service is started directly here rather than through the voice check.
		Robolectric.buildIntentService(ManageSD.class, new Intent(app, ManageSD.class)).handleIntent();
		assertTrue(ManageSD.checked && ManageSD.mExternalStorageAvailable && ManageSD.mExternalStorageWriteable);
		for (String asset : new File("src/main/assets").list())
			assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets", asset)), Files.readAllBytes(new File(files, asset).toPath()));
		assertTrue(new File(files, "checkfile").exists());
		assertTrue(new File(files, "dir_check").exists());

		// Resets storage and the checked flag, then makes the card read-only.
		layOutDevice();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		Robolectric.buildIntentService(ManageSD.class, new Intent(app, ManageSD.class)).handleIntent();
		assertTrue(ManageSD.checked && ManageSD.mExternalStorageAvailable && !ManageSD.mExternalStorageWriteable);
		// Nothing is written to read-only storage, not even the marker files.
		assertArrayEquals(new String[0], files.list());
	}

	/** ManageSD on a card that is full after the first bytes of each copy. */
	public static class FullCardManageSD extends ManageSD {
		@Override
		public void copyFile(InputStream in, OutputStream out) throws IOException {
			super.copyFile(in, new FilterOutputStream(out) {
				// Each copy wraps its stream anew, so every copy gets four bytes. Bulk writes
				// through FilterOutputStream are routed one byte at a time through write(int), so
				// the counter sees all of them. Bytes 1 to 4 pass while room counts down from 4 to
				// 1; the fifth byte finds room at 0 and throws.
				private int room = 4;

				@Override
				public void write(int b) throws IOException {
					if (room-- == 0)
						throw new IOException("No space left on device");
					super.write(b);
				}
			});
		}
	}

	@Test
	public void assetTransferRedoesAFailedCopy() throws Exception {
		// The intent names ManageSD, but buildIntentService creates the failing subclass. The test
		// expects no partial voices.list to remain afterwards.
		Robolectric.buildIntentService(FullCardManageSD.class, new Intent(app, ManageSD.class)).handleIntent();
		assertFalse(new File(files, "voices.list").exists());
		// A later normal run still copies the file in full, so the failed copy is not treated as
		// done.
		Robolectric.buildIntentService(ManageSD.class, new Intent(app, ManageSD.class)).handleIntent();
		assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/voices.list")), Files.readAllBytes(new File(files, "voices.list").toPath()));
	}
}
