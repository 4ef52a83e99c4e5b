/*
 * Shows short toasts through G.mLauncherApp from a string resource, a resource formatted with one
 * string, or literal text; G.mLauncherApp must be set before any call.
 */
package com.obtatec.launcher.manager;

import android.widget.Toast;

public class GnToast {
    public static void showMessage(int resourceId) {
        Toast.makeText(G.mLauncherApp,
                G.mLauncherApp.getString(resourceId),
                Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(int res, String context) {
        Toast.makeText(G.mLauncherApp,
                G.mLauncherApp.getString(res, context),
                Toast.LENGTH_SHORT).show();
    }
    
    public static void showMessage(String str) {
        Toast.makeText(G.mLauncherApp,
                str,
                Toast.LENGTH_SHORT).show();
    }
}
