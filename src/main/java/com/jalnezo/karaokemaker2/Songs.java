/*
 * Holds a song list that starts empty; the constructor ignores its arguments and adds nothing.
 */
package com.jalnezo.karaokemaker2;

import android.content.Context;
import android.graphics.Typeface;

import com.jalnezo.kidskaraokelib.engine.song.Song;

import java.util.ArrayList;

public class Songs {
	private ArrayList<Song> mList = new ArrayList<Song>();

	Songs(Context context, Typeface icons) {

	}

	ArrayList<Song> getList() {
		return mList;
	}
}
