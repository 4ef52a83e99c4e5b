/*
 * Lets a paged view report its page width and page count, move to the next or previous page, and
 * say whether either exists.
 */
package com.obtatec.launcher.layers;

public interface PageCountOwner {

    public abstract int getPageWidth();
    
    public abstract int getPageCount();
    
    public void nextPage();
    
    public void prevPage();
    
    public boolean hasNextPage();
    
    public boolean hasPrevPage();
    
    
}
