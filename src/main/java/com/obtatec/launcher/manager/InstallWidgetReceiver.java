/*
 * Handles an install-widget broadcast that names a widget provider by package and class, places
 * that widget on a free area of the launcher desktop, and always answers (except for a wrong
 * action or no extras) with a result broadcast. The reply echoes the caller's flag id, carries a
 * result code and, on success, the new widget id. Placement tries the current screen, then later
 * screens, then earlier ones, and finally appends a new screen while fewer than nine exist.
 * findEmptyCell builds a per-screen occupancy grid from the favorites content provider and passes
 * it to MCellManager.assignCell, which writes the chosen cell into the shared pos array.
 */
package com.obtatec.launcher.manager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.obtatec.launcher.LauncherAppWidgetHost;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.structs.Widget;

public class InstallWidgetReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallWidgetReceiver";
    /**
     * Request extra keys; senders must use these exact strings, spelling included, or the values
     * read back as null.
     */
    private static final String KEY_REQUEST_PACKAGE_NAME = "intall_widget_packageName";
    private static final String KEY_REQUEST_CLASS_NAME = "intall_widget_className";
    private static final String KEY_REQUEST_FALG = "install_widget_flagId";
    private static final String KEY_RESULT_REQUEST_FLAG = "install_widget_request_flag";
    private static final String KEY_RESULT_FALG = "install_widget_result_flag";
    private static final String KEY_RESULT_WIDGET_ID = "_install_widget_result_widget_id";
    private static final String SEND_INSTALL_WIDGET_RESULT = "com.obtatec.launcher.send.INSTALL_WIDGET_RESULT";
    private static final String ACTION_INSTALL_WIDGET = "com.obtatec.launcher.action.INSTALL_WIDGET";
   
    /**
     * Result codes sent under KEY_RESULT_FALG; the caller matches them to its request through the
     * echoed flag id.
     */
    private static final int FLAG_INSTALL_WIDGET_SUCCESS = 0;
    private static final int FLAG_SCREEN_FULL = 1;
    private static final int FLAG_BIND_WIDGET_FAIL = 2;
    private static final int FLAG_OTHER = 3;
    /**
     * Used only when G.mLauncherAppWidgetHost is null and a host has to be created here.
     */
    private static final int APPWIDGET_HOST_ID = 1024;
    

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions and missing extras return silently, so no result broadcast is sent in
        // those two cases.
        if(!ACTION_INSTALL_WIDGET.equals(action)) {
            return;
        }
        Bundle extras = intent.getExtras();
        if(extras == null) {
            return;
        }        
        String packageName = extras.getString(KEY_REQUEST_PACKAGE_NAME);
        String className = extras.getString(KEY_REQUEST_CLASS_NAME);
        String flagId = extras.getString(KEY_REQUEST_FALG);
        int flag = FLAG_INSTALL_WIDGET_SUCCESS; //成功
        
        // The reply intent is built first so every later exit path echoes flagId, which may itself
        // be null.
        Intent broadCast = new Intent(SEND_INSTALL_WIDGET_RESULT);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_RESULT_REQUEST_FLAG, flagId);
        if(packageName == null || className == null) {
            Log.d(TAG, "packageName and className error");  
            flag = FLAG_OTHER;//packageName or className is null.
            bundle.putInt(KEY_RESULT_FALG, flag);
            broadCast.putExtras(bundle);
            context.sendBroadcast(broadCast);
            return;
        }
        Log.d(TAG, "receive packageName=" + packageName +
                ",className=" + className + ",requestFlag=" + flagId);  
        
        AppWidgetProviderInfo widgetProvider = DataModel.getAppWidgetProviderInfo(packageName,className);
        // Providers that declare a configure activity are refused with FLAG_OTHER, since no
        // configuration step is run here.
        if(widgetProvider == null || widgetProvider.configure != null) {
            //widget not exist, or widget needs a config activity: not supported
            Log.d(TAG, "widget widgetProvider==null or widget is config");
            flag = FLAG_OTHER;
            bundle.putInt(KEY_RESULT_FALG, flag);
            broadCast.putExtras(bundle);
            context.sendBroadcast(broadCast);
            return;
        }
        
        
        Log.d(TAG, "widgetProvider=" + widgetProvider);  
        //find pos
        SharedPreferences prefData = context.getSharedPreferences("launcherPreference", 0);
        // Stored screen values are the fallback; when G.mInited is set, the live current screen
        // index replaces the stored one.
        int curScreen = prefData.getInt("home_screenNum",
                LauncherSettings.DEFAULT_HOME_SCREEN);
        int screenTotal = prefData.getInt("screenTotal",
                LauncherSettings.DEFAULT_SCREEN_COUNT);
        if(G.mInited){
            curScreen = G.getCurScreenIndex();
        }
        
        // A span wider or taller than the grid cannot fit on any screen, so it is refused before
        // any search.
        int[] spanX_Y = Widget.estimateSpan(widgetProvider);
        if(spanX_Y[0] > LauncherSettings.COLUMN_NUM || spanX_Y[1] > LauncherSettings.ROW_NUM) {
            Log.d(TAG, "widget error");  
            flag = FLAG_OTHER;//widget error
            bundle.putInt(KEY_RESULT_FALG, flag);
            broadCast.putExtras(bundle);
            context.sendBroadcast(broadCast);
            return;
        }
        
        // pos is overwritten by each findEmptyCell call; only the call that found space, or the
        // new-screen call, leaves the cell that is used below.
        int[] pos = new int[2];
        int findScreen = -1;
        boolean findEmptyCell = false;
        //current screen
        boolean findCurScreen = findEmptyCell(context, pos, spanX_Y, curScreen);
        if (findCurScreen) {
            Log.d(TAG, "find pos 1 curScreen=" + curScreen);  
            findScreen = curScreen;
            findEmptyCell = true;
        }
        
        //curScreen+1
        if(!findEmptyCell) {
            for (int i = curScreen + 1; i < screenTotal; i++) {
                boolean find = findEmptyCell(context, pos, spanX_Y, i);
                if(find) {
                    Log.d(TAG, "find pos 2 curScreen=" + i);  
                    findScreen = i;
                    findEmptyCell = true;
                    break;
                }
            }
        } 
        
        //curScreen-1
        if(!findEmptyCell) {
            for (int i = curScreen - 1; i >= 0; i--) {
                boolean find = findEmptyCell(context, pos, spanX_Y, i);
                if(find) {
                    Log.d(TAG, "find pos 3 curScreen=" + i);  
                    findScreen = i;
                    findEmptyCell = true;
                    break;
                }
            }
        }
        
        //allocate a new screen
        if(!findEmptyCell && screenTotal < 9) {
            findScreen = screenTotal;
            findEmptyCell = true;
            screenTotal++;
            SharedPreferences.Editor editor = prefData.edit();
            editor.putInt("screenTotal", screenTotal);
            // commit writes synchronously, so the new count is stored before the screen is used.
            editor.commit();
            if(G.mInited){
                G.mNotification.setAndNotifyImm(DataModel.EF_Add_Screen,  screenTotal);
            }
            // Queried only to fill pos for the new screen; its boolean result is not checked.
            findEmptyCell(context, pos, spanX_Y, findScreen);
            Log.d(TAG, "find pos 4 curScreen=" + screenTotal);  
        }
        
        if(findEmptyCell && findScreen != -1) {
            LauncherAppWidgetHost widgetHost = G.mLauncherAppWidgetHost;
            // The host is created lazily, started, and cached in G so later requests reuse the
            // same host.
            if(widgetHost == null) {
                try{
                    widgetHost = new LauncherAppWidgetHost(context,APPWIDGET_HOST_ID);
                    widgetHost.startListening();
                } catch (Exception e) {       
                }
                G.mLauncherAppWidgetHost = widgetHost;
            }
            int widgetId = widgetHost.allocateAppWidgetId();  
            
            AppWidgetManager widgetManager = null;
            try{
                widgetManager = AppWidgetManager.getInstance(context);
                // If binding throws for any reason, the freshly allocated id is deleted and the
                // caller gets FLAG_BIND_WIDGET_FAIL.
                widgetManager.bindAppWidgetId(widgetId, widgetProvider.provider);
            } catch (Exception e) {      
                e.printStackTrace();
                Log.d(TAG, "bind widget error");  
                widgetHost.deleteAppWidgetId(widgetId);
                flag = FLAG_BIND_WIDGET_FAIL;//bind widget error
                bundle.putInt(KEY_RESULT_FALG, flag);
                broadCast.putExtras(bundle);
                context.sendBroadcast(broadCast);
                return;
            }
            
            ContentResolver cr = context.getContentResolver();
            // The record combines the chosen screen, the cell from pos, the estimated span, the
            // provider and the bound id.
            Widget widget = new Widget(cr, LauncherSettings.Favorites.CONTENT_URI);
            widget.mScreen = findScreen;
            widget.mSpanX = spanX_Y[0];
            widget.mSpanY = spanX_Y[1];
            widget.mWidgetInfo = widgetProvider;
            widget.mWidgetID = widgetId;
            widget.mCellX = pos[0];
            widget.mCellY = pos[1];
            Log.d(TAG, "cell=" + widget.getCell());  
            // With G initialised, the widget goes through G.mDataModel.writeDesktopToDB; otherwise
            // only a database row is saved.
            if(G.mInited) {
                Log.d(TAG, "GlobalObject.mInited=" + G.mInited + 
                        ",add widget to desktop");  
                G.mDataModel.writeDesktopToDB(widget,true);
            } else {
                Log.d(TAG, "GlobalObject.mInited=" + G.mInited + 
                        ",add widget to db");     
                widget.save(false, false);
            }
            // flag is still FLAG_INSTALL_WIDGET_SUCCESS here; the widget id is sent only on this
            // path.
            bundle.putInt(KEY_RESULT_FALG, flag);
            bundle.putInt(KEY_RESULT_WIDGET_ID, widgetId);
            broadCast.putExtras(bundle);
            context.sendBroadcast(broadCast);
        } else {//screen full!!!
            // Reached when every existing screen is full and no new screen can be added.
            flag = FLAG_SCREEN_FULL;  
            Log.d(TAG, "desktop screen full");
            bundle.putInt(KEY_RESULT_FALG, flag);
            broadCast.putExtras(bundle);
            context.sendBroadcast(broadCast);
        }
        
    }
    
    /**
     * Returns true and writes pos[0]=column and pos[1]=row when a spanXY-sized area is free on the
     * given desktop screen; only rows in the default container count as occupied.
     */
    private boolean findEmptyCell(Context context,int[] pos,int[] spanXY,int screen) {
        boolean[][] grid;

        ContentResolver cr = context.getContentResolver();
        // desktop container id
        int containerDesktop = LauncherSettings.Favorites.CONTAINER_DEFAULT;
        final String where = "screen=? and container=?";
        
        final String[] whereArgs = new String[] {    
                String.valueOf(screen),
                String.valueOf(containerDesktop)
         };
        
        // 获取当前屏幕grid占用情况
        grid = new boolean[LauncherSettings.COLUMN_NUM][LauncherSettings.ROW_NUM];
        
        // The grid is indexed [column][row], matching cellX/cellY.
        String colNameCellX = "cellX";
        String colNameCellY = "cellY";
        String colNameSpanX = "spanX";
        String colNameSpanY = "spanY";
        
        String[] queryColumns = new String[] {
                colNameCellX,
                colNameCellY,
                colNameSpanX,
                colNameSpanY
        };

        Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, queryColumns, where,
               whereArgs, null);

        int iCellX = c.getColumnIndexOrThrow(colNameCellX);
        int iCellY = c.getColumnIndexOrThrow(colNameCellY);
        int iSpanX = c.getColumnIndexOrThrow(colNameSpanX);
        int iSpanY = c.getColumnIndexOrThrow(colNameSpanY);

        try {
            while (c.moveToNext()) {
                int cellX = c.getInt(iCellX);
                int cellY = c.getInt(iCellY);
                int spanX = c.getInt(iSpanX);
                int spanY = c.getInt(iSpanY);
                // Loops are clamped to the grid so items reaching past an edge cannot index out of
                // range; for example, cellX=3, spanX=2 and COLUMN_NUM=4 mark only column 3.
                for (int i = cellX; (i < cellX + spanX) && (i < LauncherSettings.COLUMN_NUM); i++) {
                    for (int j = cellY; (j < cellY + spanY) && (j < LauncherSettings.ROW_NUM); j++) {
                        grid[i][j] = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any read error treats the screen as having no room; finally still closes the cursor.
            return false;
        } finally {
            c.close();
        }

        // 从占用的grid当中，找出能容纳当前item的大小的位置, 结果写入pos
        return MCellManager.assignCell(pos, spanXY[0], spanXY[1], LauncherSettings.COLUMN_NUM,
                LauncherSettings.ROW_NUM, grid);
    }


}
