/*
 * The launcher's AppWidgetHost, held in G.mLauncherAppWidgetHost. Every widget view it creates is a
 * LauncherAppWidgetHostView, which paints through a ViewShadow on the launcher surface instead of
 * the normal view tree. stopListening also drops the views the host still holds, since they belong
 * to the activity that is going away.
 */
package com.obtatec.launcher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class LauncherAppWidgetHost extends AppWidgetHost {

    public LauncherAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        return new LauncherAppWidgetHostView(context);
    }

    @Override
    public void stopListening() {
        super.stopListening();
        clearViews();
    }
}
