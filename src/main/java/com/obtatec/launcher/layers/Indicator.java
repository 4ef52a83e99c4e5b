/*
 * Page indicator contract: page count, scroll hotspot and brief reveal.
 */
package com.obtatec.launcher.layers;

public interface Indicator {       
    public void setHotspot(int leftPos, int rightPos, int curLeftPos);
    public void setPageCount(int pageCount);
    public void flash();
}
