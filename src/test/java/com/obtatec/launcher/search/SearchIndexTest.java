/*
 * The list SApplicationInfo searches: every launchable activity under its spelling, apps of the
 * same name all kept, and the launcher itself left out.
 */
package com.obtatec.launcher.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.obtatec.launcher.TestPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SearchIndexTest {
    @Before
    public void setUp() {
        // As SearchActivity does on creation: a search screen closed earlier cleared the tables.
        FuzzyMatcher.init();
    }

    @After
    public void tearDown() {
        SApplicationInfo.destroy();
    }

    static HashSet<String> search(String key) {
        Context context = RuntimeEnvironment.getApplication();
        SApplicationInfo.init(context, true);
        ArrayList<SApplicationInfo> result = new ArrayList<SApplicationInfo>();
        SApplicationInfo.search1(result, context, key);
        HashSet<String> classes = new HashSet<String>();
        for (SApplicationInfo info : result) {
            classes.add(info.mClassName);
        }
        return classes;
    }

    @Test
    public void appsOfTheSameNameAreAllFound() {
        TestPhone.installApp("com.example.notes", "com.example.notes.Main", "Notes");
        TestPhone.installApp("com.example.notes2", "com.example.notes2.Main", "Notes");

        HashSet<String> found = search("notes");

        assertEquals(2, found.size());
        assertTrue(found.contains("com.example.notes.Main"));
        assertTrue(found.contains("com.example.notes2.Main"));
    }

    @Test
    public void theLauncherItselfIsLeftOut() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        boolean listed = false;
        for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(main, 0)) {
            listed |= ri.activityInfo.name.equals(SApplicationInfo.GION_LAUNCHER_CLS);
        }
        assertTrue("the launcher is a launchable activity", listed);
        TestPhone.installApp("com.example.launcher", "com.example.launcher.Main", "Launcher");

        HashSet<String> found = search("launcher");

        assertEquals("[com.example.launcher.Main]", found.toString());
    }
}
