/*
 * Creates SValueAnimator instances that share one lazily created Handler, and keeps soft
 * references to them so reset can cancel every live one. The first alloc must run on a thread with
 * a looper, because the no-argument Handler constructor binds to the current thread's looper.
 */
package com.obtatec.launcher.animation;

import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

public class SValueAnimatorManager {
    static final int SIZE_TO_TIDY = 10;
    static ArrayList<SoftReference<SValueAnimator>> sSValueAnimators = null;
    static Handler sHandler = null;

    public static SValueAnimator alloc() {
        if (sHandler == null) {
            sHandler = new Handler();
        }

        if (sSValueAnimators == null) {
            sSValueAnimators = new ArrayList<SoftReference<SValueAnimator>>(16);
        } else if (sSValueAnimators.size() > SIZE_TO_TIDY) {
            // Once the list passes SIZE_TO_TIDY, references whose animators were collected are
            // dropped. For example, 11 entries with 4 cleared shrink to 7 before the new one is
            // added.
            removeHoles();
        }

        SValueAnimator anim = new SValueAnimator(sHandler);

        sSValueAnimators.add(new SoftReference<SValueAnimator>(anim));
        return anim;
    }

    public static void reset() {
        // 将所有alloc的valueanim 释放掉
        if (sSValueAnimators != null) {
            for (SoftReference<SValueAnimator> anim : sSValueAnimators) {
                SValueAnimator a = anim.get();
                if (a != null && a.animating()) {
                    // Cancels without notifying listeners.
                    a.cancel();
                }
            }

            // After this, earlier animators still work but are no longer tracked.
            sSValueAnimators.clear();
        }
    }


    private static void removeHoles() {
        Iterator<SoftReference<SValueAnimator>> iter = sSValueAnimators.iterator();
        while (iter.hasNext()) {
            SoftReference<SValueAnimator> srAnim = iter.next();
            if (srAnim.get() == null) {
                iter.remove();
            }
        }
    }


}
