/*
 * The rule of Cell that the drag and search code rests on: blocks intersect only when they
 * share a cell on the same screen.
 */
package com.obtatec.launcher;

import static org.junit.Assert.assertFalse;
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
}
