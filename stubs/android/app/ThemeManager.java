/*
 * Stand-in for the phone firmware's theme service class (android.app.ThemeManager), which
 * Android 15 lacks. A phone without that service returns null for getSystemService("theme");
 * when an instance is had, it applies no theme: icons come back as given and the icon size is
 * the launcher's own.
 */
package android.app;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ThemeManager {

    public boolean isSystemApp(String packageName) {
        return false;
    }

    public Drawable getAppIcon(BitmapDrawable icon) {
        return icon;
    }

    public int getIconSize() {
        return -1;
    }
}
