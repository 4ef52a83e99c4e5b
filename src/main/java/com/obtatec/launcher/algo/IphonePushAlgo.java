/*
 * Works out where players on a grid of seats should move while one of them is dragged, and where
 * it lands when dropped. initPlayground records the grid size, sorts the players by the seat their
 * animator is heading to and finds the starting empty seat. Each pushAgainst maps a touch point to
 * a seat and shifts the players between the old and new empty seat one step through the
 * SeatChangedListen. drop places the dragged view, reports the seat range it crossed and resets
 * every field. The seat markers and both lists are shared by these calls and hold meaning only
 * between initPlayground and drop.
 */
package com.obtatec.launcher.algo;

import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Player can be moved to any seat in playground. And, whenever a new seat is required,
 * the players between the empty seat and the required seat are shifted one seat
 * towards the empty seat.
 */
public class IphonePushAlgo {
    /**
     * Marker written at both ends of every array built by generateChangeSequence.
     */
    private static final int TRANSFER_NUM_IN_CHANGE_SEQUENCE = -5;
    /**
     * Static, so one list is reused by every drop call on every instance; the list drop returns is
     * overwritten by the next drop, and a caller that keeps it must copy it.
     */
    private static final ArrayList<SView> mTmpList = new ArrayList<SView>();
    private SeatChangedListen mListen;
    private int mColNum;
    private int mRowNum;
    private int mCellWidth;
    private int mCellHeight;
    /**
     * Last seat requested by pushAgainst, with -1 meaning no drag is set up; mLastEmptySeat is the
     * seat held open for the dragged player and mDragFromSeat the open seat found by
     * initPlayground.
     */
    private int mLastReqSeat = -1;
    private int mLastEmptySeat = -1;
    private int mDragFromSeat = -1;
    private ArrayList<SView> mInitialScreenView = new ArrayList<SView>();
    private ArrayList<SView> mSortedSeats = new ArrayList<SView>();

    public interface SeatChangedListen {
        public void updateSViewTargetSeat(SView player, int newSeat);
        public void applySizeChanges(int[] changes);
    }

    public void setSeatChangedListen(SeatChangedListen listen) {
        mListen = listen;
    }

    public void initPlayground(int colNum, int rowNum, int cellWidth, int cellHeight, ArrayList<SView> childs) {
        mColNum = colNum;
        mRowNum = rowNum;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;

        final int size = childs.size();
        if (size > 0) {
            // Sorts the caller's list in place by animator target seat, so list position can be
            // compared with grid index.
            Collections.sort(childs, mComparator);
        }

        final ArrayList<SView> screenView = mInitialScreenView;
        // initPlayground must be the first call or follow a drop, because drop is what clears
        // these lists.
        Debug.asserts(screenView.isEmpty());
        screenView.addAll(childs);
        mSortedSeats.addAll(childs);

        // calculate empty seat
        // the first player whose cell does not match its index marks the empty seat.
        for (int i = 0; i < size; i++) {
            final SView sv = screenView.get(i);
            final Object infoObj = sv.getInfo();
            if (infoObj instanceof GnBasicInfo) {
                GnBasicInfo info = (GnBasicInfo)infoObj;
                // Example with 4 columns: players at cells 0,1,3 put index 3 at position 2, so
                // seat 2 is empty. Only GnBasicInfo players are checked, and the last position is
                // never compared; it is used only if no earlier gap was found.
                if (i < size - 1) {
                    final int index = getIndex(info.mCellX, info.mCellY);
                    if (index != i && mLastEmptySeat == -1) {
                        // find the empty seat, use it
                        Debug.asserts(mLastEmptySeat == -1 && mLastReqSeat == -1);
                        mLastEmptySeat = i;
                        mLastReqSeat = i;
                        mDragFromSeat = i;
                    }
                } else {
                    // no gap found, the last seat is taken as the empty one
                    if (mLastEmptySeat == -1) {
                        mLastEmptySeat = size - 1;
                        mLastReqSeat = size - 1;
                        mDragFromSeat = size - 1;
                    }
                }
            }
        }
    }

    public int constrainX(int x) {
        int result;
        if (x < 0) {
            result = 0;
        } else {
            // The right edge itself is excluded, so x stays below the column count times the cell
            // width.
            final int right = mColNum * mCellWidth - 1;
            result = x > right ? right : x;
        }
        return result;
    }

    public int constrainY(int y) {
        int result;
        if (y < 0) {
            result = 0;
        } else {
            final int bottom = mRowNum * mCellHeight - 1;
            result = y > bottom ? bottom : y;
        }
        return result;
    }

    // return the seat that an empty seat will be
    public int pushAgainst(int x, int y) {
        Debug.asserts(mInitialScreenView != null);

        // calculate index and clamp the position into the playground.
        int reqSeat = getSeat(constrainX(x), constrainY(y));
        final ArrayList<SView> sortedSeats = mSortedSeats;
        // Work is done only when the touch enters a different seat; further calls within one seat
        // just return the current empty seat.
        if (mLastReqSeat != reqSeat) {
            mLastReqSeat = reqSeat;
            // Resorting by where the animators are heading keeps list positions in step with the
            // moves issued by earlier calls.
            Collections.sort(sortedSeats, mComparator);
            final int len = sortedSeats.size();
            for (int i = 0; i < len; i++) {
                SView sv = sortedSeats.get(i);
                getTargetSeat(sv);
            }

            int emptySeat = mLastEmptySeat;

            final int count = sortedSeats.size();
            Debug.asserts(count > 0);
            // A request past the last player is pulled back to count - 1, so the empty seat stays
            // inside the filled range.
            if (reqSeat < count) {
                mLastEmptySeat = reqSeat;
            } else {
                mLastEmptySeat = count - 1;
                reqSeat = mLastEmptySeat;
            }

            if (emptySeat != reqSeat) {
                // dir steps from reqSeat back toward emptySeat and last offsets the list index.
                // Example: empty 1, request 4 gives dir -1 and last -1, so list entries 3,2,1 get
                // seats 3,2,1; empty 4, request 1 gives dir 1 and last 0, so entries 1,2,3 get
                // seats 2,3,4.
                final int dir = reqSeat - emptySeat >= 0 ? -1 : 1;
                final int last = reqSeat - emptySeat >= 0 ? -1 : 0;
                for (int i = reqSeat; i != emptySeat; i += dir) {
                    // mListen is called here without a null check, so it must be set before a push
                    // that moves anything.
                    mListen.updateSViewTargetSeat(sortedSeats.get(i + last), i + dir);
                }
            }
        }
        return mLastEmptySeat;
    }

    /**
     * Lists the seats from the first argument to the second, inclusive and in that order, with the
     * marker at each end; equal arguments give null. Example: (5, 2) gives marker,5,4,3,2,marker,
     * length 5 - 2 + 3 = 6.
     */
    private int[] generateChangeSequence(int min, int max) {
        int[] result = null;
        if (min > max) {
            result = new int[min - max + 3];
            result[0] = TRANSFER_NUM_IN_CHANGE_SEQUENCE;
            int index = 1;
            for (int i = min; i >= max; i--) {
                result[index++] = i;
            }
            result[index] = TRANSFER_NUM_IN_CHANGE_SEQUENCE;
            Debug.asserts(index == result.length - 1);
        } else if (min < max) {
            result = new int[max - min + 3];
            result[0] = TRANSFER_NUM_IN_CHANGE_SEQUENCE;
            int index = 1;
            for (int i = min; i <= max; i++) {
                result[index++] = i;
            }
            result[index] = TRANSFER_NUM_IN_CHANGE_SEQUENCE;
            Debug.asserts(index == result.length - 1);
        }
        return result;
    }

    /**
     * Finishes a drag: it resolves the drop seat from the view's centre, reports the move and the
     * range from the drag start seat, then resets every field so initPlayground can run again. The
     * returned list holds the other players in seat order, with sview inserted at its seat.
     */
    public ArrayList<SView> drop(SView sview) {
        // reMeasure the player seat
        int x = sview.getCenterX();
        int y = sview.getCenterY();
        final int seatToDrop = pushAgainst(x, y);
        if (mListen != null) {
            mListen.updateSViewTargetSeat(sview, seatToDrop);
        }
        // Nothing is reported when the drop seat equals the drag start seat, because
        // generateChangeSequence returns null then.
        applyScreenChange(mDragFromSeat, seatToDrop);
        // clear
        mLastReqSeat = -1;
        mLastEmptySeat = -1;
        mDragFromSeat = -1;
        mInitialScreenView.clear();
        final ArrayList<SView> result = mTmpList;
        result.clear();
        result.addAll(mSortedSeats);
        mSortedSeats.clear();
        result.add(seatToDrop, sview);
        return result;
    }

    private int getIndex(int col, int row) {
        return mColNum * row + col;
    }

    private void applyScreenChange(int seatDragFrom, int seatToDrop) {
        int[] change = generateChangeSequence(seatDragFrom, seatToDrop);
        if (change != null && mListen != null) {
            mListen.applySizeChanges(change);
        }
    }

    private int getSeat(int x, int y) {
        // Row times column count plus column, the same result as getSeatIndex. Example with 4
        // columns and 100 px cells: (250, 130) is row 1, column 2, seat 6.
        return y / mCellHeight * mColNum + x / mCellWidth;
    }

    public int getSeatPixelX(int seat) {
        return getColBySeatIndex(seat) * mCellWidth;
    }

    public int getSeatPixelY(int seat) {
        return getRowBySeatIndex(seat) * mCellHeight;
    }

    private int getColBySeatIndex(int seat) {
        return seat % mColNum;
    }

    private int getRowBySeatIndex(int seat) {
        return seat / mColNum;
    }

    private int getColByPos(int x) {
        return x / mCellWidth;
    }

    private int getRowByPos(int y) {
        return y / mCellHeight;
    }

    public int getSeatIndex(int x, int y) {
        final int col = getColByPos(x);
        final int row = getRowByPos(y);
        return col + mColNum * row;
    }

    private int getTargetSeat(SView sv) {
        GnAnimator animator = sv.getAnimator();
        return getTargetSeat(animator);
    }

    /**
     * The seat under the view's position plus its animator's end offset, which is where the view
     * will sit when its animation ends.
     */
    private int getTargetSeat(GnAnimator animator) {
        SView sv = animator.getSView();
        final int x = sv.getX() + (int)animator.xEnd();
        final int y = sv.getY() + (int)animator.yEnd();
        final int col = getColByPos(x);
        final int row = getRowByPos(y);
        return col + mColNum * row;
    }

    TargetSeatComparator mComparator = new TargetSeatComparator();

    private class TargetSeatComparator implements Comparator<SView> {
        public int compare(SView c1, SView c2) {
            // target seats
            int o1 = getTargetSeat(c1);
            int o2 = getTargetSeat(c2);
            // Orders players by ascending target seat.
            return o1 - o2;
        }
    }
}
