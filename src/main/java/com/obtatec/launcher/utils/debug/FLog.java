/*
 * File log: d appends a time-stamped line to <files dir>/<category>.log and also logs it. Writers
 * stay open per category until onDestroy flushes and closes them.
 */
package com.obtatec.launcher.utils.debug;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * Keeps log files open between calls; both methods are static synchronized, so they share the
 * class lock and never touch the writer map at the same time.
 */
public class FLog {
    private static final String TAG = "FLog";
    /**
     * One open writer per category string, created on first use by d and kept until onDestroy
     * closes it.
     */
    private static final HashMap<String, FileWriter> sWriters = new HashMap<String, FileWriter>();

    public static synchronized void d(Context context, String category, String msg) {
        Log.d(category, msg);
        try {
            FileWriter writer = sWriters.get(category);
            if (writer == null) {
                // The second FileWriter argument opens the file in append mode, so earlier lines
                // stay; the category is used as the file name as given.
                writer = new FileWriter(new File(context.getFilesDir(), category + ".log"), true);
                sWriters.put(category, writer);
            }
            // Each line is the epoch milliseconds, a space and the message; flushing after every
            // write puts the line in the file even if onDestroy never runs.
            writer.write(System.currentTimeMillis() + " " + msg + "\n");
            writer.flush();
        } catch (IOException e) {
            // Failures are only logged; if the open failed, nothing was cached, so the next call
            // for this category tries again.
            Log.w(TAG, "can not write " + category, e);
        }
    }

    public static synchronized void onDestroy() {
        for (FileWriter writer : sWriters.values()) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
        // Clearing drops the closed writers, so a later d opens a new writer instead of writing to
        // a closed one.
        sWriters.clear();
    }
}
