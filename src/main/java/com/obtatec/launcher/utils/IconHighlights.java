/*
 * Single instance, kept in G, that shows one shared press mask as the foreground decor of a cell's
 * icon while it is pressed and clears it afterwards. init must run first to load the mask
 * drawable, and views other than CellUnitSView are ignored.
 */
package com.obtatec.launcher.utils;

import com.obtatec.launcher.R;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.CellUnitSView;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;

public class IconHighlights {
    private ImageSView mPressingDecor = new ImageSView();

    private IconHighlights() {
    }

    public void init( ) {
        mPressingDecor.setDrawable(G.getDrawable(R.drawable.gn_icon_press_above_mask));
    }

    public static IconHighlights getInstance() {
        if( G.mIconHighlights == null ) {
            G.mIconHighlights = new IconHighlights();
        }
        
        return G.mIconHighlights;
    }

    /**
     * The same ImageSView instance is set on every icon that gets decorated.
     */
    public void addPressDecorIfPossible(SView v) {
        if (!(v instanceof CellUnitSView))
            return;

        CellUnitSView cv = (CellUnitSView) v;
        ImageSView iconView = cv.getIconView();
        
        mPressingDecor.setDebugId(9); // for debug
        iconView.setForegroundDecor(mPressingDecor);
    }

    public void rmPressDecorIfPossible(SView v) {

        if (!(v instanceof CellUnitSView)) {
            return;
        }

        CellUnitSView cv = (CellUnitSView) v;
        cv.getIconView().setForegroundDecor(null);
    }

}
