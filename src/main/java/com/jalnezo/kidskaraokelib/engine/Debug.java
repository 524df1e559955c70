/*
 * Reports a failed condition to the Android error log under the tag Debug, without throwing.
 */
package com.jalnezo.kidskaraokelib.engine;

import android.util.Log;

public class Debug {
	/**
	 * Logs aMessage when aCondition is false; the caller goes on either way.
	 */
	public static void Assert(boolean aCondition, String aMessage) {
		if (!aCondition) {
			Log.e("Debug", aMessage);
		}
	}
}
