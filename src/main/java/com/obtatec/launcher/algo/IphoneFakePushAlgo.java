/*
 * Tracks the one empty slot in a row of SView players and, on each push request, reports the run
 * of seats that slot passes through on its way to the requested seat. initPushAlgo seeds the slot
 * position from the player list. Each pushAgainst then builds the step sequence, hands it to the
 * SeatChangeListener and remembers the new slot, so the next request starts where the last one
 * ended.
 */
package com.obtatec.launcher.algo;

import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;

/**
 * 传给他一个SView数组, 数组中最多有一个为null的位置(没有则空位在数组末尾), 
 * 这个算法唯一做的事情就是, 把这个空位置移动到请求的位置.
 */
public class IphoneFakePushAlgo {
    /**
     * Seat currently held open; it stays 0 until initPushAlgo sets it from the list.
     */
    private int mLastPushOutSeat = 0;
    private SeatChangeListener mSeatChangeListener;
    public interface  SeatChangeListener {
        public void onSeatChanged(int[] changeSequence);
    }

    public void setSeatChangeListener(SeatChangeListener listener) {
        mSeatChangeListener = listener;
    }

    public void initPushAlgo(ArrayList<SView> players) {
        mLastPushOutSeat = findEmptySeat(players);
    }

    public void pushAgainst(int reqSeat) {
        Debug.f("reqSeat = " + reqSeat);
        final int emptySeat = mLastPushOutSeat;
        // A request for the seat that is already empty does nothing and does not notify the
        // listener.
        if (reqSeat != emptySeat) {
            Debug.f("push|reqSeat=" + reqSeat + ",emptySeat=" + emptySeat);
            // Example: empty seat 2 and request 5 give diff 3, dir 1 and the sequence 2,3,4,5;
            // empty seat 5 and request 2 give 5,4,3,2.
            final int diff = reqSeat - emptySeat;
            final int dir = diff >= 0 ? 1 : -1;
            final int[] changeSequences = new int[Math.abs(diff) + 1];
            int i = 0;
            int curSeat = emptySeat;
            while (curSeat != reqSeat) {
                changeSequences[i++] = curSeat;
                curSeat += dir;
            }

            changeSequences[i++] = reqSeat;
            // The listener is called without a null check, so it must be set before any push that
            // moves the slot.
            mSeatChangeListener.onSeatChanged(changeSequences);
            mLastPushOutSeat = reqSeat;
        }
    }

    private static int findEmptySeat(ArrayList<SView> players) {
        int emptySeat = -1;
        final int size = players.size();
        for (int i = 0; i < size; ++i) {
            SView player = players.get(i);
            if (player == null) {
                Debug.asserts(emptySeat == -1, "players has two holes, last hole index=" + emptySeat + "; cur hole index=" + i);
                emptySeat = i;
            }
        }
        // With no null entry, the slot is taken to be just past the last player, at index size.
        if (emptySeat == -1) {
            emptySeat = size;
        }
        return emptySeat;
    }
}
