/*
 * An EditText shown as a single-line white label with a shadow and end ellipsis, holding at most
 * 36 characters, that redraws through a ViewConnectorHelper instead of the normal view tree.
 * Invalidation, sizing and reset go to the helper and the ViewShadow given to it. The shadow
 * paints this view by calling drawView on its own canvas. Position and info updates are ignored;
 * only size reaches the helper.
 */
package com.obtatec.launcher.viewshadow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.ViewConnector;
import com.obtatec.launcher.sview.ViewConnectorHelper;

public class EditTextAdapter extends EditText implements ViewConnector {
    private ViewConnectorHelper mConnHelper;

    public EditTextAdapter(Context context) {
        super(context);
        initAdapter();
    }

    public EditTextAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }

    public EditTextAdapter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAdapter();
    }

    private void initAdapter(){
        mConnHelper = new ViewConnectorHelper(this);
        // Starts disabled and with no background, so it looks like a plain label.
        setEnabled(false);
        setBackgroundDrawable(null);
        // Caps typed or set input at 36 characters.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(36)});
        setTextColor(0xffffffff);
        setShadowLayer(1, 1, 1, Color.BLACK);
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setHorizontallyScrolling(true);
        setFocusableInTouchMode(true);
    }

    public void setEditTextAdapterPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    @Override
    protected void invalidateParentCaches() {
        super.invalidateParentCaches();
    }

    @Override
    public void invalidate() {
        // The EditText constructor can invalidate before initAdapter assigns mConnHelper, so this
        // guard keeps such early calls from failing.
        if (mConnHelper != null) {
            mConnHelper.invalidate();
        }
    }

    @Override
    public void invalidate(Rect rect) {
        mConnHelper.invalidate(rect);
    }

    @Override
    public void drawView(Canvas canvas) {
        // Calls the stock View.draw directly, so the shadow gets the normal text rendering on its
        // own canvas.
        super.draw(canvas);
    }

    @Override
    public View getVirtualParent() {
        return null;
    }

    @Override
    public void setSize(int w, int h) {
        mConnHelper.setSize(w, h);
    }

    @Override
    public void setPos(int l, int t) {
    }

    @Override
    public void setInfo(GnBasicInfo info) {
    }

    @Override
    public void setViewShadow(ViewShadow vs) {
        mConnHelper.setViewShadow(vs);
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location,	Rect dirty) {
        // Returning null stops invalidation from climbing any real parent; redraws go only through
        // the helper.
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void invalidateParentIfNeeded() {
        super.invalidateParentIfNeeded();
    }

    @Override
    public void reset() {
        mConnHelper.reset();
    }
}
