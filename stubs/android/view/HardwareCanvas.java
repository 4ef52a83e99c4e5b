/*
 * Stand-in for the firmware's android.view.HardwareCanvas (a Canvas that records display lists),
 * which Android 15 lacks; here it is a plain Canvas.
 */
package android.view;

import android.graphics.Canvas;

public class HardwareCanvas extends Canvas {
}
