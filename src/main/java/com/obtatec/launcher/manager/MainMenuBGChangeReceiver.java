/*
 * Registered by CategoryMainMenuLayer for com.obtatec.change.action.setdesktop_wallpaper: when
 * the wallpaper is set, the main menu reads its background again (applyWallpaper4MainMenu).
 */
package com.obtatec.launcher.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtatec.launcher.layers.CategoryMainMenuLayer;

public class MainMenuBGChangeReceiver extends BroadcastReceiver {
    public static final String ACTION_SET_DESKTOP_WALLPAPER = "com.obtatec.change.action.setdesktop_wallpaper";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SET_DESKTOP_WALLPAPER.equals(intent.getAction())) {
            CategoryMainMenuLayer mainMenuLayer = LayerManager.getCategoryMainMenuLayer();
            if (mainMenuLayer != null) {
                mainMenuLayer.applyWallpaper4MainMenu();
            }
        }
    }
}
