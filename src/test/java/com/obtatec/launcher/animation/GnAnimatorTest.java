/*
 * The rules of GnAnimator, on which the desktop's page indicator fades after a page turn: a
 * delayed run leaves the view alone until it begins and ends on its end values, a cancelled run
 * stops where it is and reports the cancel, and a new start drops the run in progress silently.
 * The views are free-standing ones of a running launcher.
 */
package com.obtatec.launcher.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtatec.launcher.TestPhone;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GnAnimatorTest {
    /** Counts the status callbacks of one run. */
    static class Calls extends GnAnimator.AnimatorStatusListenerAdapter {
        int mEnds;
        int mCancels;

        @Override
        public void onEnd(GnAnimator anim) {
            mEnds++;
        }

        @Override
        public void onCancel(GnAnimator anim) {
            mCancels++;
        }
    }

    /** The launcher runs, so views have the EventHandler that repaints them. */
    @Before
    public void startLauncher() {
        TestPhone.start();
    }

    @After
    public void closeLauncher() {
        TestPhone.stop();
    }

    @Test
    public void delayedRunWaitsThenEndsOnItsEndValues() {
        SView sv = new ImageSView();
        GnAnimator anim = sv.getAnimator();
        Calls calls = new Calls();
        // As the page indicator flashes: wait 500 ms, then fade over 1000 ms.
        anim.duration(1000).a(1.0f, 0.0f).x(0f, 100f).startDelayed(500, false, calls);
        TestPhone.settle(400);
        assertEquals(1.0f, sv.getAlpha(), 0f);
        assertEquals(0f, sv.getTranslationX(), 0f);
        assertTrue(anim.animating());
        assertEquals(100f, anim.xEnd(), 0f);

        TestPhone.settle(1500);
        assertFalse(anim.animating());
        assertEquals(0.0f, sv.getAlpha(), 0f);
        assertEquals(100f, sv.getTranslationX(), 0f);
        assertEquals(1, calls.mEnds);
        assertEquals(0, calls.mCancels);
    }

    @Test
    public void cancelStopsWhereItIsAndRestartDropsTheRun() {
        SView sv = new ImageSView();
        GnAnimator anim = sv.getAnimator();
        Calls first = new Calls();
        anim.duration(1000).x(0f, 100f).start(first);
        TestPhone.settle(500);
        anim.cancel(true);
        float stopped = sv.getTranslationX();
        assertTrue(String.valueOf(stopped), stopped > 0f && stopped < 100f);
        assertEquals(stopped, anim.xEnd(), 0f);
        assertEquals(1, first.mCancels);
        TestPhone.settle(1000);
        assertEquals(stopped, sv.getTranslationX(), 0f);
        assertEquals(0, first.mEnds);

        Calls second = new Calls();
        Calls third = new Calls();
        anim.x(stopped, 0f).start(second);
        TestPhone.settle(300);
        anim.x(sv.getTranslationX(), 200f).start(third);
        TestPhone.settle(1500);
        assertEquals(200f, sv.getTranslationX(), 0f);
        assertEquals(0, second.mEnds + second.mCancels);
        assertEquals(1, third.mEnds);
    }
}
