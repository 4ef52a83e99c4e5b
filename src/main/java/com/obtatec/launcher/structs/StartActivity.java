/*
 * Contract for objects that launch an activity, with or without a Rect.
 */
package com.obtatec.launcher.structs;

import android.graphics.Rect;

public interface StartActivity {
	public void startActivity();
	public void startActivity(Rect rect);
}
