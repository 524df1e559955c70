/*
 * Runs the Importer inside this activity. onCreate starts it with the app's shared
 * ApplicationData, a karaokemaker folder on external storage and a preferences name, then seeds
 * example files there. Activity results and destruction go to the importer, and Back goes to it
 * first.
 */
package com.jalnezo.karaokemaker2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;

import com.jalnezo.kidskaraokelib.importer.Importer;

import java.io.File;

public class KaraokeMakerImportActivity extends Activity {
	private String mFolder = "karaokemaker";
	private File mRootDir = new File(Environment.getExternalStorageDirectory(), mFolder);
	Importer mImporter = new Importer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KaraokeMakerApplication app = ((KaraokeMakerApplication)getApplication());
		mImporter.create(this, app.getAppData(), mRootDir, "KaraokeMakerPreferences");
		new Artifacts(this, mRootDir);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImporter.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mImporter.activityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed when navigateBack returns true; other keys, or a false result, fall
		// through to default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK || !mImporter.navigateBack()){
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
