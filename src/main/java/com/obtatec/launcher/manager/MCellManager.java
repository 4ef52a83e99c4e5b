/*
 * Answers, for the desktop, which cells of a screen are taken and where a block of cells fits.
 * The desktop registers its PagedSView once; every screen id is then the index of a page, and a
 * cell is taken while the page's grid holds a view there (a lock placeholder counts). Searches go
 * through a ScreenSearcher over that page and return cells carrying the screen id, or null when
 * nothing fits or the page does not exist. findEmptyCell and assignCell work instead on an
 * occupied[column][row] grid that the caller filled (the install receivers fill it from the
 * provider).
 */
package com.obtatec.launcher.manager;

import com.obtatec.launcher.Cell;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.sview.PagedSView;
import com.obtatec.launcher.sview.SGridSView;
import com.obtatec.launcher.sview.SView;

public class MCellManager {
    private static PagedSView sPagedSView;

    /**
     * Replaces any earlier registration; DesktopLayer calls it each time it builds its pages.
     */
    public static void register(PagedSView pagedSView) {
        sPagedSView = pagedSView;
    }

    /**
     * The grid page of a screen, or null when nothing is registered or the index is out of range.
     */
    private static SGridSView getGrid(int screen) {
        PagedSView paged = sPagedSView;
        if (paged == null) {
            return null;
        }
        return (SGridSView) paged.getPage(screen);
    }

    public static boolean isEmpty(int screen, Cell cell) {
        return isEmpty(screen, cell.mX, cell.mY, cell.mXSpan, cell.mYSpan);
    }

    /**
     * A block reaching outside the grid, or on a missing page, is not empty.
     */
    public static boolean isEmpty(int screen, int x, int y, int spanX, int spanY) {
        SGridSView grid = getGrid(screen);
        if (grid == null) {
            return false;
        }
        return isGridEmpty(grid, x, y, spanX, spanY);
    }

    private static boolean isGridEmpty(SGridSView grid, int x, int y, int spanX, int spanY) {
        int[] schema = new int[2];
        grid.getSchema(schema);
        if (x < 0 || y < 0 || x + spanX > schema[0] || y + spanY > schema[1]) {
            return false;
        }
        SView[][] svs = grid.getSViews();
        for (int i = x; i < x + spanX; i++) {
            for (int j = y; j < y + spanY; j++) {
                if (svs[i][j] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A ScreenSearcher over one page; cell pixel sizes are the desktop's LauncherSettings sizes,
     * the same ones the callers turn cells into pixels with.
     */
    private static ScreenSearcher searcherFor(final SGridSView grid) {
        return new ScreenSearcher(new ScreenSearcher.Callback() {
            @Override
            public int[] getSchema() {
                int[] schema = new int[2];
                grid.getSchema(schema);
                return schema;
            }

            @Override
            public int getCellUnitWidth() {
                return LauncherSettings.CELL_WIDTH;
            }

            @Override
            public int getCellUnitHeight() {
                return LauncherSettings.CELL_HEIGHT;
            }

            @Override
            public boolean isEmpty(int startCellX, int startCellY, int spanX, int spanY) {
                return isGridEmpty(grid, startCellX, startCellY, spanX, spanY);
            }
        });
    }

    /**
     * First free block in row order (top row first, left to right) on the screen.
     */
    public static Cell searchAvailableCellSeq(int screen, int spanX, int spanY) {
        SGridSView grid = getGrid(screen);
        if (grid == null) {
            return null;
        }
        Cell cell = searcherFor(grid).searchAvailableCellSeq(spanX, spanY);
        if (cell != null) {
            cell.mScreenId = screen;
        }
        return cell;
    }

    /**
     * Free block on the screen whose centre is nearest the pixel point (px, py) in page
     * coordinates.
     */
    public static Cell assignNearestAvailableCell(int screen, int px, int py, int spanX, int spanY) {
        SGridSView grid = getGrid(screen);
        if (grid == null) {
            return null;
        }
        Cell cell = searcherFor(grid).assignNearestAvailableCell(px, py, spanX, spanY);
        if (cell != null) {
            cell.mScreenId = screen;
        }
        return cell;
    }

    /**
     * Searches the given screen first, nearest the point, then the screens after it up to
     * screenCount - 1 and after those the ones before it, nearest the same point on each. The shop
     * screen is skipped when the shop is enabled, since it takes only shop items. Example with 5
     * screens from screen 3: the order is 3, 4, 0, 1, 2.
     */
    public static Cell assignNearestAvailableCellFromCurScreenNum(int screenCount, int screen,
            int px, int py, int spanX, int spanY) {
        for (int i = 0; i < screenCount; i++) {
            int s = (screen + i) % screenCount;
            if (LauncherSettings.ENABLE_TAOBAO_MARKET && s == G.mTaoBaoMarketScreen) {
                continue;
            }
            Cell cell = assignNearestAvailableCell(s, px, py, spanX, spanY);
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }

    /**
     * First free block of the span on occupied[column][row], in row order. On success xy holds
     * the row at index 0 and the column at index 1, the order InstallShortcutReceiver reads them
     * in; xy is left alone when nothing fits.
     */
    public static boolean findEmptyCell(int[] xy, int spanX, int spanY, int xCount, int yCount,
            boolean[][] occupied) {
        int[] pos = new int[2];
        if (assignCell(pos, spanX, spanY, xCount, yCount, occupied)) {
            xy[0] = pos[1];
            xy[1] = pos[0];
            return true;
        }
        return false;
    }

    /**
     * First free block of the span on occupied[column][row], in row order. On success pos holds
     * the column at index 0 and the row at index 1; pos is left alone when nothing fits. Example
     * on a 4x4 grid with row 0 full: a 2x1 block goes to pos (0, 1).
     */
    public static boolean assignCell(int[] pos, int spanX, int spanY, int xCount, int yCount,
            boolean[][] occupied) {
        for (int y = 0; y + spanY <= yCount; y++) {
            for (int x = 0; x + spanX <= xCount; x++) {
                boolean free = true;
                for (int i = x; i < x + spanX && free; i++) {
                    for (int j = y; j < y + spanY; j++) {
                        if (occupied[i][j]) {
                            free = false;
                            break;
                        }
                    }
                }
                if (free) {
                    pos[0] = x;
                    pos[1] = y;
                    return true;
                }
            }
        }
        return false;
    }
}
