/*
 * Holds one ApplicationData for the app process, handed out by getAppData.
 */
package com.jalnezo.karaokemaker2;

import android.app.Application;

import com.jalnezo.kidskaraokelib.importer.ApplicationData;

public class KaraokeMakerApplication extends Application {
	private ApplicationData mAppData = new ApplicationData();

	public ApplicationData getAppData() {
		return mAppData;
	}
}
