/*
 * Holds one import's state in memory and mirrors it in preferences. load fills the fields once,
 * save writes every field, and clear resets them to a fresh import. lines derives the non-empty
 * lyrics lines and keeps mTimes the same length as them.
 */
package com.jalnezo.kidskaraokelib.importer;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The import in progress: its step, audio Uri, song name, lyrics and the start of each lyrics line in ms
 * (-1 until set). It lives as long as the process and is saved in the importer's preferences.
 */
public class ApplicationData {
	int mStep = 1;
	String mAudio = "";
	String mName = "";
	String mLyrics = "";
	ArrayList<Long> mTimes = new ArrayList<Long>();
	private boolean mLoaded = false;

	// Picks up a saved import the first time the process needs it.
	void load(SharedPreferences aPreferences) {
		if (mLoaded) {
			return;
		}
		// Set before reading, so a second load in the same process keeps the fields already
		// changed in memory.
		mLoaded = true;
		mStep = aPreferences.getInt("step", 1);
		mAudio = aPreferences.getString("audio", "");
		mName = aPreferences.getString("name", "");
		mLyrics = aPreferences.getString("lyrics", "");
		// The times are stored as one comma-joined string, for example "800,-1" for two lines.
		for (String time : TextUtils.split(aPreferences.getString("times", ""), ",")) {
			mTimes.add(Long.valueOf(time));
		}
	}

	void save(SharedPreferences aPreferences) {
		aPreferences.edit().putInt("step", mStep).putString("audio", mAudio).putString("name", mName)
				.putString("lyrics", mLyrics).putString("times", TextUtils.join(",", mTimes)).apply();
	}

	void clear() {
		mStep = 1;
		mAudio = "";
		mName = "";
		mLyrics = "";
		mTimes.clear();
	}

	// The non-empty lyrics lines; a change in their number unsets the times.
	ArrayList<String> lines() {
		ArrayList<String> lines = new ArrayList<String>();
		for (String line : mLyrics.split("\n")) {
			if (!line.trim().isEmpty()) {
				lines.add(line.trim());
			}
		}
		// Example: lyrics "One\n\n Two" give the lines One and Two; two stored times stay as they
		// are, any other count becomes two -1 entries.
		if (mTimes.size() != lines.size()) {
			mTimes.clear();
			for (int i = 0; i < lines.size(); i++) {
				mTimes.add(-1L);
			}
		}
		return lines;
	}
}
