/*
 * Loads haptic patterns from text files and plays them through a vendor vibration method reached
 * by reflection on Vibrator. A single instance kept in G.mLinearVibrator is built by getInstance.
 * Construction checks a system property and the presence of vibrateEx, then parses each pattern,
 * preferring a copy under external storage and falling back to the app's assets. The dragging
 * pattern is a list of buffers, one per file line, whose first byte is a speed threshold that
 * getBufferMatch uses to pick a buffer. Each vibrateFor method gates playback on that capability,
 * the user's G.mVibrationOpen switch and a per-event LauncherSettings flag.
 */
package com.obtatec.launcher.extra;

import android.content.Context;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * use to generate vibrate.
 * 
 */
public class LinearVibrator {

    private static final String TAG = "LinearVibrator";
    private static final boolean DEBUG = true;

    /**
     * Paths are relative: the same string is tried under the external storage root and then as an
     * asset name.
     */
    public static final String mFileForDragStart = "gn_haptic/GNLauncherPlus/drag_start.htxt";
    public static final String mFileForDragDrop = "gn_haptic/GNLauncherPlus/drag_drop.htxt";
    public static final String mFileForRecycling = "gn_haptic/GNLauncherPlus/recycling.htxt";
    public static final String mFileForUninstalling = "gn_haptic/GNLauncherPlus/uninstalling.htxt";
    public static final String mFileForDragging = "gn_haptic/GNLauncherPlus/dragging.htxt";
    public static final String mFileForScreenChange = "gn_haptic/GNLauncherPlus/screen_change.htxt";

    private Vibrator mVibrator;
    /**
     * Cached once in the constructor from the property and reflection check; reload does not
     * update it.
     */
    private boolean mbVibrateInterfaceAvalible;

    private byte[] mDataForDragStart;
    private byte[] mDataForDragDrop;
    private byte[] mDataForRecycling;
    private byte[] mDataForUninstalling;
    private byte[] mDataForScreenChange;
    /**
     * Holds one byte array per non-empty line of the dragging file, in file order; getBufferMatch
     * expects their first bytes to ascend.
     */
    private ArrayList<byte[]> mVaryDataForDragging = new ArrayList<byte[]>();

    /**
     * Needs G.mLauncherActivity to be set already, since both the vibrator service and the assets
     * come from it. Pattern files are parsed only when the vendor interface exists, so on other
     * devices every single-pattern field stays null and vibrate returns false for them.
     */
    private LinearVibrator() {
        
        mVibrator = (Vibrator)G.mLauncherActivity.getSystemService(Context.VIBRATOR_SERVICE);
        mbVibrateInterfaceAvalible = isVibrateInterfaceAvaliable();
        if (DEBUG) {
            Log.d(TAG, "LinearVibrator() " + "mbVibrateInterfaceAvalible=" + mbVibrateInterfaceAvalible);
        }

        if (mbVibrateInterfaceAvalible) {
            createDragStartData();
            createDragDropData();
            createRecylingData();
            createUninstallingData();
            createDraggingData();
            createScreenChangeData();
        }
    }
    
    /**
     * Re-parses every pattern on the existing instance, for example after pattern files change on
     * external storage, and does nothing before getInstance has run. The dragging list is cleared
     * by the readers before refilling, so repeated reloads do not pile up buffers.
     */
    public static void reload(){
        if(G.mLinearVibrator != null){
            if(DEBUG) {
                Log.d(TAG, "reload");
            }
            if (G.mLinearVibrator.isVibrateInterfaceAvaliable()) {
                G.mLinearVibrator.createDragStartData();
                G.mLinearVibrator.createDragDropData();
                G.mLinearVibrator.createRecylingData();
                G.mLinearVibrator.createUninstallingData();
                G.mLinearVibrator.createDraggingData();
                G.mLinearVibrator.createScreenChangeData();
            }
        }
    }
    
    /**
     * Each single-event loader replaces its field with the parsed bytes, or with null when neither
     * external storage nor assets give a readable file.
     */
    private void createDragStartData() {
        mDataForDragStart = readHapticFile(mFileForDragStart);
        if (DEBUG) {
            Log.d(TAG, "createDragStartData() " + "mDataForDragStart=" + mDataForDragStart);
        }
    }

    private void createDragDropData() {
        mDataForDragDrop =  readHapticFile(mFileForDragDrop);
        if (DEBUG) {
            Log.d(TAG, "createDragDropData() " + "mDataForDragDrop=" + mDataForDragDrop);
        }
    }

    private void createRecylingData() {
        mDataForRecycling =  readHapticFile(mFileForRecycling);
        if (DEBUG) {
            Log.d(TAG, "createRecylingData() " + "mDataForRecycling=" + mDataForRecycling);
        }
    }

    private void createUninstallingData() {
        mDataForUninstalling =  readHapticFile(mFileForUninstalling);
        if (DEBUG) {
            Log.d(TAG, "createUninstallingData() " + "mDataForUninstalling=" + mDataForUninstalling);
        }
    }

    private void createScreenChangeData() {
        mDataForScreenChange =  readHapticFile(mFileForScreenChange);
        if (DEBUG) {
            Log.d(TAG, "createScreenChangeData() " + "mDataForScreenChange=" + mDataForScreenChange);
        }
    }

    /**
     * Refills the shared dragging list in place rather than replacing the list object.
     */
    private void createDraggingData() {
        readVarySpeedFile(mFileForDragging, mVaryDataForDragging);
        if (DEBUG) {
            Log.d(TAG, "createDraggingData() " + "mVaryDataForDragging=" + mVaryDataForDragging);
        }
    }

    /**
     * Lazily creates the shared instance in G.mLinearVibrator; later calls return the same object
     * until something clears that field.
     */
    public static LinearVibrator getInstance() {
        if(G.mLinearVibrator == null){
            G.mLinearVibrator = new LinearVibrator();
        }
        return G.mLinearVibrator;
    }

    /**
     * True only when the device supports vibrateEx and the user has vibration turned on.
     */
    public boolean isVibrateAvaliable() {
        boolean result = mbVibrateInterfaceAvalible && G.mVibrationOpen;
        return result;
    }

    /**
     * Unlike the other events, drag start always gives feedback. When the haptic pattern can't be
     * used or is turned off in LauncherSettings, it falls back to Utilities.vibratorForLongPress
     * and reports true. Only the pattern path can return false, when vibrate fails or the data is
     * null.
     */
    public boolean vibrateForDragStart() {
        boolean result;

        if (isVibrateAvaliable()) {
            if (LauncherSettings.isVibrateForDragStart) {
                Log.d("1105", "vibrateForDragStart");
                result = vibrate(mDataForDragStart);
            } else {
                Utilities.vibratorForLongPress(true);
                result = true;
            }
        } else {
            Utilities.vibratorForLongPress(true);
            result = true;
        }
        return result;
    }

    /**
     * Returns false without vibrating when the capability, the user switch or the LauncherSettings
     * flag for this event is off; the recycling, uninstalling and screen-change methods below
     * follow the same rule.
     */
    public boolean vibrateForDragDrop() {
        boolean result;

        if (isVibrateAvaliable() && LauncherSettings.isVibrateForDragDrop) {
            result = vibrate(mDataForDragDrop);
        } else {
            result = false;
        }
        return result;
    }

    public boolean vibrateForRecycling() {
        boolean result;

        if (isVibrateAvaliable() && LauncherSettings.isVibrateForRecycling) {
            result = vibrate(mDataForRecycling);
        } else {
            result = false;
        }
        return result;
    }

    public boolean vibrateForUninstalling() {
        boolean result;

        if (isVibrateAvaliable() && LauncherSettings.isVibrateForUninstalling) {
            result = vibrate(mDataForUninstalling);
        } else {
            result = false;
        }
        return result;
    }

    public boolean vibrateForScreenChange() {
        boolean result;

        if (isVibrateAvaliable() && LauncherSettings.isVibrateForScreenChange) {
            result = vibrate(mDataForScreenChange);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Plays the dragging buffer chosen for the given speed. Only the LauncherSettings flag is
     * checked here; the capability and the user switch are left to vibrate, which returns false
     * when they are off.
     */
    public boolean vibrateForDragging(int speed) {
        boolean result = false;

        if (LauncherSettings.isVibrateForDragging) {
            // Speeds are expected in 0 to 255, the same range a threshold value in the file may
            // take.
            Debug.asserts(speed >= 0 && speed <= 255);
            byte[] buffer = getBufferMatch(speed);
            // An empty dragging list gives null from getBufferMatch, so nothing plays and false is
            // returned.
            if (buffer != null && buffer.length > 0) {
                // the first byte holds the speed threshold, so it is zeroed while vibrating
                byte firstSaved = buffer[0];
                buffer[0] = 0;
                result = vibrate(buffer);
                // The threshold is put back so later calls to getBufferMatch still compare against
                // it.
                buffer[0] = firstSaved;
            }
        }

        return result;
    }

    /**
     * Looks up vibrateEx(byte[]) on each call and invokes it on the system vibrator. Any
     * reflection or invocation failure is logged and turned into false instead of being thrown.
     */
    private boolean vibrate(byte[] hapticData) {
        boolean result = false;

        if (hapticData != null && isVibrateAvaliable()) {
            try {
                Class<Vibrator> clazz = Vibrator.class;
                Method method = clazz.getMethod("vibrateEx", new Class[]{byte[].class});
                method.invoke(mVibrator, new Object[]{hapticData});
                result = true;
            } catch (Exception e) {
                Log.w(TAG, e);
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Requires both that the system property reads exactly "yes" and that Vibrator has a public
     * vibrateEx(byte[]). A missing method surfaces as NoSuchMethodException and leaves the result
     * false.
     */
    private boolean isVibrateInterfaceAvaliable() {
        boolean result = false;

        do {

            if (SystemProperties.get("ro.gn.haptic.vibrator.prop").equals("yes")) {
                Class<Vibrator> clazz = Vibrator.class;

                // if the method cannot be found, getMethod throws an exception.
                Class<?> params[] = new Class[1];
                params[0] = byte[].class;

                try {
                    Method method = clazz.getMethod("vibrateEx", params);
                    if (method != null) {
                        result = true;
                        Log.d(TAG, "isVibrateInterfaceAvaliable 2");
                    }
                } catch (NoSuchMethodException e) {
                    Log.w(TAG, e);
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "isVibrateInterfaceAvaliable 1");
            }
        } while (false);

        return result;
    }

    /**
     * External storage wins over assets. The asset copy is read only when the external file is
     * missing or fails to parse with an IOException.
     */
    private byte[] readHapticFile(String fileName) {
        byte[] result = null;

        result = readHapticFileFromSdCard(fileName);
        if (result == null) {
            result = readHapticFileFromAssets(fileName);
        }
        return result;
    }
    
    /**
     * Flattens the whole text into one byte array, ignoring line breaks. With input "10, 200" the
     * comma becomes a space, and splitting on single spaces gives "10", "", "200". The empty token
     * is skipped, and the narrowing cast yields {10, -56}. A token that is not an integer throws
     * NumberFormatException out of this method, since only IOException is caught; an empty file
     * gives a zero-length array, not null.
     */
    private byte[] readHapticFile(BufferedReader br) {
        byte[] result = null;
        
        try {
            ArrayList<Integer> list = new ArrayList<Integer>();
            String s;
            while ((s = br.readLine()) != null) {
                
                // processed is in order to support separators like space, comma.
                s = s.replace(',', ' ');
                String elements[] = s.split(" ");
                for (String element : elements) {
                    if(!element.isEmpty()){
                        int value = Integer.parseInt(element);
                        Debug.asserts(value >= -128 && value <= 255);
                        list.add(value);
                    }
                }
            }
            result = new byte[list.size()];
            convertIntergeArrayToByteArray(list, result);
        } catch (IOException e) {
            Log.w(TAG, e);
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Returns null when the file does not exist or cannot be opened, which is the signal
     * readHapticFile uses to fall back to assets.
     */
    private byte[] readHapticFileFromSdCard(String fileName) {
        byte[] result = null;

        String f = Environment.getExternalStorageDirectory() + "/" + fileName;
        if (DEBUG) {
            Log.d(TAG, "readHapticFileFromSdCard " + "f=" + f);
        }
        File file = new File(f);
        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                result = readHapticFile(br);
            } catch (FileNotFoundException e) {
                Log.w(TAG, e);
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.w(TAG, e);
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    private byte[] readHapticFileFromAssets(String fileName) {
        byte[] result = null;
        BufferedReader br = null;
        
        if(DEBUG){
            Log.d(TAG, "readHapticFileFromAssets " + "fileName=" + fileName);
        }
        
        try {
            // AssetManager.open throws IOException for a missing asset; that is caught and leaves
            // the result null.
            InputStreamReader isr = new InputStreamReader(G.mLauncherActivity.getAssets().open(fileName));
            br = new BufferedReader(isr);
            result = readHapticFile(br);
        }catch (IOException e) {
            Log.w(TAG, e);
            e.printStackTrace();
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                    br = null;
                } catch (IOException e) {
                    Log.w(TAG, e);
                    e.printStackTrace();
                }
            }
        }
        
        return result;
    }
    
    /**
     * Unlike the flat reader, each line becomes its own buffer. Lines "0, 5, 5" then "40 9 9" give
     * two arrays whose first bytes, 0 and 40, act as speed thresholds. Buffers are appended to the
     * caller's list, so callers clear it first.
     */
    private void readVarySpeedFile(BufferedReader br, ArrayList<byte[]> varySpeedBuffer) {
        
        try {
            ArrayList<Integer> list = new ArrayList<Integer>();
            String s;
            while ((s = br.readLine()) != null) {
                
                // processed is in order to support separators like space, comma.
                s = s.replace(',', ' ');
                String elements[] = s.split(" ");
                for (String element : elements) {
                    if(!element.isEmpty()){
                        int value = Integer.parseInt(element);
                        
                        // even first byte means do not vibrator, it also is one byte of data.
                        Debug.asserts(value >= -128 && value <= 255);
                        
                        list.add(value);
                    }
                }
                // Lines with no numbers, such as blank lines, add no buffer, so they don't shift
                // the threshold order.
                if(list.size() > 0){
                    byte[] array = new byte[list.size()];
                    convertIntergeArrayToByteArray(list, array);
                    varySpeedBuffer.add(array);
                    list.clear();
                }
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            e.printStackTrace();
        }
    }
    
    /**
     * Clears the list before reading, even when the file is absent, so the asset fallback also
     * starts from empty.
     */
    private boolean readVarySpeedFileFromSdCard(String fileName, ArrayList<byte[]> varySpeedBuffer) {
        boolean result = false;

        String f = Environment.getExternalStorageDirectory() + "/" + fileName;
        if (DEBUG) {
            Log.d(TAG, "readVarySpeedFileFromSdCard " + "f=" + f);
        }
        varySpeedBuffer.clear();
        
        File file = new File(f);
        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                readVarySpeedFile(br, varySpeedBuffer);
                // True means the file was opened, even if it held no numbers. In that case the
                // assets are not consulted and the dragging list stays empty.
                result = true;
            } catch (FileNotFoundException e) {
                Log.w(TAG, e);
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                        br = null;
                    } catch (IOException e) {
                        Log.w(TAG, e);
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the bundled copy; a missing asset leaves the list empty, which makes
     * vibrateForDragging play nothing.
     */
    private void readVarySpeedFileFromAssets(String fileName, ArrayList<byte[]> varySpeedBuffer) {
        if (DEBUG) {
            Log.d(TAG, "readVarySpeedFileFromAssets " + "fileName=" + fileName);
        }
        varySpeedBuffer.clear();
        BufferedReader br = null;

        try {
            InputStreamReader isr = new InputStreamReader(G.mLauncherActivity.getAssets().open(fileName));
            br = new BufferedReader(isr);
            readVarySpeedFile(br, varySpeedBuffer);
        } catch (IOException e) {
            Log.w(TAG, e);
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                    br = null;
                } catch (IOException e) {
                    Log.w(TAG, e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the asset only when no external file could be opened.
     */
    private void readVarySpeedFile(String fileName, ArrayList<byte[]> varySpeedBuffer) {
        boolean independentFileExist = readVarySpeedFileFromSdCard(fileName, varySpeedBuffer);
        if (!independentFileExist) {
            readVarySpeedFileFromAssets(fileName, varySpeedBuffer);
        }
    }

    /**
     * The array must be at least as long as the list. The cast keeps the low eight bits, so 255
     * becomes -1 and 128 becomes -128, while values from -128 to 127 are unchanged.
     */
    private void convertIntergeArrayToByteArray(ArrayList<Integer> list, byte[] array) {
        int count = list.size();
        for (int i = 0; i < count; i++) {
            array[i] = (byte) (int) list.get(i);
        }
    }
    
    /**
     * Picks the buffer whose threshold range holds the speed, assuming thresholds ascend in file
     * order. With thresholds 0, 20 and 60, speed 30 matches 20 <= 30 < 60 and returns the second
     * buffer. Speed 100 matches no range and falls through to the last, and a speed below the
     * first threshold returns the first. Thresholds are read as signed bytes, so a file value of
     * 200 compares as -56.
     */
    private byte[] getBufferMatch(int speed) {
        byte[] result = null;
        
        ArrayList<byte[]> buffer = mVaryDataForDragging;
        int count = buffer.size();
        if(count <= 0){
            // no dragging data loaded
        }else{
            byte previous;
            byte current;
            
            previous = buffer.get(0)[0];
            if(speed < previous){
                result = buffer.get(0);
            }else{
                for(int i=0; i<count-1; i++){
                    previous = buffer.get(i)[0];
                    current = buffer.get(i + 1)[0];

                    if(speed >= previous && speed < current){
                        result = buffer.get(i);
                        break;
                    }
                }
                // Reached when the speed is at or above the last threshold, or when thresholds
                // don't ascend and no range matched.
                if(result == null){
                    result = buffer.get(count - 1);
                }
            }
        }
        
        return result;
    }
}
