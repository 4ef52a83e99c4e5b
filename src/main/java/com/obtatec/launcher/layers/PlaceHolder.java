/*
 * Takes an SView into a holder; release frees the holder afterward.
 */
package com.obtatec.launcher.layers;

import com.obtatec.launcher.sview.SView;

public interface PlaceHolder {
	// place a sv to the holder
	public void placeSView(SView sv);

	public void release();
}
