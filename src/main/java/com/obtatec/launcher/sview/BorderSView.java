/*
 * Wraps one child view and insets it by four margins. layout places the child at this view's draw
 * origin plus the left and top margins. Once the draw size is positive, it shrinks the child by
 * the horizontal and vertical margin sums. setMargins stores all four values and relayouts at
 * once.
 */
package com.obtatec.launcher.sview;

public class BorderSView extends SViewDecorator {
    private int mMarginLeft = 0;
    private int mMarginRight = 0;
    private int mMarginTop = 0;
    private int mMarginBottom = 0;
    public BorderSView() {
        super();
    }

    public BorderSView(BorderSView border) {
        super(border);
    }
    
    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
    }
    
    @Override
    public void layout() {
        super.layout();
        final int left = mMarginLeft;
        final int top = mMarginTop;
        final int right = mMarginRight;
        final int bottom = mMarginBottom;
        final int[] pos = mPos;
        final SView cView = mChild;
        // mChild must be set before layout runs.
        cView.setPos(pos[4] + left, pos[5] + top);
        final int w = pos[6];
        final int h = pos[7];
        if (w > 0 && h > 0) {
            // Worked example: a 100x60 draw size with margins 5, 4, 5, 4 gives a 90x52 child.
            cView.setSize(w - left - right, h - top - bottom);
        }
    }
    
    public void setMargins(int left, int top, int right, int bottom){
        mMarginLeft = left;
        mMarginRight = right;
        mMarginTop = top;
        mMarginBottom = bottom;
        layout();
    }
}
