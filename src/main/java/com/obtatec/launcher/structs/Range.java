/*
 * Plain mutable pair of integer start and end positions.
 */
package com.obtatec.launcher.structs;

public class Range {
    public int start;
    public int end;

    public Range() {
    }

    public Range(int start, int end, Object type) {
        this.start = start;
        this.end = end;
    }
}
