/*
 * Layer whose copy always returns null; GridSView and SimpleGrid extend it.
 */
package com.obtatec.launcher.sview;

import com.obtatec.launcher.layers.Layer;

class LayerAdapter extends Layer {

    @Override
    public SView copy() {
        return null;
    }
}
