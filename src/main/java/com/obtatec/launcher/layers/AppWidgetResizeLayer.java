/*
 * Shows a resize frame with four edge handles around an app widget and turns touch drags into new
 * cell spans. The constructor only reads the widget's padding, minimum spans and resize mode.
 * correct must run next: it enlarges this layer so the handles fit, adds the widget view, the
 * frame and the handles, and saves the frame geometry. A drag then goes through
 * beginResizeIfPointInRegion, which picks the active edges, and visualizeResizeForDelta, which
 * moves the frame. resizeWidget changes spans and cell origin, and endResize lays everything out
 * again and animates the frame through UndoListener from its dragged rectangle to its new rest
 * rectangle.
 */
package com.obtatec.launcher.layers;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;

import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.animation.SValueAnimator;
import com.obtatec.launcher.animation.SValueAnimatorManager;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

public class AppWidgetResizeLayer extends Layer {
	public static final String TAG = "AppWidgetResizeLayer";
	
	/**
	 * Padding in density-independent units; the constructor scales it by screen density and rounds
	 * up, and the touch band is twice the result.
	 */
	private final int BACKGROUND_PADDING = 24;
	
	private int mMinHSpan;
	private int mMinVSpan;
	private int mResizeMode;
	private int mBackgroundPadding;
	/**
	 * Width of the band along each edge of this layer in which a touch selects that edge; for
	 * example 24 at density 2.0 gives padding 48 and a band of 96 pixels.
	 */
	private int mTouchTargetWidth;
	
	/**
	 * Default padding the platform reports for this widget's provider; the frame is inset from the
	 * widget by these amounts, and half the handle size beyond them sets how far the layer grows.
	 */
	private int mWidgetPaddingLeft;
	private int mWidgetPaddingTop;
	private int mWidgetPaddingRight;
	private int mWidgetPaddingBottom;
	private SView mWidgetSV;
	//baseline的宽度，高度，左上点坐标
	public int mBaselineWidth;
    public int mBaselineHeight;
    private int mBaselineX;
    private int mBaselineY;
    private ImageSView mBaseline;
    /**
     * Layer position saved by the last correct or endResize; endResize uses it to carry the
     * dragged frame into the layer's new coordinates.
     */
    private int mOldX;
    private int mOldY;
    
    private SValueAnimator mAnimator;
    private UndoListener mListener;
	
    /**
     * Edges the current drag moves, all rewritten by beginResizeIfPointInRegion and read by
     * visualizeResizeForDelta and resizeWidget; where both of a pair are set, left wins over
     * right and top over bottom.
     */
    public boolean mLeftBorderActive;
    public boolean mRightBorderActive;
    public boolean mTopBorderActive;
    public boolean mBottomBorderActive;
	
	private ImageSView mLeftHandle;
	private ImageSView mRightHandle;
	private ImageSView mTopHandle;
	private ImageSView mBottomHandle;
	/**
	 * Intrinsic size of the handle drawable, recorded in correct; half of it centres each handle
	 * on the midpoint of one frame edge.
	 */
	private int mHandleW;
	private int mHandleH;
	
	private Widget mWidget;
	/**
	 * The view's info must be a Widget: any other type fails the cast, and Debug.asserts guards
	 * against null. No child views exist until correct runs.
	 */
	public AppWidgetResizeLayer(Context context, SView widgetSV) {
		Object info = widgetSV.getInfo();
		mWidget = (Widget)info;
		Debug.asserts(mWidget != null);
		mWidgetSV = widgetSV;
		AppWidgetProviderInfo widgetInfo = mWidget.mWidgetInfo;
		Rect rc = AppWidgetHostView.getDefaultPaddingForWidget(context, widgetInfo.provider, null);
		mWidgetPaddingLeft = rc.left;
		mWidgetPaddingTop = rc.top;
		mWidgetPaddingRight = rc.right;
		mWidgetPaddingBottom = rc.bottom;
		
		// Index 0 is the minimum horizontal span and 1 the vertical one; they bound both
		// resizeWidget and the drag limits.
		mMinHSpan = Widget.minSpan(widgetInfo)[0];
		mMinVSpan = Widget.minSpan(widgetInfo)[1];
		
		Debug.t("mWidgetPaddingLeft="+mWidgetPaddingLeft+",mWidgetPaddingTop="+mWidgetPaddingTop+",mWidgetPaddingRight="+mWidgetPaddingRight+",mWidgetPaddingBottom="+mWidgetPaddingBottom+",mMinHSpan="+mMinHSpan+",mMinVSpan="+mMinVSpan);
		
		mResizeMode = widgetInfo.resizeMode;
		
		float density = context.getResources().getDisplayMetrics().density;
		mBackgroundPadding = (int) Math.ceil(BACKGROUND_PADDING * density);
		mTouchTargetWidth = 2 * mBackgroundPadding;
		
		// One animator and listener serve every endResize; each start uses the start and end
		// values last stored in the listener.
		mAnimator = SValueAnimatorManager.alloc();
		mListener = new UndoListener();
		mAnimator.listener(mListener);
	}
	
	@Override
	public Object getInfo() {
		return mWidget;
	}
	
	/**
	 * Smallest frame width allowed while dragging, two-thirds of the minimum span's width;
	 * multiplying before dividing keeps integer precision, so a minimum span of 2 and a cell width
	 * of 90 give 2*2*90/3 = 120.
	 */
	public int getMinFrameWidth() {
		return mMinHSpan * 2 * LauncherSettings.CELL_WIDTH / 3;
	}
	
	/**
	 * Same limit on the vertical axis, from the minimum vertical span and cell height.
	 */
	public int getMinFrameHeight() {
		return mMinVSpan * 2 * LauncherSettings.CELL_HEIGHT / 3;
	}
	
	//dx和dy代表手指位置移动了多少
	public void visualizeResizeForDelta(float dx, float dy) {
		// Each call starts again from the saved frame, so dx and dy act as total movement since
		// that geometry was saved, not as steps. It needs the frame and handles that correct
		// creates.
		final int minFrameW = getMinFrameWidth();
		final int minFrameH = getMinFrameHeight();
		int curBaselineW = mBaselineWidth;
		int curBaselineH = mBaselineHeight;
		int curBaselineX = mBaselineX;
		int curBaselineY = mBaselineY;
		
		// The left edge shrinks the width by dx and moves x by dx so the right edge stays put. At
		// the limit, dx becomes the remaining room: width 300, limit 120 and dx 250 give width 120
		// and x moved by 180, with the right edge unchanged.
		if (mLeftBorderActive) {
			Debug.t("visualizeResizeForDelta mLeftBorderActive");
			curBaselineW = (int) (curBaselineW - dx);
			if (curBaselineW <= minFrameW) {
				dx = mBaselineWidth - minFrameW;
				curBaselineW = minFrameW;
			}
			curBaselineX = (int) (curBaselineX + dx);
		} else if (mRightBorderActive) {
			Debug.t("visualizeResizeForDelta mRightBorderActive");
			// The right edge keeps x and only changes width, so its clamp needs no position
			// change.
			curBaselineW = (int) (curBaselineW + dx);
			if (curBaselineW <= minFrameW) {
				curBaselineW = minFrameW;
			}
		}
		// The top edge follows the left edge's rule on the vertical axis, keeping the bottom edge
		// fixed.
		if (mTopBorderActive) {
			Debug.t("visualizeResizeForDelta mTopBorderActive");
			curBaselineH = (int) (curBaselineH - dy);
			if (curBaselineH <= minFrameH) {
				dy = mBaselineHeight - minFrameH;
				curBaselineH = minFrameH;
			}
			curBaselineY = (int) (curBaselineY + dy);
		} else if (mBottomBorderActive) {
			Debug.t("visualizeResizeForDelta mBottomBorderActive");
			curBaselineH = (int) (curBaselineH + dy);
			if (curBaselineH <= minFrameH) {
				curBaselineH = minFrameH;
			}
		}
		
		Debug.t("curBaselineX="+curBaselineX+",curBaselineY="+curBaselineY+",curBaselineW="+curBaselineW+",curBaselineH="+curBaselineH);
		mBaseline.setPos(curBaselineX, curBaselineY);
		mBaseline.setSize(curBaselineW, curBaselineH);
		
		// Each handle is centred on its edge's midpoint, half outside and half inside the frame.
		mLeftHandle.setPos(curBaselineX - mHandleW / 2, curBaselineY + (curBaselineH - mHandleH) / 2);
        mRightHandle.setPos(curBaselineX + curBaselineW - mHandleW / 2, curBaselineY + (curBaselineH - mHandleH) / 2);
        mTopHandle.setPos(curBaselineX + (curBaselineW - mHandleW) / 2, curBaselineY - mHandleH / 2);
        mBottomHandle.setPos(curBaselineX + (curBaselineW - mHandleW) / 2, curBaselineY + curBaselineH - mHandleH / 2);
		
		invalidate();
	}
	
	/**
	 * x and y are compared against this layer's own width and height, so they must be layer
	 * coordinates. A corner touch can select two edges, and an axis the resize mode lacks is never
	 * selected. All four flags are rewritten on every call, even when it returns false.
	 */
	public boolean beginResizeIfPointInRegion(int x, int y) {
		boolean r = false;
		boolean horizontalActive = (mResizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0;
        boolean verticalActive = (mResizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0;
		mLeftBorderActive = (x < mTouchTargetWidth) && horizontalActive;
        mRightBorderActive = (x > getW() - mTouchTargetWidth) && horizontalActive;
        mTopBorderActive = (y < mTouchTargetWidth) && verticalActive;
        mBottomBorderActive = (y > getH() - mTouchTargetWidth) && verticalActive;
		
        Debug.t("getW()="+getW()+",getH()="+getH()+",mTouchTargetWidth="+mTouchTargetWidth+",x="+x+",y="+y+",mLeftBorderActive="+mLeftBorderActive+",mRightBorderActive="+mRightBorderActive+",mTopBorderActive="+mTopBorderActive+",mBottomBorderActive="+mBottomBorderActive);
        r = mLeftBorderActive || mRightBorderActive || mTopBorderActive || mBottomBorderActive;
        // Only the dragged edges keep a visible handle; on a miss, handle visibility stays as it
        // was.
        if (r) {
        	mLeftHandle.setVisible(mLeftBorderActive);
            mRightHandle.setVisible(mRightBorderActive);
            mTopHandle.setVisible(mTopBorderActive);
            mBottomHandle.setVisible(mBottomBorderActive);
        }
		return r;
	}
	
	/**
	 * Computes the rest frame from the layer's current size and grows and shifts the layer the
	 * same way correct does. It then animates the frame from where the drag left it.
	 */
	public void endResize() {
		int w = getW();
        int h = getH();
        int x = getX();
        int y = getY();
      //记录缩放前基线的坐标和宽高
        ImageSView baseline = mBaseline;
        // Frame rectangle as the drag left it, still in the layer's old coordinates.
        int oldBaselineX = baseline.getX();
        int oldBaselineY = baseline.getY();
        int oldBaselineW = baseline.getW();
        int oldBaselineH = baseline.getH();
        
        
        int baselineWidth = w - mWidgetPaddingLeft - mWidgetPaddingRight;
        int baselineHeight = h - mWidgetPaddingTop - mWidgetPaddingBottom;
        
        mBaselineWidth = baselineWidth;
        mBaselineHeight = baselineHeight;
        
        int handleDwW = mHandleW;
        int handleDwH = mHandleH;
        // Room for half of each handle outside the frame: half the handle size minus the widget
        // padding, floored at zero.
        int deltaLx = handleDwW / 2 - mWidgetPaddingLeft;
        int deltaRx = handleDwW / 2 - mWidgetPaddingRight;
        int deltaTy = handleDwH / 2 - mWidgetPaddingTop;
        int deltaBy = handleDwH / 2 - mWidgetPaddingBottom;
        deltaLx = deltaLx > 0 ? deltaLx : 0;
        deltaRx = deltaRx > 0 ? deltaRx : 0;
        deltaTy = deltaTy > 0 ? deltaTy : 0;
        deltaBy = deltaBy > 0 ? deltaBy : 0;
        w += deltaLx + deltaRx;
        h += deltaTy + deltaBy;
        setSize(w, h);
        setPos(x - deltaLx, y - deltaTy);
        mWidgetSV.setPos(deltaLx, deltaTy);
        
        mBaselineX = handleDwW / 2;
        mBaselineY = handleDwH / 2;
        G.mDataModel.writeToDBAutoConfig(mWidget, false);
        
        //计算动画的起始状态
        int startL = oldBaselineX + (mOldX - (x - deltaLx));
        int startT = oldBaselineY + (mOldY - (y - deltaTy));
        int startR = startL + oldBaselineW;
        int startB = startT + oldBaselineH;
        // Needed because the layer has just moved, so the frame's old layer-relative position
        // would now point at a different screen spot.
        mBaseline.setSize(oldBaselineW, oldBaselineH);
        mBaseline.setPos(startL, startT);
        mLeftHandle.setPos(startL - mHandleW / 2, startT + (oldBaselineH - mHandleH) / 2);
        mRightHandle.setPos(startL + oldBaselineW - mHandleW / 2, startT + (oldBaselineH - mHandleH) / 2);
        mTopHandle.setPos(startL + (oldBaselineW - mHandleW) / 2, startT - mHandleH / 2);
        mBottomHandle.setPos(startL + (oldBaselineW - mHandleW) / 2, startT + oldBaselineH - mHandleH / 2);
        
        Debug.t("startL="+startL+",startT="+startT+",startR="+startR+",startB="+startB+",oldBaselineW="+oldBaselineW+",oldBaselineH="+oldBaselineH);
        mListener.setStartValues(startL, startT, startR, startB);
        
        //计算动画的结束状态
        int endL = handleDwW / 2;
        int endT = handleDwH / 2;
        int endR = endL + baselineWidth;
        int endB = endT + baselineHeight;
        Debug.t("endL="+endL+",endT="+endT+",endR="+endR+",endB="+endB+",baselineWidth="+baselineWidth+",baselineHeight="+baselineHeight);
        mListener.setEndValues(endL, endT, endR, endB);
        
        // Saved so the next endResize can translate from this position.
        mOldX = x - deltaLx;
		mOldY = y - deltaTy;
		mAnimator.duration(150);
		mAnimator.start();
	}
	
	/**
	 * Holds the frame's start and end edges and moves the frame and handles between them as the
	 * animator reports progress.
	 */
	private class UndoListener implements SValueAnimator.Listener {
		int mStartL;
		int mStartT;
		int mStartR;
		int mStartB;
		public void setStartValues(int startL, int startT, int startR, int startB) {
			mStartL = startL;
			mStartT = startT;
			mStartR = startR;
			mStartB = startB;
		}
		
		int mEndL;
		int mEndT;
		int mEndR;
		int mEndB;
		public void setEndValues(int endL, int endT, int endR, int endB) {
			mEndL = endL;
			mEndT = endT;
			mEndR = endR;
			mEndB = endB;
		}
		
		private void resize(float value) {
			// Edges are blended rather than position and size, so width and height come out as
			// differences; value 0 gives the start rectangle and 1 the end one. The int cast
			// truncates toward zero.
			int curL = (int) (mStartL + (mEndL - mStartL) * value);
			int curT = (int) (mStartT + (mEndT - mStartT) * value);
			int curR = (int) (mStartR + (mEndR - mStartR) * value);
			int curB = (int) (mStartB + (mEndB - mStartB) * value);
			int curX = curL;
			int curY = curT;
			int curW = curR - curL;
			int curH = curB - curT;
			Debug.t("curX="+curX+",curY="+curY+",curW="+curW+",curH="+curH);
			mBaseline.setPos(curX, curY);
	        mBaseline.setSize(curW, curH);
	        
	        mLeftHandle.setPos(curX - mHandleW / 2, curY + (curH - mHandleH) / 2);
	        mRightHandle.setPos(curX + curW - mHandleW / 2, curY + (curH - mHandleH) / 2);
	        mTopHandle.setPos(curX + (curW - mHandleW) / 2, curY - mHandleH / 2);
	        mBottomHandle.setPos(curX + (curW - mHandleW) / 2, curY + curH - mHandleH / 2);
		}
		
		@Override
		public void onStart(float value) {
			resize(value);
		}

		@Override
		public void onFrame(float value) {
			resize(value);
		}

		/**
		 * A cancel leaves the frame wherever the last frame put it.
		 */
		@Override
		public void onCancel(float value) {
		}

		/**
		 * After the final frame all four handles show again, undoing the single-edge visibility
		 * set when the drag began.
		 */
		@Override
		public void onEnd(float value) {
			resize(value);
			
			mLeftHandle.setVisible(true);
		    mRightHandle.setVisible(true);
		    mTopHandle.setVisible(true);
		    mBottomHandle.setVisible(true);
		}
	}
	
	/**
	 * Must run once before any drag, since it builds the child views and saves the frame geometry.
	 * The layer grows by the room handles need beyond the widget padding: a handle 40 wide with
	 * left padding 8 gives deltaLx 12, so the layer moves 12 left, the widget sits at x 12 and the
	 * frame at x 20, on the widget's padded inner edge.
	 */
	public void correct() {
		CDrawable baseline = G.getDrawable(R.drawable.gn_widget_resize_frame_holo);
		SView widgetSV = mWidgetSV;
		int w = getW();
		int h = getH();
		int x = getX();
		int y = getY();
		Debug.t("w="+w+",h="+h+",x="+x+",y="+y);
		int baselineWidth = w - mWidgetPaddingLeft - mWidgetPaddingRight;
        int baselineeHeight = h - mWidgetPaddingTop - mWidgetPaddingBottom;
        
        mBaselineWidth = baselineWidth;
        mBaselineHeight = baselineeHeight;
        
		CDrawable handleDw = G.getDrawable(R.drawable.gn_widget_resize_handle);
		
		int handleDwW = handleDw.getIntrinsicWidth();
		mHandleW = handleDwW;
		int deltaLx = handleDwW / 2 - mWidgetPaddingLeft;
		int deltaRx = handleDwW / 2 - mWidgetPaddingRight;
		
		int handleDwH = handleDw.getIntrinsicHeight();
		mHandleH = handleDwH;
		int deltaTy = handleDwH / 2 - mWidgetPaddingTop;
		int deltaBy = handleDwH / 2 - mWidgetPaddingBottom;
		
		deltaLx = deltaLx > 0 ? deltaLx : 0;
		deltaRx = deltaRx > 0 ? deltaRx : 0;
		deltaTy = deltaTy > 0 ? deltaTy : 0;
		deltaBy = deltaBy > 0 ? deltaBy : 0;
		w += deltaLx + deltaRx;
		h += deltaTy + deltaBy;
		mOldX = x - deltaLx;
		mOldY = y - deltaTy;
		setSize(w, h);
		setPos(x - deltaLx, y - deltaTy);
		widgetSV.setPos(deltaLx, deltaTy);
		// The widget view is disabled while it is a child of this layer.
		widgetSV.disable();
		add(widgetSV);
		
		mBaselineX = handleDwW / 2;
		mBaselineY = handleDwH / 2;
		
        mBaseline = new ImageSView();
        mBaseline.setSize(baselineWidth, baselineeHeight);
        mBaseline.setPos(handleDwW / 2, handleDwH / 2);
        mBaseline.setBackground(baseline);
        mBaseline.disable();
        add(mBaseline);
        
        mLeftHandle = new ImageSView();
        mLeftHandle.setSize(handleDwW, handleDwH);
        mLeftHandle.setDrawable(handleDw);
        // The left edge of the layer is half a handle from the frame's left edge, so the handle's
        // centre lies on that edge.
        mLeftHandle.setPos(0, (h - handleDwH) / 2);
        mLeftHandle.disable();
        add(mLeftHandle);
        
        mRightHandle = new ImageSView();
        mRightHandle.setSize(handleDwW, handleDwH);
        mRightHandle.setDrawable(handleDw);
        mRightHandle.setPos(w - handleDwW, (h - handleDwH) / 2);
        mRightHandle.disable();
        add(mRightHandle);
        
        mTopHandle = new ImageSView();
        mTopHandle.setSize(handleDwW, handleDwH);
        mTopHandle.setDrawable(handleDw);
        mTopHandle.setPos((w - handleDwW) / 2, 0);
        mTopHandle.disable();
        add(mTopHandle);
        
        mBottomHandle = new ImageSView();
        mBottomHandle.setSize(handleDwW, handleDwH);
        mBottomHandle.setDrawable(handleDw);
        mBottomHandle.setPos((w - handleDwW) / 2, h - handleDwH);
        mBottomHandle.disable();
        add(mBottomHandle);
        
        // Only a mode of exactly one axis hides the other pair; with both axes, or none, all four
        // handles stay visible.
        if (mResizeMode == AppWidgetProviderInfo.RESIZE_HORIZONTAL) {
        	mTopHandle.setVisible(false);
        	mBottomHandle.setVisible(false);
        }
        else if (mResizeMode == AppWidgetProviderInfo.RESIZE_VERTICAL) {
        	mLeftHandle.setVisible(false);
        	mRightHandle.setVisible(false);
        }
	}
	
	@Override
	public SView copy() {
		return null;
	}

	/**
	 * spanX and spanY are span changes added to the widget's current spans. A span below the
	 * minimum is held at it, and that axis's change becomes the real span change, so the cell
	 * origin follows the view.
	 * Left and top drags move the cell origin back by the change and rebuild the view's position
	 * from its right or bottom edge, keeping that edge fixed. For example, 3 wide plus 1 from the
	 * left gives span 4, mCellX one less and x = right minus 4 cells. Right and bottom drags keep
	 * the position.
	 */
	public void resizeWidget(int spanX, int spanY) {
        final int CELL_W = LauncherSettings.CELL_WIDTH;
        final int CELL_H = LauncherSettings.CELL_HEIGHT;
        Widget w = mWidget;
        int curSpanX = w.mSpanX + spanX;
        int curSpanY = w.mSpanY + spanY;
        if (curSpanX < mMinHSpan) {
        	curSpanX = mMinHSpan;
        	spanX = curSpanX - w.mSpanX;
        }
        if (curSpanY < mMinVSpan) {
        	curSpanY = mMinVSpan;
        	spanY = curSpanY - w.mSpanY;
        }
        w.mSpanX = curSpanX;
        w.mSpanY = curSpanY;
        int nx = mWidgetSV.getX();
        int ny = mWidgetSV.getY();
        if (mLeftBorderActive) {
        	Debug.t("resizeWidget mLeftBorderActive");
			w.mCellX -= spanX;
			int rx = mWidgetSV.getRightX();
			nx = rx - curSpanX * CELL_W;
        } else if (mRightBorderActive) {
        	Debug.t("resizeWidget mRightBorderActive");
        }
        if (mTopBorderActive) {
        	Debug.t("resizeWidget mTopBorderActive");
			w.mCellY -= spanY;
			Debug.t("mTopBorderActive,curCellY="+w.mCellY);
			int by = mWidgetSV.getBottomY();
			Debug.t("mTopBorderActive,by="+by+",curSpanY="+curSpanY);
			ny = by - curSpanY * CELL_H;
        } else if (mBottomBorderActive) {
        	Debug.t("resizeWidget mBottomBorderActive");
        }
        mWidgetSV.setSize(curSpanX * CELL_W, curSpanY * CELL_H);
        mWidgetSV.setPos(nx, ny);
	}

	@Override
	public String getTag() {
		return TAG;
	}

	public int getWidgetW() {
		return mWidgetSV.getW();
	}
	
	public int getWidgetH() {
		return mWidgetSV.getH();
	}
	
	public SView getWidgetSV() {
		return mWidgetSV;
	}

	public int getBaselineW() {
		return mBaseline.getW();
	}
	
	public int getBaselineH() {
		return mBaseline.getH();
	}

	/**
	 * Hides the frame and all handles; the handles show again when the next endResize animation
	 * ends.
	 */
	public void hideEditContour() {
		mBaseline.setVisible(false);
		mLeftHandle.setVisible(false);
		mRightHandle.setVisible(false);
		mTopHandle.setVisible(false);
		mBottomHandle.setVisible(false);
	}

	public boolean isEditContourShown() {
		return mBaseline.isVisible();
	}
}
