/*
 * Searching the installed apps as a user does: the main menu's search button opens
 * SearchActivity, letters typed into its search view list the apps whose name (or its pinyin)
 * holds them in order, and a tap on a result starts that app. A query that finds nothing says so,
 * and what is typed before the app list has loaded is searched once it has.
 */
package com.obtatec.launcher.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.launcher.GNLauncherActivity;
import com.obtatec.launcher.R;
import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.layers.TabContainerLayer;
import com.obtatec.launcher.manager.LayerManager;
import com.obtatec.launcher.structs.GnMainMenu;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {
    private ActivityController<SearchActivity> mSearch;

    @After
    public void tearDown() {
        if (mSearch != null) {
            mSearch.pause().stop().destroy();
        }
        TestPhone.stop();
    }

    /** Types text into the focused view key by key, as the keyboard sends it. */
    static void type(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        for (char c : text.toCharArray()) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    static ArrayList<String> results(SearchActivity search) {
        ListAdapter adapter = ((ListView) search.findViewById(R.id.gn_search_applist)).getAdapter();
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((SApplicationInfo) adapter.getItem(i)).mTitle.toString());
        }
        Collections.sort(titles);
        return titles;
    }

    SearchActivity openSearch(Intent intent) {
        mSearch = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        return mSearch.get();
    }

    @Test
    public void searchButtonOpensSearchWhosePinyinResultStartsTheApp() {
        TestPhone.installApp("com.example.calc", "com.example.calc.Main", "计算器");
        GNLauncherActivity launcher = TestPhone.start();
        for (SView sv : LayerManager.getHotseatLayer().getItemSViews()) {
            if (sv.getInfo() instanceof GnMainMenu) {
                TestPhone.tapView(sv);
            }
        }
        TabContainerLayer tabs = (TabContainerLayer) LayerManager.getCategoryMainMenuLayer()
                .getTabContainerLayer();
        TestPhone.tapView(tabs.getChildAt(1));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        SearchActivity search = openSearch(intent);
        TestPhone.settle(500);
        // The initials of ji suan qi.
        type(search, "jsq");
        assertEquals("[计算器]", results(search).toString());

        ListView list = (ListView) search.findViewById(R.id.gn_search_applist);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        TestPhone.settle(100);
        Intent started = shadowOf(search).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.example.calc.Main", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void queryThatFindsNothingShowsTheNoResultText() {
        TestPhone.installApps();
        SearchActivity search = openSearch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        TestPhone.settle(500);

        type(search, "zqx");

        assertEquals("[]", results(search).toString());
        TextView empty = (TextView) search.findViewById(R.id.gn_no_search_result_view);
        assertEquals(search.getString(R.string.gn_no_search_result), empty.getText().toString());
    }

    @Test
    public void searchOpenedAgainBeforeTheOldOneIsDestroyedStillFindsApps() {
        TestPhone.installApps();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        ActivityController<SearchActivity> old = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        SearchActivity search = openSearch(intent);
        old.pause().stop().destroy();
        TestPhone.settle(500);

        type(search, "cal");
        assertEquals("[Calculator, Calendar]", results(search).toString());
    }

    @Test
    public void textTypedBeforeTheAppsLoadIsSearchedWhenTheyHave() {
        TestPhone.installApps();
        SearchActivity search = openSearch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));

        type(search, "cal");
        assertEquals("[]", results(search).toString());

        TestPhone.settle(500);
        assertEquals("[Calculator, Calendar]", results(search).toString());
    }
}
