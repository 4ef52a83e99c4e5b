/*
 * The rules of Cell that the drag and search code rests on: blocks intersect only when they
 * share a cell on the same screen, and equal cells are equal in all five fields (the push handler
 * matches excepted cells by equals).
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CellTest {
    @Test
    public void intersectsOnlyWhenSharingACellOnTheSameScreen() {
        Cell wide = Cell.obtain(2, 0, 1, 2, 1);
        assertTrue(wide.intersects(Cell.obtain(2, 1, 0, 1, 2)));
        // side by side and one above the other: edges touch, no cell is shared
        assertFalse(wide.intersects(Cell.obtain(2, 2, 1, 1, 1)));
        assertFalse(wide.intersects(Cell.obtain(2, 0, 0, 2, 1)));
        assertFalse(wide.intersects(Cell.obtain(3, 1, 1, 1, 1)));
    }

    @Test
    public void equalOnlyWithAllFiveFields() {
        // DragHandlerForPushMerge finds excepted cells in a list by equals.
        Cell a = Cell.obtain(2, 1, 3, 1, 1);
        Cell b = Cell.obtain();
        b.assign(a);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, Cell.obtain(3, 1, 3, 1, 1));
        assertNotEquals(a, Cell.obtain(2, 1, 3, 2, 1));
    }
}
