/*
 * Fluent animator of one SView's animation properties: translation x and y, scale (s sets both
 * axes, sx and sy one each) and alpha. Each property call records a track (from, to, optional
 * interpolator and listener) for the next run; start plays every recorded track together over the
 * animator's duration and then forgets them, so the next run plays only what is set for it. The
 * frames come from an EasyValueAnimator on the EventHandler's looper, which reports a 0-to-1
 * fraction about every 10 ms; each frame writes the track values into the view (its setters
 * invalidate it) and then calls the track listeners. At the end every track's end value is set
 * first, then the track listeners and the run's status listener are told. The duration stays until
 * it is changed. another() hands out a second animator of the same view for a concurrent run;
 * resetLinkedAnimators cancels this one and its linked ones.
 */
package com.obtatec.launcher.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Interpolator;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;

public class GnAnimator {
    /**
     * Property indexes; by(int, ...) takes X or Y.
     */
    public static final int X = 0;
    public static final int Y = 1;
    public static final int S = 2;
    public static final int SX = 3;
    public static final int SY = 4;
    public static final int A = 5;
    private static final int PROP_COUNT = 6;

    /**
     * Per-track callbacks; the value passed is the property value (the start value on start, the
     * end value on end). onEnd's result says whether the end value stands as the animator's
     * recorded end of x or y (xEnd(), yEnd()); a listener that returns false sets the view's final
     * state and that record itself.
     */
    public static class AnimatorListenerAdapter {
        public void onStart(GnAnimator anim, float value) {
        }

        public void onFrame(GnAnimator anim, float value) {
        }

        public boolean onEnd(GnAnimator anim, float value) {
            return true;
        }

        public void onCancel(GnAnimator anim, float value) {
        }
    }

    /**
     * Callbacks for a whole run, given to start; onEnd comes after every track listener's onEnd.
     */
    public static interface AnimatorStatusListener {
        public void onStart(GnAnimator anim);

        public void onEnd(GnAnimator anim);

        public void onCancel(GnAnimator anim);
    }

    public static class AnimatorStatusListenerAdapter implements AnimatorStatusListener {
        @Override
        public void onStart(GnAnimator anim) {
        }

        @Override
        public void onEnd(GnAnimator anim) {
        }

        @Override
        public void onCancel(GnAnimator anim) {
        }
    }

    private static class Track {
        float mFrom;
        float mTo;
        float mCur;
        Interpolator mInterpolator;
        AnimatorListenerAdapter mListener;
    }

    private SView mSView;
    private int mDuration = SViewAnimator.DEFAULT_DURATION;
    /**
     * Tracks recorded for the next start.
     */
    private Track[] mPending = new Track[PROP_COUNT];
    /**
     * Tracks of the run in progress, null when none runs.
     */
    private Track[] mRunning = null;
    private AnimatorStatusListener mStatusListener;
    /**
     * True from start until the run ends or is cancelled, including the startDelayed wait.
     */
    private boolean mbAnimating = false;
    /**
     * Recorded ends of x and y; until one is recorded the view's translation is reported.
     */
    private float mXEnd;
    private float mYEnd;
    private boolean mbXEndSet = false;
    private boolean mbYEndSet = false;
    private GnAnimator mAnother;

    private EasyValueAnimator mValueAnimator;
    /**
     * Set while the value animator is stopped on purpose, so its cancel callback is not taken for
     * a cancel of the run.
     */
    private boolean mbMuted = false;

    /**
     * Takes the value animator's 0-to-1 fraction. The value animator posts the next frame after
     * its listeners return, so a frame that comes after the run was cancelled from a callback finds
     * no run and is dropped.
     */
    private final EasyValueAnimator.Listener mDriver = new EasyValueAnimator.Listener(0f, 1f) {
        @Override
        public void onStart(float value) {
            if (!mbMuted && mRunning != null) {
                onRunStart();
            }
        }

        @Override
        public void onFrame(float value) {
            if (!mbMuted && mRunning != null) {
                onRunFrame(value);
            }
        }

        @Override
        public void onCancel(float value) {
        }

        @Override
        public void onEnd(float value) {
            if (!mbMuted && mRunning != null) {
                onRunEnd();
            }
        }
    };

    /**
     * Binds this animator to the view it animates.
     */
    public GnAnimator animate(SView sv) {
        mSView = sv;
        return this;
    }

    public SView getSView() {
        return mSView;
    }

    public GnAnimator x(float from, float to) {
        return track(X, from, to, null, null);
    }

    public GnAnimator x(float from, float to, AnimatorListenerAdapter l) {
        return track(X, from, to, null, l);
    }

    public GnAnimator y(float from, float to) {
        return track(Y, from, to, null, null);
    }

    public GnAnimator y(float from, float to, AnimatorListenerAdapter l) {
        return track(Y, from, to, null, l);
    }

    public GnAnimator s(float from, float to) {
        return track(S, from, to, null, null);
    }

    public GnAnimator s(float from, float to, AnimatorListenerAdapter l) {
        return track(S, from, to, null, l);
    }

    public GnAnimator s(float from, float to, Interpolator i) {
        return track(S, from, to, i, null);
    }

    public GnAnimator sx(float from, float to) {
        return track(SX, from, to, null, null);
    }

    public GnAnimator sx(float from, float to, AnimatorListenerAdapter l) {
        return track(SX, from, to, null, l);
    }

    public GnAnimator sx(float from, float to, Interpolator i) {
        return track(SX, from, to, i, null);
    }

    public GnAnimator sy(float from, float to) {
        return track(SY, from, to, null, null);
    }

    public GnAnimator sy(float from, float to, AnimatorListenerAdapter l) {
        return track(SY, from, to, null, l);
    }

    public GnAnimator sy(float from, float to, Interpolator i) {
        return track(SY, from, to, i, null);
    }

    public GnAnimator a(float from, float to) {
        return track(A, from, to, null, null);
    }

    public GnAnimator a(float from, float to, AnimatorListenerAdapter l) {
        return track(A, from, to, null, l);
    }

    /**
     * Records a track of the property given by index (X or Y).
     */
    public GnAnimator by(int which, float from, float to, AnimatorListenerAdapter l) {
        return track(which, from, to, null, l);
    }

    /**
     * Changes only the start or the end of the next run's scale track; a track that is not yet
     * recorded starts as the view's current scale.
     */
    public GnAnimator sStart(float from) {
        pendingTrack(S).mFrom = from;
        return this;
    }

    public GnAnimator sEnd(float to) {
        pendingTrack(S).mTo = to;
        return this;
    }

    /**
     * The pivot is set on the view at once, so it holds for the runs that follow.
     */
    public GnAnimator pivot(float px, float py) {
        mSView.setPivotX(px);
        mSView.setPivotY(py);
        return this;
    }

    public GnAnimator duration(int duration) {
        mDuration = duration;
        return this;
    }

    public void start() {
        startDelayed(0, false, null);
    }

    public void start(AnimatorStatusListener l) {
        startDelayed(0, false, l);
    }

    /**
     * Starts the recorded tracks after delay ms. With bApplyStartNow the views take their start
     * values at once; otherwise they keep their look until the run begins. A run in progress is
     * dropped without notice.
     */
    public void startDelayed(int delay, boolean bApplyStartNow, AnimatorStatusListener l) {
        if (mbAnimating) {
            stopDriver();
            recordCurrentEnds(mRunning);
        }
        Track[] tracks = mPending;
        mPending = new Track[PROP_COUNT];
        mRunning = tracks;
        mStatusListener = l;
        mbAnimating = true;
        if (bApplyStartNow) {
            for (int i = 0; i < PROP_COUNT; i++) {
                Track t = tracks[i];
                if (t != null) {
                    apply(i, t.mFrom);
                }
            }
        }

        EasyValueAnimator va = valueAnimator();
        va.setDuration(mDuration);
        va.start(delay);
    }

    /**
     * Stops the run where it is; x and y record the values reached as their ends. With bNotify the
     * track listeners and the status listener get onCancel.
     */
    public void cancel(boolean bNotify) {
        if (mbAnimating) {
            stopDriver();
            Track[] tracks = mRunning;
            AnimatorStatusListener status = mStatusListener;
            mRunning = null;
            mStatusListener = null;
            mbAnimating = false;
            recordCurrentEnds(tracks);
            if (bNotify) {
                for (int i = 0; i < PROP_COUNT; i++) {
                    Track t = tracks[i];
                    if (t != null && t.mListener != null) {
                        t.mListener.onCancel(this, t.mCur);
                    }
                }
                if (status != null) {
                    status.onCancel(this);
                }
            }
        }
    }

    public boolean animating() {
        return mbAnimating;
    }

    /**
     * Where x is heading while it runs, else its recorded end, else the view's translation.
     */
    public float xEnd() {
        return getEnd(X, mbXEndSet, mXEnd);
    }

    public GnAnimator xEnd(float end) {
        mXEnd = end;
        mbXEndSet = true;
        return this;
    }

    public float yEnd() {
        return getEnd(Y, mbYEndSet, mYEnd);
    }

    public GnAnimator yEnd(float end) {
        mYEnd = end;
        mbYEndSet = true;
        return this;
    }

    /**
     * The second animator of the same view, made on first call; a busy animator can hand a
     * concurrent run to it.
     */
    public GnAnimator another() {
        if (mAnother == null) {
            mAnother = new GnAnimator().animate(mSView);
        }
        return mAnother;
    }

    /**
     * Cancels this animator and the ones linked through another(), without notice, and unlinks
     * them.
     */
    public void resetLinkedAnimators() {
        cancel(false);
        mPending = new Track[PROP_COUNT];
        GnAnimator another = mAnother;
        mAnother = null;
        if (another != null) {
            another.resetLinkedAnimators();
        }
    }

    private GnAnimator track(int which, float from, float to, Interpolator i, AnimatorListenerAdapter l) {
        Track t = new Track();
        t.mFrom = from;
        t.mTo = to;
        t.mCur = from;
        t.mInterpolator = i;
        t.mListener = l;
        mPending[which] = t;
        return this;
    }

    private Track pendingTrack(int which) {
        Track t = mPending[which];
        if (t == null) {
            float cur = get(which);
            track(which, cur, cur, null, null);
            t = mPending[which];
        }
        return t;
    }

    private float getEnd(int which, boolean bSet, float recorded) {
        if (mbAnimating && mRunning[which] != null) {
            return mRunning[which].mTo;
        }
        return bSet ? recorded : get(which);
    }

    /**
     * A stopped run's x and y end where the view stands now.
     */
    private void recordCurrentEnds(Track[] tracks) {
        if (tracks[X] != null) {
            xEnd(mSView.getTranslationX());
        }
        if (tracks[Y] != null) {
            yEnd(mSView.getTranslationY());
        }
    }

    private EasyValueAnimator valueAnimator() {
        if (mValueAnimator == null) {
            // Frames run on the EventHandler's looper, the thread that draws the views.
            Handler handler = G.mEventHandler != null ? G.mEventHandler : new Handler(Looper.getMainLooper());
            mValueAnimator = new EasyValueAnimator(handler);
            mValueAnimator.setInterpolator(SViewAnimator.sConstDefInterpolator);
            mValueAnimator.addListener(mDriver);
        }
        return mValueAnimator;
    }

    /**
     * Removes the value animator's queued messages without reporting a cancel of the run.
     */
    private void stopDriver() {
        if (mValueAnimator != null) {
            mbMuted = true;
            mValueAnimator.cancel(true);
            mbMuted = false;
        }
    }

    private void onRunStart() {
        Track[] tracks = mRunning;
        for (int i = 0; i < PROP_COUNT; i++) {
            Track t = tracks[i];
            if (t != null) {
                t.mCur = t.mFrom;
                apply(i, t.mFrom);
            }
        }
        for (int i = 0; i < PROP_COUNT; i++) {
            Track t = tracks[i];
            if (t != null && t.mListener != null) {
                t.mListener.onStart(this, t.mFrom);
            }
        }
        if (mStatusListener != null) {
            mStatusListener.onStart(this);
        }
    }

    private void onRunFrame(float fraction) {
        Track[] tracks = mRunning;
        for (int i = 0; i < PROP_COUNT; i++) {
            Track t = tracks[i];
            if (t != null) {
                float f = t.mInterpolator != null ? t.mInterpolator.getInterpolation(fraction) : fraction;
                t.mCur = t.mFrom + (t.mTo - t.mFrom) * f;
                apply(i, t.mCur);
            }
        }
        for (int i = 0; i < PROP_COUNT; i++) {
            Track t = tracks[i];
            if (t != null && t.mListener != null) {
                t.mListener.onFrame(this, t.mCur);
            }
        }
    }

    /**
     * The run is closed before any listener is called, so a listener may start this animator again.
     */
    private void onRunEnd() {
        Track[] tracks = mRunning;
        AnimatorStatusListener status = mStatusListener;
        mRunning = null;
        mStatusListener = null;
        mbAnimating = false;
        for (int i = 0; i < PROP_COUNT; i++) {
            Track t = tracks[i];
            if (t != null) {
                t.mCur = t.mTo;
                apply(i, t.mTo);
            }
        }
        for (int i = 0; i < PROP_COUNT; i++) {
            Track t = tracks[i];
            if (t != null) {
                boolean bKeepEnd = true;
                if (t.mListener != null) {
                    bKeepEnd = t.mListener.onEnd(this, t.mTo);
                }
                if (bKeepEnd) {
                    if (i == X) {
                        xEnd(t.mTo);
                    } else if (i == Y) {
                        yEnd(t.mTo);
                    }
                }
            }
        }
        if (status != null) {
            status.onEnd(this);
        }
    }

    private void apply(int which, float value) {
        final SView sv = mSView;
        switch (which) {
            case X:
                sv.setTranslationX(value);
                break;
            case Y:
                sv.setTranslationY(value);
                break;
            case S:
                sv.setScaleX(value);
                sv.setScaleY(value);
                break;
            case SX:
                sv.setScaleX(value);
                break;
            case SY:
                sv.setScaleY(value);
                break;
            case A:
                sv.setAlpha(value);
                break;
            default:
                break;
        }
    }

    private float get(int which) {
        final SView sv = mSView;
        switch (which) {
            case X:
                return sv.getTranslationX();
            case Y:
                return sv.getTranslationY();
            case S:
            case SX:
                return sv.getScaleX();
            case SY:
                return sv.getScaleY();
            case A:
                return sv.getAlpha();
            default:
                return 0f;
        }
    }
}
