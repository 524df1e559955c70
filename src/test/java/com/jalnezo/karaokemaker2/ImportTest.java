/*
 * Runs the import activity through Robolectric and checks each wizard step by its effects: picker
 * requests and results, the lyrics sources, line stamping against a 4000 ms shadow player, the
 * files written on done, back navigation, state kept across recreation and process loss, and the
 * external song loader's listing. The helpers drive views by id, answer the last started picker,
 * and advance the main looper so playback time passes.
 */
package com.jalnezo.karaokemaker2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.jalnezo.kidskaraokelib.R;
import com.jalnezo.kidskaraokelib.importer.ApplicationData;
import com.jalnezo.kidskaraokelib.songs.externalloader.ExternalSongLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	private final File mRoot = new File(Environment.getExternalStorageDirectory(), "karaokemaker");
	private final File mAudio = new File(mRoot, "example/Mellow Dramatic Avenue - The town_part.mp3");
	private final File mLyrics = new File(mRoot, "example/Mellow Dramatic Avenue - The town_part.txt");
	private ActivityController<KaraokeMakerImportActivity> mController;
	private Activity mActivity;

	@Before
	public void start() {
		mController = Robolectric.buildActivity(KaraokeMakerImportActivity.class).setup();
		mActivity = mController.get();
		// Registers a 4000 ms duration for the example audio's Uri so the shadow player can
		// prepare it in step 3.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mActivity, Uri.fromFile(mAudio)), new MediaInfo(4000, 0));
	}

	private void click(int aId) {
		mActivity.findViewById(aId).performClick();
	}

	private String text(View aView, int aId) {
		return ((TextView) aView.findViewById(aId)).getText().toString();
	}

	private String text(int aId) {
		return text(mActivity.getWindow().getDecorView(), aId);
	}

	private void answer(String aType, int aResult, File aFile) {
		Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// Action and type are checked together as one string, so a wrong value in either fails the
		// test.
		assertEquals(Intent.ACTION_GET_CONTENT + aType, request.getAction() + request.getType());
		// The result always carries the file Uri, whatever aResult says.
		shadowOf(mActivity).receiveResult(request, aResult, new Intent().setData(Uri.fromFile(aFile)));
	}

	private void toStep3(String aLyrics) {
		click(R.id.button_audio_file);
		answer("audio/*", Activity.RESULT_OK, mAudio);
		((TextView) mActivity.findViewById(R.id.songName)).setText("Town");
		((TextView) mActivity.findViewById(R.id.lyrics)).setText(aLyrics);
		click(R.id.next);
	}

	private void play(int aMs) {
		click(R.id.play);
		// Idling the looper runs the queued follow updates for the given time before the second
		// click pauses.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMs));
		click(R.id.play);
	}

	private void key(int aId, int aKeyCode) {
		mActivity.findViewById(aId).onKeyDown(aKeyCode, new KeyEvent(KeyEvent.ACTION_DOWN, aKeyCode));
	}

	private void back() {
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private View row(int aIndex) {
		return ((ViewGroup) mActivity.findViewById(R.id.rowList)).getChildAt(aIndex);
	}

	@Test
	public void startShowsStep1AndFillsTheExampleFolder() throws Exception {
		assertNotNull(mActivity.findViewById(R.id.button_audio_file));
		// Startup must have filled the example folder with the sample result and source files.
		for (String name : new String[] {"result.mp3", "result.json", mAudio.getName(), mLyrics.getName()}) {
			assertTrue(new File(mRoot, "example/" + name).length() > 0);
		}
		// Overwriting the lyrics and starting again checks that startup leaves an existing example
		// file untouched.
		Files.write(mLyrics.toPath(), "mine".getBytes());
		Robolectric.buildActivity(KaraokeMakerImportActivity.class).setup();
		assertEquals("mine", Files.readAllLines(mLyrics.toPath()).get(0));
	}

	@Test
	public void step1PicksTheAudioAndACancelChangesNothing() {
		click(R.id.button_audio_file);
		// A cancelled pick leaves the wizard on step 1.
		answer("audio/*", Activity.RESULT_CANCELED, mAudio);
		assertNotNull(mActivity.findViewById(R.id.button_audio_file));
		click(R.id.button_audio_file);
		answer("audio/*", Activity.RESULT_OK, mAudio);
		assertNotNull(mActivity.findViewById(R.id.songName));
	}

	@Test
	public void step2TakesTheLyricsTypedPastedOrFromAFile() {
		toStep3("typed");
		// Back on step 2, the lyrics typed earlier are shown again.
		click(R.id.prev);
		click(R.id.button_type);
		assertTrue(mActivity.findViewById(R.id.lyrics).hasFocus());
		assertTrue(shadowOf(mActivity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		click(R.id.button_from_clipboard);
		// With no clip the toast appears and the typed lyrics stay.
		assertEquals(mActivity.getString(R.string.error_clipboard_empty), ShadowToast.getTextOfLatestToast());
		assertEquals("typed", text(R.id.lyrics));
		mActivity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "pasted"));
		click(R.id.button_from_clipboard);
		assertEquals("pasted", text(R.id.lyrics));
		click(R.id.button_from_file);
		answer("text/*", Activity.RESULT_OK, mLyrics);
		// Loading from a file replaces the pasted text.
		assertTrue(text(R.id.lyrics).startsWith("Down the avenue we go\n"));
		click(R.id.prev);
		assertNotNull(mActivity.findViewById(R.id.button_audio_file));
	}

	@Test
	public void step3SetsEachLineStartAgainstPlayback() {
		// The blank line is dropped and " Two" is trimmed, leaving three rows whose unset times
		// show as empty text.
		toStep3("One\n\n Two\nThree\n");
		assertEquals(3, ((ViewGroup) mActivity.findViewById(R.id.rowList)).getChildCount());
		assertEquals("2", text(row(1), R.id.row_pos));
		assertEquals("Two", text(row(1), R.id.row_text));
		assertEquals("", text(row(1), R.id.row_time));
		play(1500);
		// 1500 ms of looper time yields the position 0:01.50 after the pause.
		assertEquals("0:01.50", text(R.id.position));
		row(1).performClick();
		assertEquals("0:01.50", text(row(1), R.id.row_time));
		for (int i = 0; i < 300; i++) {
			// The expected 0:01.20 means each left press lowers the time by 1 ms, 300 in all from
			// 1500 ms.
			key(R.id.fineTune, KeyEvent.KEYCODE_DPAD_LEFT);
		}
		assertEquals("0:01.20", text(row(1), R.id.row_time));
		key(R.id.time, KeyEvent.KEYCODE_DPAD_RIGHT);
		// One right press on the time bar moves playback from 1500 to 1700 ms.
		assertEquals("0:01.70", text(R.id.position));
		// Leaving step 3 while playing must still reach step 4 once the looper is idle.
		click(R.id.play);
		click(R.id.next);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(mActivity.findViewById(R.id.done));
	}

	@Test
	public void doneWritesTheSongThatTheLoaderLists() throws Exception {
		toStep3("One\nTwo");
		play(800);
		// The second row gets 800 ms, and the first stays -1.
		row(1).performClick();
		click(R.id.next);
		click(R.id.done);
		assertTrue(mActivity.isFinishing());
		File json = new File(mRoot, "import/Town.json");
		JSONObject song = new JSONObject(new String(Files.readAllBytes(json.toPath())));
		JSONArray lines = song.getJSONArray("lines");
		assertEquals("Town", song.getString("name"));
		assertEquals("Two", lines.getJSONObject(1).get("text"));
		assertEquals(800, lines.getJSONObject(1).getLong("time"));
		// The copied audio needs its own media info before the loader can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mRoot + "/import/Town.mp3"), new MediaInfo(4000, 0));
		ExternalSongLoader.init(mActivity, 0, mRoot, new MediaPlayer());
		// The loader's first definition is the JSON just written.
		assertEquals(json, ExternalSongLoader.getDefinition(0));
		mActivity = Robolectric.buildActivity(KaraokeMakerImportActivity.class).setup().get();
		click(R.id.button_audio_file);
		answer("audio/*", Activity.RESULT_OK, mAudio);
		// A new activity starts a blank import, since done cleared the saved state.
		assertEquals("", text(R.id.songName));
	}

	@Test
	public void backGoesOneStepBackAndClosesOnStep1() {
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The listener is set before recreate, so it captures the player of the activity under
		// test.
		ShadowMediaPlayer.setCreateListener((aPlayer, aShadow) -> player[0] = aShadow);
		mActivity = mController.recreate().get();
		toStep3("One");
		back();
		assertNotNull(mActivity.findViewById(R.id.lyrics));
		click(R.id.prev);
		back();
		assertTrue(mActivity.isFinishing());
		mController.destroy();
		// END means destroy released the player.
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
	}

	@Test
	public void theImportInProgressOutlivesRecreateAndProcess() throws Exception {
		toStep3("One\nTwo");
		play(600);
		row(0).performClick();
		// Recreating keeps the data that the application object holds.
		mActivity = mController.recreate().get();
		assertEquals("0:00.60", text(row(0), R.id.row_time));
		java.lang.reflect.Field data = KaraokeMakerApplication.class.getDeclaredField("mAppData");
		data.setAccessible(true);
		// A fresh ApplicationData in the application makes the next activity load from
		// preferences, as after a process restart.
		data.set(mActivity.getApplication(), new ApplicationData());
		mActivity = Robolectric.buildActivity(KaraokeMakerImportActivity.class).setup().get();
		assertEquals("0:00.60", text(row(0), R.id.row_time));
		click(R.id.prev);
		assertEquals("Town", text(R.id.songName));
		// The name and the lyrics come back from preferences too.
		assertEquals("One\nTwo", text(R.id.lyrics));
	}

	@Test
	public void externalSongLoaderListsPlayableFilesWithADefinition() throws Exception {
		MediaPlayer player = new MediaPlayer();
		// A missing folder gives an empty list.
		ExternalSongLoader.init(mActivity, 0, new File(mRoot, "missing/folder"), player);
		assertEquals(0, ExternalSongLoader.size());
		ExternalSongLoader.init(mActivity, 0, mRoot, player);
		for (String name : new String[] {"/a.mp3", "/a.json", "/b.mp3", "/c.json", "/d.mp3", "/d.json"}) {
			// Only a and d have both audio and a definition, so two songs are expected.
			Files.write(new File(mRoot, "import" + name).toPath(), new byte[1]);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mRoot + "/import" + name), new MediaInfo(1, 0));
		}
		// init runs again so that the new files are seen.
		ExternalSongLoader.init(mActivity, 0, mRoot, player);
		assertEquals(2, ExternalSongLoader.size());
		assertTrue(!ExternalSongLoader.capped());
		// With 1 as the second argument only one song is listed, and capped reports the cut.
		ExternalSongLoader.init(mActivity, 1, mRoot, player);
		assertEquals(1, ExternalSongLoader.size());
		assertTrue(ExternalSongLoader.capped());
	}
}
