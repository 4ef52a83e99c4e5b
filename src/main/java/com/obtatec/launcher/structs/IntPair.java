/*
 * Plain mutable pair of ints, used to carry two values in one notification (for example the
 * deleted screen index and the current screen index).
 */
package com.obtatec.launcher.structs;

public class IntPair {
    public int mP1;
    public int mP2;

    public IntPair() {
    }

    public IntPair(int p1, int p2) {
        mP1 = p1;
        mP2 = p2;
    }

    @Override
    public String toString() {
        return "IntPair [mP1=" + mP1 + ", mP2=" + mP2 + "]";
    }
}
