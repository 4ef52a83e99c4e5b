/*
 * Checked exception that adds no state of its own; its toString only defers to the inherited one.
 */
package com.obtatec.launcher.exception;

public class DataCorruptException extends Exception {

    private static final long serialVersionUID = -7058732982613726094L;

    @Override
    public String toString() {
        
        return super.toString();
    }
}
