/*
 * Drives a four-step import on one activity: step 1 picks an audio file, step 2 takes the song
 * name and lyrics, step 3 plays the audio and stamps each lyrics line with a start time, and step
 * 4 writes a copy of the audio and a JSON description. show is the only way between steps; it
 * copies the step 2 fields into ApplicationData, stops playback and the position updates, swaps
 * the layout, wires that step's buttons and saves the state. create must run first and destroy
 * last, and activityResult receives the picker results that pick asks for.
 */
package com.jalnezo.kidskaraokelib.importer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnezo.kidskaraokelib.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

/**
 * The import wizard: the audio, the song's name and lyrics, each line's start, then root/import/NAME.EXT and NAME.json.
 */
public class Importer {
	/**
	 * Indexed by step minus one, so steps run from 1 to 4.
	 */
	private static final int[] STEPS = {R.layout.step1, R.layout.step2, R.layout.step3, R.layout.step4};
	private static final int REQUEST_AUDIO = 1;
	private static final int REQUEST_LYRICS = 2;
	// fineTune's middle: its ends move the selected line by a second either way.
	private static final int FINE_TUNE_CENTRE = 1000;

	private Activity mActivity;
	private ApplicationData mData;
	private File mRootDir;
	private SharedPreferences mPreferences;
	private MediaPlayer mMediaPlayer;
	private Handler mHandler;
	/**
	 * Index of the row whose time the fine-tune bar moves; -1 means none, and fine-tune input is
	 * then ignored.
	 */
	private int mSelected = -1;
	/**
	 * Playback position when the row was picked, the base that fine-tune offsets are added to.
	 */
	private long mSelectedTime;

	/**
	 * A single Runnable instance, so removeCallbacks cancels exactly what post and postDelayed
	 * queued.
	 */
	private final Runnable mFollow = this::follow;

	public void create(Activity aActivity, ApplicationData aData, File aRootDir, String aPreferencesName) {
		mActivity = aActivity;
		mData = aData;
		mRootDir = aRootDir;
		mPreferences = aActivity.getSharedPreferences(aPreferencesName, Context.MODE_PRIVATE);
		// Loads only the first time in the process, so a recreated activity resumes the in-memory
		// state.
		mData.load(mPreferences);
		mMediaPlayer = new MediaPlayer();
		mHandler = new Handler();
		show(mData.mStep);
	}

	public void destroy() {
		// Cancels the position updates before the player is released, so follow never runs against
		// a released player.
		mHandler.removeCallbacks(mFollow);
		mMediaPlayer.release();
	}

	// Goes one step back; false on step 1, where the caller closes the activity.
	public boolean navigateBack() {
		if (mData.mStep == 1) {
			return false;
		}
		show(mData.mStep - 1);
		return true;
	}

	public void activityResult(int aRequestCode, int aResultCode, Intent aData) {
		if (aResultCode != Activity.RESULT_OK) {
			return;
		}
		if (aRequestCode == REQUEST_AUDIO) {
			// Only the Uri is kept; the audio is opened again in step 3 and in done.
			mData.mAudio = aData.getData().toString();
			show(2);
		} else if (aRequestCode == REQUEST_LYRICS) {
			// The \\A delimiter makes the whole stream one token, and an empty file yields an
			// empty string. The text goes into the field and reaches mData when show next leaves
			// step 2.
			try (Scanner text = new Scanner(mActivity.getContentResolver().openInputStream(aData.getData()), "UTF-8")) {
				((EditText) mActivity.findViewById(R.id.lyrics)).setText(text.useDelimiter("\\A").hasNext() ? text.next() : "");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void show(int aStep) {
		// Must run before setContentView, while the step 2 fields still exist.
		keepNameAndLyrics();
		mHandler.removeCallbacks(mFollow);
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		mData.mStep = aStep;
		mActivity.setContentView(STEPS[aStep - 1]);
		if (aStep == 1) {
			onClick(R.id.button_audio_file, v -> pick("audio/*", REQUEST_AUDIO));
		} else if (aStep == 2) {
			showStep2();
		} else if (aStep == 3) {
			showStep3();
		} else {
			onClick(R.id.done, v -> done());
		}
		// Saving here also persists the step, so a new process reopens on the same step.
		mData.save(mPreferences);
	}

	private void showStep2() {
		EditText lyrics = mActivity.findViewById(R.id.lyrics);
		((EditText) mActivity.findViewById(R.id.songName)).setText(mData.mName);
		lyrics.setText(mData.mLyrics);
		onClick(R.id.button_type, v -> {
			lyrics.requestFocus();
			((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(lyrics, InputMethodManager.SHOW_IMPLICIT);
		});
		onClick(R.id.button_from_clipboard, v -> {
			ClipData clip = ((ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
			// A missing clip or one with empty text leads to the toast and leaves the lyrics as
			// they were.
			CharSequence text = clip == null ? null : clip.getItemAt(0).coerceToText(mActivity);
			if (TextUtils.isEmpty(text)) {
				Toast.makeText(mActivity, R.string.error_clipboard_empty, Toast.LENGTH_SHORT).show();
			} else {
				lyrics.setText(text);
			}
		});
		onClick(R.id.button_from_file, v -> pick("text/*", REQUEST_LYRICS));
		onClick(R.id.prev, v -> show(1));
		onClick(R.id.next, v -> show(3));
	}

	private void showStep3() {
		// May reset all times to -1 if the number of lines changed since the last visit.
		ArrayList<String> lines = mData.lines();
		ViewGroup rows = mActivity.findViewById(R.id.rowList);
		// No row is selected on entry, so fine-tune does nothing until a row is clicked.
		mSelected = -1;
		for (int i = 0; i < lines.size(); i++) {
			View row = mActivity.getLayoutInflater().inflate(R.layout.segment, rows, false);
			((TextView) row.findViewById(R.id.row_pos)).setText(String.valueOf(i + 1));
			((TextView) row.findViewById(R.id.row_text)).setText(lines.get(i));
			final int index = i;
			row.setOnClickListener(v -> {
				// The row takes the current playback position, and the fine-tune bar is centred so
				// its offset starts at zero.
				mSelected = index;
				mSelectedTime = mMediaPlayer.getCurrentPosition();
				((SeekBar) mActivity.findViewById(R.id.fineTune)).setProgress(FINE_TUNE_CENTRE);
				setTime(mSelectedTime);
			});
			rows.addView(row);
		}
		showTimes();
		// Reset returns the player to its idle state, which setDataSource needs when step 3 is
		// shown again.
		mMediaPlayer.reset();
		try {
			mMediaPlayer.setDataSource(mActivity, Uri.parse(mData.mAudio));
			mMediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SeekBar time = mActivity.findViewById(R.id.time);
		time.setMax(mMediaPlayer.getDuration());
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean aFromUser) {
				// Ignores the setProgress calls made by showPosition and by row selection, so they
				// cause no seek or time change.
				if (!aFromUser) {
					return;
				}
				if (aSeekBar.getId() == R.id.time) {
					mMediaPlayer.seekTo(aProgress);
					showPosition(aProgress);
				} else if (mSelected >= 0) {
					// Example: a row picked at 1500 ms with progress 700 gets 1500 + 700 - 1000 =
					// 1200 ms; results below zero become 0.
					setTime(Math.max(0, mSelectedTime + aProgress - FINE_TUNE_CENTRE));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar aSeekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar aSeekBar) {
			}
		};
		time.setOnSeekBarChangeListener(listener);
		((SeekBar) mActivity.findViewById(R.id.fineTune)).setOnSeekBarChangeListener(listener);
		showPosition(0);
		onClick(R.id.play, v -> {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			} else {
				mMediaPlayer.start();
				// follow keeps rescheduling itself while playing, and a pause ends the loop at its
				// next run.
				mHandler.post(mFollow);
			}
		});
		onClick(R.id.prev, v -> show(2));
		onClick(R.id.next, v -> show(4));
	}

	private void setTime(long aTime) {
		// Each change is saved at once, so stamped times survive a restart of the process.
		mData.mTimes.set(mSelected, aTime);
		mData.save(mPreferences);
		showTimes();
	}

	private void showTimes() {
		ViewGroup rows = mActivity.findViewById(R.id.rowList);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			((TextView) row.findViewById(R.id.row_time)).setText(format(mData.mTimes.get(i)));
			// Only the selected row is tinted; 0 clears the others.
			row.setBackgroundColor(i == mSelected ? 0x402196F3 : 0);
		}
	}

	private void follow() {
		showPosition(mMediaPlayer.getCurrentPosition());
		if (mMediaPlayer.isPlaying()) {
			// Updates the position every 100 ms while playing.
			mHandler.postDelayed(mFollow, 100);
		}
	}

	private void showPosition(int aPosition) {
		((TextView) mActivity.findViewById(R.id.position)).setText(format(aPosition));
		((SeekBar) mActivity.findViewById(R.id.time)).setProgress(aPosition);
	}

	private void done() {
		// Files go to the import folder under the root given to create.
		File dir = new File(mRootDir, "import");
		dir.mkdirs();
		Uri audio = Uri.parse(mData.mAudio);
		try (InputStream in = mActivity.getContentResolver().openInputStream(audio)) {
			JSONArray lines = new JSONArray();
			ArrayList<String> texts = mData.lines();
			for (int i = 0; i < texts.size(); i++) {
				lines.put(new JSONObject().put("text", texts.get(i)).put("time", mData.mTimes.get(i)));
			}
			// Overwrites an earlier import with the same name.
			Files.copy(in, new File(dir, mData.mName + extension(audio)).toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.write(new File(dir, mData.mName + ".json").toPath(),
					new JSONObject().put("name", mData.mName).put("lines", lines).toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			// On any failure the import stays as it is, and the activity stays open on step 4.
			e.printStackTrace();
			return;
		}
		// Clearing and saving only after the files are written means the next import starts empty
		// at step 1.
		mData.clear();
		mData.save(mPreferences);
		mActivity.finish();
	}

	// The audio's own extension, with its dot, from the name that its provider gives or else from the Uri.
	private String extension(Uri aUri) {
		String name = aUri.getLastPathSegment();
		Cursor cursor = mActivity.getContentResolver().query(aUri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		int dot = name.lastIndexOf('.');
		// Example: the display name song.mp3 gives .mp3; a name without a dot gives an empty
		// string.
		return dot < 0 ? "" : name.substring(dot);
	}

	private void keepNameAndLyrics() {
		EditText name = mActivity.findViewById(R.id.songName);
		// songName exists only on step 2, so the fields are copied only when leaving that step.
		if (name != null) {
			mData.mName = name.getText().toString();
			mData.mLyrics = ((EditText) mActivity.findViewById(R.id.lyrics)).getText().toString();
		}
	}

	private void pick(String aType, int aRequestCode) {
		// CATEGORY_OPENABLE asks for Uris that can be opened as streams, which activityResult and
		// done open.
		mActivity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(aType).addCategory(Intent.CATEGORY_OPENABLE), aRequestCode);
	}

	private void onClick(int aId, View.OnClickListener aListener) {
		mActivity.findViewById(aId).setOnClickListener(aListener);
	}

	private static String format(long aMs) {
		// Formats minutes and seconds to hundredths: 1500 ms gives 0 and 1.5, printed as 0:01.50;
		// unset times of -1 give an empty string.
		return aMs < 0 ? "" : String.format(Locale.US, "%d:%05.2f", aMs / 60000, aMs % 60000 / 1000f);
	}
}
