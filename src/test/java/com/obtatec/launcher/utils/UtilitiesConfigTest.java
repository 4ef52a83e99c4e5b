/*
 * The launcher's data files: Utilities.autoInput takes the project's copy under G.sProjConfPath
 * over the res/raw file of the same name, and loadStringArray reads the listed string arrays
 * from whichever it took.
 */
package com.obtatec.launcher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obtatec.launcher.manager.G;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesConfigTest {
    @Rule
    public TemporaryFolder mConfDir = new TemporaryFolder();

    private final String mSystemConfPath = G.sProjConfPath;

    @After
    public void tearDown() {
        G.sProjConfPath = mSystemConfPath;
    }

    void projectFile(String name, String xml) throws IOException {
        try (FileWriter w = new FileWriter(new File(mConfDir.getRoot(), name))) {
            w.write(xml);
        }
        G.sProjConfPath = mConfDir.getRoot().getPath();
    }

    static String firstTag(String name) throws Exception {
        XmlPullParser xpp = android.util.Xml.newPullParser();
        Utilities.autoInput(xpp, name, G.sRes);
        while (xpp.next() != XmlPullParser.START_TAG) {
        }
        return xpp.getName();
    }

    @Test
    public void projectCopyOverridesTheRawFileOfTheSameNameOnly() throws Exception {
        assertEquals("favorites", firstTag("default_workspace"));
        projectFile("default_workspace.xml", "<workspace><app/></workspace>");
        assertEquals("workspace", firstTag("default_workspace"));
        // Files the project does not carry still come from res/raw.
        assertEquals("bottomToolers", firstTag("bottom_tooler"));
    }

    @Test
    public void loadStringArrayTakesOnlyTheListedArraysTrimmed() throws Exception {
        projectFile("need.xml", "<resources>\n"
                + "  <string-array name=\"need_list\">\n"
                + "    <item>  com.example.Browser \n</item>\n"
                + "    <item>com.example.Maps</item>\n"
                + "  </string-array>\n"
                + "  <item>com.example.Stray</item>\n"
                + "  <string-array name=\"other_list\"><item>com.example.Other</item></string-array>\n"
                + "</resources>\n");
        HashMap<String, ArrayList<String>> arrays =
                Utilities.loadStringArray("need", Arrays.asList("need_list", "missing_list"));
        assertEquals(Arrays.asList("com.example.Browser", "com.example.Maps"), arrays.get("need_list"));
        assertFalse(arrays.containsKey("other_list"));
        assertFalse(arrays.containsKey("missing_list"));
    }
}
