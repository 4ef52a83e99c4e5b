/*
 * A block of cells on one screen: the screen id, the top-left column and row, and the span in
 * columns and rows. A cell whose span is zero is empty, which is how obtain() hands out a cell to
 * be filled by a search and how a failed search is told apart. Cells are plain mutable values:
 * equals compares all five fields, and intersects only matches blocks on the same screen.
 */
package com.obtatec.launcher;

public class Cell {
    public int mScreenId;
    public int mX;
    public int mY;
    public int mXSpan;
    public int mYSpan;

    public Cell() {
        setEmpty();
    }

    public Cell(int screen, int x, int y, int spanX, int spanY) {
        mScreenId = screen;
        mX = x;
        mY = y;
        mXSpan = spanX;
        mYSpan = spanY;
    }

    /**
     * Callers keep the cells they obtain (as fields, in infos), and none hands one back, so every
     * call gives a new cell; this one is empty.
     */
    public static Cell obtain() {
        return new Cell();
    }

    public static Cell obtain(int screen, int x, int y, int spanX, int spanY) {
        return new Cell(screen, x, y, spanX, spanY);
    }

    public void assign(Cell cell) {
        mScreenId = cell.mScreenId;
        mX = cell.mX;
        mY = cell.mY;
        mXSpan = cell.mXSpan;
        mYSpan = cell.mYSpan;
    }

    public boolean isEmpty() {
        return mXSpan <= 0 || mYSpan <= 0;
    }

    public void setEmpty() {
        mScreenId = -1;
        mX = -1;
        mY = -1;
        mXSpan = 0;
        mYSpan = 0;
    }

    /**
     * True when both blocks are on the same screen and share at least one cell. Example: (0,1)
     * spanning 2x1 and (1,0) spanning 1x2 share cell (1,1).
     */
    public boolean intersects(Cell cell) {
        return mScreenId == cell.mScreenId
                && mX < cell.mX + cell.mXSpan && cell.mX < mX + mXSpan
                && mY < cell.mY + cell.mYSpan && cell.mY < mY + mYSpan;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cell)) {
            return false;
        }
        Cell c = (Cell) o;
        return mScreenId == c.mScreenId && mX == c.mX && mY == c.mY
                && mXSpan == c.mXSpan && mYSpan == c.mYSpan;
    }

    @Override
    public int hashCode() {
        int h = mScreenId;
        h = h * 31 + mX;
        h = h * 31 + mY;
        h = h * 31 + mXSpan;
        h = h * 31 + mYSpan;
        return h;
    }

    @Override
    public String toString() {
        return "Cell [mScreenId=" + mScreenId + ", mX=" + mX + ", mY=" + mY + ", mXSpan="
                + mXSpan + ", mYSpan=" + mYSpan + "]";
    }
}
