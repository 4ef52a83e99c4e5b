/*
 * Lays out a row of equal-width tabs, with optional separator drawables between them and a slider
 * image that marks the current tab and can be dragged or animated between tabs. Each added TabSpec
 * becomes a child SView; clicking it selects its tab, and dragging it, when it is the current tab,
 * is forwarded to the slider's listener. layout must run after all tabs are added: it measures
 * separators first, then places the tabs and the slider using a tab width computed once and
 * cached. A selection change updates mCurTabIndex, animates the slider and notifies the
 * TabSelectionListener.
 */
package com.obtatec.launcher.sview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

public class TabSView extends Layer {
	public static final String LOG_TAG = "TabSView";
	private static final int SLIDER_MOVING_DURATION = 100;
	
	private ArrayList<SView> mTabSviews = new ArrayList<SView>();
	/**
	 * Stays -1 until layoutSlider or a selection sets it.
	 */
	private int mCurTabIndex = -1;
	private TabSelectionListener mTabListener;
	private Drawable mSliderDrawable;
	private CDrawable mTabDelimeterDrawable;
	private ImageSView mSlider = new ImageSView();
	private ArrayList<Rect> mDelimeterPos = new ArrayList<Rect>();
	/**
	 * Holds the delimeter width, the delimeter height and the cached tab width, indexed by the
	 * three constants below; all start at zero.
	 */
	private int[] mTabSViewSpec = new int[3];
	private static int DELIMETER_W_INDEX = 0;
	private static int DELIMETER_H_INDEX = 1;
	private static int SINGLE_TAB_W_INDEX = 2;
	private GnAnimator mGnAnim;
	private static final int MAX_TAB_DELIMETER_W = 5;
	
	public TabSView() {
		// The slider's own animator drives every slider move, so tab clicks and drag snapping
		// share one animation.
		mGnAnim = mSlider.getAnimator();
		mGnAnim.duration(SLIDER_MOVING_DURATION);
		add(mSlider);
		final TabSView tabView = this;
		mSlider.enable(new TriggerListenerAdapter() {
			// The last x the drag moved the slider to; ajustSliderPos animates from here to the
			// snapped position.
			private float mSliderCurX;
			private float mCurScollTotalDx;
			private int mTabSpecW;

			@Override
			public boolean onScrollEnd(SView sView, float startX, float startY,
					int endX, int endY) {
				// The new index is committed first, so ajustSliderPos reads the updated current
				// tab when it computes its target.
				judgeCurTabIndex(mCurScollTotalDx);
				ajustSliderPos(sView);
				return true;
			}
			
			private void ajustSliderPos(SView slider) {
				int sliderStickyX = tabView.getSliderXByCurTabIndex();
				slider.getAnimator().x(mSliderCurX, sliderStickyX).start();
			}
			
			@Override
			public boolean onScroll(SView sv, float totalDx, float totalDy,
					float dx, float dy) {
				mCurScollTotalDx = totalDx;
				int index = tabView.getCurrentTab();
				int tabW = getTabSpecWidth();
				// The drag starts from the current tab's slider x; for example, tab 2 with width
				// 100, delimeter 4 and a drag of 30 puts the slider at 238.
				int sliderCurStickyX = index * (tabW + tabView.getDelimeterWidth());
				float mSliderCurX = sliderCurStickyX + totalDx;
				int w = tabView.mPos[2];
				int h = tabView.mPos[3];
				// Moves are applied only while the slider stays within (-tabW, w) and the vertical
				// drag is less than the height; otherwise the slider keeps its last position.
				if(mSliderCurX < w && mSliderCurX > -tabW && totalDy < h) {
					this.mSliderCurX = mSliderCurX;
					sv.setTranslationX(mSliderCurX);
				}
				return true;
			}
			
			private int getTabSpecWidth() {
				return mTabSpecW != 0 ? mTabSpecW : tabView.getTabSpecWidth();
			}

			private void judgeCurTabIndex(float tx) {
				if(tx != 0) {
					float totalDx = Math.abs(tx);
					// The drag is rounded to whole tabs; with width 100, a drag of -160 gives an
					// offset of 2 and moves two tabs left.
					int offset = Math.round(totalDx / getTabSpecWidth());
					int curTabIndex = tabView.mCurTabIndex;
					if(tx > 0) {
						curTabIndex += offset;
					}else {
						curTabIndex -= offset;
					}
					// Clamps the index to [0, count - 1], so a long drag past either end selects
					// the first or last tab.
					if(curTabIndex >= tabView.getTabCount()) {
						curTabIndex = tabView.getTabCount() - 1;
					}
					if(curTabIndex < 0) {
						curTabIndex = 0;
					}
					
					Debug.asserts(curTabIndex >= 0 && curTabIndex < tabView.getTabCount(), "current tab index is valid");
					// The index is written and the listener notified here directly, because
					// ajustSliderPos moves the slider instead of onTabSelectionChanged.
					tabView.mCurTabIndex = curTabIndex;
					if(tabView.mTabListener != null) {
						tabView.mTabListener.onTabSelectionChanged(curTabIndex);
					}
				}
			}
		});
	}

	public TabSView(TabSView tabSView) {
		// Only Layer's state is copied; field initializers give an empty tab list and a fresh
		// slider that is neither added nor enabled.
		super(tabSView);
	}

	/**
	 * 添加TabSpec，布局之后不能再动态添加TabSpec
	 */
	public void addTab(TabSpec spec) {
		// Each spec is bound to this view and receives the index it will hold in mTabSviews, which
		// its click handler later reports.
		spec.mContext = this;
		spec.index = mTabSviews.size();
		SView sview = spec.toSview();
		mTabSviews.add(sview);
		add(sview);
	}
	
	public void setTabs(TabSpec[] specs) {
		if(specs != null) {
			mTabSviews.clear();
			for (TabSpec tabSpec : specs) {
				addTab(tabSpec);
			}
		}
	}

	public int getTabCount() {
		return mTabSviews.size();
	}
	
	public int getCurrentTab() {
		return mCurTabIndex;
	}

	public interface TabSelectionListener{
		void onTabSelectionChanged(int index);
	}
	
	public static class TabSpec {
		private SView mSView;
		public TabSView mContext;
		public int index;

		public TabSpec(String text) {
			mSView = new TextSView();
			TextSView view = (TextSView) mSView;
			view.setText(text);
		}
		
		private TriggerListener getSliderListener() {
			// Returns the listener the TabSView constructor enabled on the slider, so tab drags
			// reuse the slider's drag logic.
			return mContext.mSlider.mTriggerListener;
		}
		
		public TabSpec(CDrawable icon) {
			mSView = new ImageSView();
			ImageSView view = (ImageSView) mSView;
			view.setDrawable(icon);
		}

		public TabSpec(CDrawable icon, String text) {
			mSView = new AppIconSView();
			AppIconSView view = (AppIconSView) mSView;
			view.setResources(icon, text);
			//设置tab间距
			int iconHeight = icon.getIntrinsicHeight();
			int fontHeight = (int) LauncherSettings.TEXT_SIZE;
			int tabHeight = LauncherSettings.EDITMODE_BOTTOM_TAB_HEIGHT;
			// Splits the leftover height into three equal gaps; a tab height of 100 with a 48 icon
			// and a 24 font gives a space of 9.
			int space = (tabHeight - iconHeight - fontHeight) / 3;
			view.setSpace(space);
		}

		public SView toSview() {
			mSView.enable(new TriggerListenerAdapter() {
				@Override
				public boolean onClick(SView sv, int x, int y) {
					// A click goes through onTabSelectionChanged, which does nothing if this tab
					// is already current.
					mContext.onTabSelectionChanged(index);
					return true;
				}
				
				@Override
				 public boolean onScrollEnd(SView sView, float startX,
						 float startY, int endX, int endY) {
					// Only the current tab forwards drags to the slider's listener; drags on other
					// tabs are consumed and do nothing.
					if(mContext.getCurrentTab() == index) {
						SView target = mContext.mSlider;
						getSliderListener().onScrollEnd(target, startX, startY, endX, endY);
					}
					return true;
				 }
				
				@Override
				 public boolean onScroll(SView sv, float totalDx, float totalDy,
						 float dx, float dy) {
					 if(mContext.getCurrentTab() == index) {
						 SView target = mContext.mSlider;
						 getSliderListener().onScroll(target, totalDx, totalDy, dx, dy);
					 }

					 return true;
				 }
				
				@Override
				public String getTag() {
					return "TabSpec";
				}
				
			});
			return mSView;
		}

	}
	
	public void setTabSelectionListener(TabSelectionListener tabListener) {
		mTabListener = tabListener;
	}
	
	private void onTabSelectionChanged(int index) {
		if(mCurTabIndex != index) {
			// The target is the tab's left edge including delimeters; width 100, delimeter 4 and
			// index 2 give 208. The animation starts from the animator's last end x.
			int targetX = (getTabSpecWidth() + getDelimeterWidth()) * index;
			mGnAnim.x(mGnAnim.xEnd(), targetX).start();
			if(mTabListener != null) {
				mTabListener.onTabSelectionChanged(index);
			}
			// The listener runs before mCurTabIndex changes, so getCurrentTab inside the callback
			// still returns the old index.
			mCurTabIndex = index;
		}
	}
	
	public void setCurTab(int index) {
		// Unlike onTabSelectionChanged, this ignores out-of-range indexes and does not notify the
		// listener.
		if(index >= 0 && index < mTabSviews.size()) {
			if(mCurTabIndex != index) {
				int targetX = (getTabSpecWidth() + getDelimeterWidth()) * index;
				mGnAnim.x(mGnAnim.xEnd(), targetX).start();	
				mCurTabIndex = index;
			}
		}
	}
	
	private int getDelimeterWidth() {
		return mTabSViewSpec[DELIMETER_W_INDEX];
	}
	
	public void onDraw(Canvas c) {
		super.onDraw(c);
		// Delimeters are painted after super.onDraw, using the rectangles built at layout.
		if(mTabDelimeterDrawable != null) {
			for (Rect rect : mDelimeterPos) {
				mTabDelimeterDrawable.setBounds(rect);
				mTabDelimeterDrawable.draw(c);
			}
		}
	}

	@Override
	public void layout() {
		super.layout();
		// Delimeters are measured first, because the tab width that layoutTabs and layoutSlider
		// use subtracts their width.
		layoutTabDelimeters();
		layoutTabs();
		layoutSlider();
	}

	public void setSliderVisible(boolean bVisible) {
		mSlider.setVisible(bVisible);
	}
	
	private void layoutTabs() {
		int tabCnt = getTabCount();
		final int[] tabHostPos = mPos;
		// With no tabs, only an error is logged and nothing is placed.
		if(tabCnt < 1) {
			Log.e(LOG_TAG, "TabSview has " + tabCnt + " tabs");
		}else {
			final int stw = getTabSpecWidth();
			for (int i = 0; i < tabCnt; i++) {
				int tabX = (getDelimeterWidth() + stw) * i;
				SView sview = mTabSviews.get(i);
				sview.setSize(stw, tabHostPos[3]);
				sview.setPos(tabX, 0);
			}
		}//end if
	}

	private void layoutSlider() {
		// The first layout selects the first tab without notifying the listener.
		if(mCurTabIndex == -1) {
			mCurTabIndex = 0;
		}
		int stw = getTabSpecWidth();
		// Falls back to the tab_slider resource when setSlider was never called.
		Drawable drawable = mSliderDrawable == null? G.sRes.getDrawable(R.drawable.tab_slider): mSliderDrawable;
		mSlider.setHintSize(stw, mPos[3]);
		mSlider.setDrawable(drawable);
		mSlider.setSize(stw, mPos[3]);
		int left = mCurTabIndex * (getDelimeterWidth() + stw);
		mSlider.setPos(left, 0);
	}
	
	public int getSliderXByCurTabIndex() {
		return (getTabSpecWidth() + getDelimeterWidth()) * getCurrentTab();
	}

	private void layoutTabDelimeters() {
		if(mTabDelimeterDrawable != null) {
			mDelimeterPos.clear();
			int h = mTabDelimeterDrawable.getIntrinsicHeight();
			int w = mTabDelimeterDrawable.getIntrinsicWidth();
			
			// Width is capped at MAX_TAB_DELIMETER_W and height at the view height mPos[3].
			w = w > MAX_TAB_DELIMETER_W ? MAX_TAB_DELIMETER_W : w;  
			h = h > mPos[3] ? mPos[3] : h;
			mTabSViewSpec[DELIMETER_W_INDEX] = w;
			mTabSViewSpec[DELIMETER_H_INDEX] = h;
			int t = 0;
			int delimeterCnt = getTabCount() - 1;
			final int stw = getTabSpecWidth();
			for (int i = 0; i < delimeterCnt; i++) {
				// Each delimeter follows tab i; with width 100 and delimeter 4, i = 0 gives left
				// 100 and i = 1 gives left 204, centered vertically.
				int left = (i + 1) * stw + i * w;
				t = (mPos[3] - h) / 2;
				int right = left + w;
				int bottom = t + h;
				mDelimeterPos.add(new Rect(left, t, right, bottom));
			}
		}
	}
	
	private int getTabSpecWidth() {
		// The width is computed once and cached, so its first call must follow
		// layoutTabDelimeters; width 412, four tabs and delimeter 4 give (412 - 12) / 4 = 100.
		if(mTabSViewSpec[SINGLE_TAB_W_INDEX] != 0) {
			return mTabSViewSpec[SINGLE_TAB_W_INDEX];
		}else {
			int n = getTabCount();
			int dw = getDelimeterWidth();
			mTabSViewSpec[SINGLE_TAB_W_INDEX] = (mPos[2] - (n - 1) * dw) / n;
			return mTabSViewSpec[SINGLE_TAB_W_INDEX];
		}
	}

	public String getTag() {
		return LOG_TAG;
	}

	public void setTabDelimeter(CDrawable delimeterDrawable) {
		// Takes effect at the next layout, which builds the delimeter rectangles.
		mTabDelimeterDrawable = delimeterDrawable;
	}
	
	public void setSlider(Drawable drawable) {
		mSliderDrawable = drawable;
	}
	
	public SView copy() {
		return new TabSView(this);
	}

}
