/*
 * Supplies the title and icon that views display for an item.
 */
package com.obtatec.launcher.structs;

import com.obtatec.launcher.cache.CDrawable;

public interface DisplayInfoGetter {
    String getTitle();
    CDrawable getIcon();
}
