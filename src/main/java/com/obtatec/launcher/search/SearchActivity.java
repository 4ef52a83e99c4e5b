/*
 * Presents an app-search screen: text typed in the SearchView is matched by
 * SApplicationInfo.search1 into mOutDataSet, which an inline BaseAdapter shows in a ListView, and
 * tapping a row launches that app's component. Loading the app data is postponed 300 ms after
 * onCreate through mLazyInitRunnable, which then runs the first search on whatever was typed
 * meanwhile. A package-change listener reloads the data and repeats the last query. Launching is
 * tied to the soft keyboard: a tap first asks the IME to hide, and SoftPadResultReceiver starts
 * the app when the IME reports back. onDestroy cancels pending work, releases the SApplicationInfo
 * data and unregisters the listener.
 */
package com.obtatec.launcher.search;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.obtatec.launcher.R;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.manager.GnToast;
import com.obtatec.launcher.manager.InstallAndUninstallAppReceiver;
import com.obtatec.launcher.structs.StartActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity implements View.OnTouchListener {
    private ListView mSearchResultListView;
    private List<SApplicationInfo> mOutDataSet;
    private BaseAdapter mListViewAdapter;
    private SearchView mSearchView;
    private SoftPadResultReceiver mSoftPadResultReceiver;
    private int mStatusbarHeight;
    private static final String TAG = "search_view";
    private Handler mHandler = new Handler();
    /**
     * Latest text seen by onQueryTextChange; an empty string means no active query, so a package
     * change then only reloads the data without searching.
     */
    private String mLastSearchUsingKey = "";
    
    private InstallAndUninstallAppReceiver.PackageChangedListener mPkgChangeListener = new InstallAndUninstallAppReceiver.PackageChangedListener() {
        
        @Override
        public void onPackageChange() {
            // The data is reloaded before the search is repeated, so a rerun query reflects the
            // package that was just added or removed.
            SApplicationInfo.init(getApplicationContext(),true);
            if(mLastSearchUsingKey.length()>0){
                performSearch(mLastSearchUsingKey);
            }
        }
    };
    
    private Runnable mLazyInitRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes everything still queued on mHandler, not only this runnable.
            mHandler.removeCallbacksAndMessages(null);

            SApplicationInfo.init(SearchActivity.this.getApplicationContext(),true);
            
            // first search when sapplication init done.
            CharSequence queryText = mSearchView.getQuery();
            String newText = queryText.toString();
            if (newText.length() > 0) {
                performSearch(newText);
            } else {
                clearListView();
            }    
        }
    };

    /**
     * Handed to hideSoftInputFromWindow; it remembers the tapped row and starts it when the IME
     * reports back, whatever resultCode arrives, and it runs on mHandler's main thread.
     */
    private class SoftPadResultReceiver extends ResultReceiver {
        private int mClickedPos;
        public SoftPadResultReceiver(Handler handler) {
            super(handler);
        }
        public void setPosition(int position) {
            mClickedPos = position;
        }
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "resultCode="+resultCode);
            doStartActivityAt(mClickedPos);
        }
    };

    /**
     * Builds an explicit new-task intent from the package and class of the row at clickedPos;
     * StartActivityUtils may take over the launch instead. Any exception, such as an index no
     * longer in mOutDataSet or a component that cannot be started, is logged and shown as a toast.
     */
    private void doStartActivityAt(int clickedPos){
        try {
            SApplicationInfo appInfo = mOutDataSet.get(clickedPos);
            ComponentName componetName = new ComponentName(appInfo.mPackageName, appInfo.mClassName);
            Intent i = new Intent();
            i.setComponent(componetName);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (StartActivityUtils.isDispose(i)) {
                StartActivityUtils.dispose();
            } else {
                startActivity(i);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
            GnToast.showMessage(R.string.no_find_app);
        }
    }
    
    private void clearListView() {
        mOutDataSet.clear();
        mListViewAdapter.notifyDataSetChanged();
    }

    public void onCreate(Bundle savedInstanceState) {
        boolean isWhiteTheme = G.isSystemThemeWhite;
        // The theme is chosen before super.onCreate and setContentView so the layout inflates with
        // it.
        if(isWhiteTheme) {
            setTheme(R.style.Theme_Launcher_Search_Light); 
        } else {
            setTheme(R.style.Theme_Launcher_Search); 
        }
        super.onCreate(savedInstanceState);
        G.mLauncherApp.registerPackageChangeListener(mPkgChangeListener);
        FuzzyMatcher.init();
        // Must exist before any row can be tapped, since the item click listener passes it to the
        // IME.
        mSoftPadResultReceiver = new SoftPadResultReceiver(mHandler);
        // The app data is loaded 300 ms later on the main thread, so the window and search field
        // are set up without waiting for it.
        mHandler.postDelayed(mLazyInitRunnable, 300);
        setContentView(R.layout.search);
        // framework-internal status bar height dimension
        mStatusbarHeight = (int) getResources()
                .getDimension(17104908);

        final ImageButton backButton = (ImageButton) findViewById(R.id.back_button);        
        if(isWhiteTheme){          
            backButton.setBackgroundResource(R.drawable.icon_bg_light);
        }else {
            // Only in the dark theme is the no-result text recoloured.
            TextView textView = (TextView)findViewById(R.id.gn_no_search_result_view);
            int color = getResources().getColor(R.color.no_search_result_dark);
            textView.setTextColor(color);
        }
        SearchView searchView = (SearchView) findViewById(R.id.search_view);
        mSearchView = searchView;

        // request focus,enable editing. IME will auto pop
        searchView.requestFocus();
        searchView.setIconified(false);
        searchView.onActionViewExpanded();
        searchView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored even when empty, which turns off the query rerun in the package-change
                // listener.
                mLastSearchUsingKey = newText;
                TextView textView = (TextView)findViewById(
                        R.id.gn_no_search_result_view);
                // Clears the previous no-result message on every change; performSearch sets it
                // again only when the new query finds nothing.
                textView.setText("");
                if (newText.length() > 0) {
                    performSearch(newText);
                    // False lets the SearchView do its default handling for a non-empty query;
                    // true marks the empty case as handled here.
                    return false;
                } else {
                    clearListView();
                    return true;
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchActivity.this.onBackPressed();
            }
        });

        mSearchResultListView = (ListView) findViewById(R.id.gn_search_applist);
        mOutDataSet = new ArrayList<SApplicationInfo>();
        // This TextView is shown automatically whenever mOutDataSet is empty; its text stays blank
        // until a finished search finds nothing, so an empty field shows no message.
        mSearchResultListView.setEmptyView(findViewById(R.id.gn_no_search_result_view));
        // onTouch hides the keyboard as soon as the list is touched.
        mSearchResultListView.setOnTouchListener(this);

        mListViewAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater
                    .from(SearchActivity.this);

            @Override
            public int getCount() {
                return mOutDataSet.size();
            }

            @Override
            public Object getItem(int position) {
                return mOutDataSet.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                // Rows are recycled; both icon and label are rewritten on every call, so a reused
                // view never shows an old app.
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.search_result_list_item, null);
                }

                SApplicationInfo appInfo = mOutDataSet.get(pos);

                Drawable icon = appInfo.mIcon;
                ImageView imageView = (ImageView) convertView
                        .findViewById(R.id.search_rs_item_icon);
                imageView.setImageDrawable(icon);
                TextView tv = (TextView) convertView
                        .findViewById(R.id.search_rs_item_label);
                tv.setText(appInfo.mTitle);
                return convertView;
            }
        };

        mSearchResultListView.setAdapter(mListViewAdapter);
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {

                // The position is saved first because the receiver may start the app later, after
                // this method has returned.
                mSoftPadResultReceiver.setPosition(pos);
                InputMethodManager inputManager = (InputMethodManager) 
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // if the IME is being hidden, the activity is started from the result receiver
                boolean ret = inputManager.hideSoftInputFromWindow(
                        mSearchView.getWindowToken(), 
                        InputMethodManager.HIDE_NOT_ALWAYS,
                        mSoftPadResultReceiver);
                // When the hide call returns false the receiver is not relied on and the app is
                // started here, so one tap leads to a single launch path.
                if (!ret) {
                    doStartActivityAt(pos);
                }
            }
        });
        
        boolean isPortrait = false;
        DisplayMetrics dm = getApplicationContext().getResources()
                .getDisplayMetrics();
        // Portrait means strictly taller than wide: 1080x1920 counts as portrait, while a square
        // screen does not.
        if (dm.widthPixels < dm.heightPixels) {
            isPortrait = true;
        }

        if (isPortrait) {
            // show the IME in portrait mode
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

    }

    /**
     * search1 refills mOutDataSet, the list the adapter reads, for newText, and the adapter then
     * redraws. The no-result message appears only for a non-empty query with zero matches after
     * SApplicationInfo.sInitDone, so an empty list before the lazy load shows nothing;
     * mLazyInitRunnable repeats the query once loading is done.
     */
    private void performSearch(String newText) {
        SApplicationInfo.search1(mOutDataSet, getApplicationContext(), newText);
        mListViewAdapter.notifyDataSetChanged();
        TextView textView = (TextView)findViewById(
                R.id.gn_no_search_result_view);
        if (newText.length() > 0 && mOutDataSet.size() == 0 
                && SApplicationInfo.sInitDone) {                   
            int paddingTop = getResources().getDimensionPixelSize(R.dimen.no_result_padding_top);
            textView.setPadding(0, paddingTop, 0, 0);
            textView.setText(R.string.gn_no_search_result);
        }
    }

    @Override
    protected void onPause() {
        InputMethodManager inputManager = (InputMethodManager) 
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard when the screen loses the foreground, so it does not stay up over
        // whatever comes next.
        inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(),0);
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Drops the lazy-init runnable if it has not run yet, so it cannot load data after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        Log.d("s", "destroy all app infos");
        SApplicationInfo.destroy();
        G.mLauncherApp.unRegisterPackageChangeListener(mPkgChangeListener);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(view == mSearchResultListView){ 
            InputMethodManager inputManager = (InputMethodManager) 
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mSearchResultListView.getWindowToken(),
                    0);
        }
                
        // Returning false leaves the touch to the ListView, so scrolling and item clicks still
        // work.
        return false;   
    }
}
