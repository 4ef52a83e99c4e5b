/*
 * Base type for every drawable, touchable element of the launcher's own view tree; subclasses
 * supply the actual painting through the current draw delegate. A view's geometry lives in the int
 * array mPos, which holds its box in the parent (X,Y,W,H), a draw area inside that box (DX..DH)
 * and a vision rect (VX..VH). Its on-screen transform is built lazily. The position translation,
 * the pre and post matrices and an optional TransformationInfo of animation properties are
 * combined into one matrix in MatrixData, which is rebuilt only when a recorded snapshot of those
 * inputs differs. draw() applies that matrix and paints the background, the decors and the top
 * draw delegate in order. Touch callbacks are forwarded to a TriggerListener, with long presses
 * timed through the EventHandler. invalidate() records change flags, coalesces an update callback
 * and asks G.mEventHandler to repaint.
 */
package com.obtatec.launcher.sview;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.HardwareCanvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.landalia.launcher.effect.ViewGroup3D;
import com.obtatec.launcher.AsyncStateChangeDrawable;
import com.obtatec.launcher.Cell;
import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.manager.EventHandler;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.utils.debug.Debug;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 所有的可绘制的ui元素都会包含在sview里
 * 
 *
 */
public abstract class SView implements SViewDecor {
    /**
     * Returned by the default getTag(), so it also prefixes toString() output unless a subclass
     * overrides getTag().
     */
    private static final String TAG = "SView";
    /**
     * 位置相关常量
     */
    public static final int X = 0;
    public static final int Y = 1;
    public static final int W = 2;
    public static final int H = 3;
    /**
     * Draw-area slots are local to the view; layout() resets them to (0,0,W,H), the default draw
     * delegate translates by DX,DY, and getDrawArea or getSnapShot read them.
     */
    public static final int DX = 4;
    public static final int DY = 5;
    public static final int DW = 6;
    public static final int DH = 7;
    /**
     * Vision-rect slots are filled only by setVisionRect, which stores the origin and the two
     * differences; for example (10,20,110,70) gives VX=10, VY=20, VW=100, VH=50.
     */
    public static final int VX = 8;
    public static final int VY = 9;
    public static final int VW = 10;
    public static final int VH = 11;
    /**
     * 整型的的位置数组大小
     */
    public static final int POS_CONSTANTS_SIZE = 12;// 包括绘制图形的区域相关位置

    /**
     * 按钮状态常量
     */
    /**
     * 按钮按下
     */
    public static final int STATE_PRESS = 0;
    /**
     * 按钮普通状态
     */
    public static final int STATE_NORMAL = 1;

    public static final int CACHE_DRAW = 0x1;

    public static final int DRAWDELEGATE_MATRIX_CHANGE = 0x40;

    /**
     * Bit in mPrivateFlags tested by isVisible(); draw() and drawDisplayList() do nothing when it
     * is clear, and setVisible() is the only shown method that toggles it.
     */
    public static final int VISIBLE = 0x00000002;

    public static final int ENABLE = 0x00000004;

    /**
     * Set on a view and its owners by markParentForceDrawRecursively(). In draw() it lets a Layer
     * draw its delegate even when quickReject rejects the layer's own box. draw() clears it after
     * each pass that gets past the visibility and alpha checks, so it lasts for one frame at most.
     */
    public static final int FORCE_DRAW = 0x00000020;
    /** The view's content has changed. */
    public static final int INVALIDATE_CONTENT = 0x00000008;
    /** The view's contour has changed. */
    public static final int INVALIDATE_CONTOUR = 0x00000010;

    // By default, the pivot is the center of the view.
    private static final int PIVOT_EXPLICITLY_SET = 0x20000000;

    /**
     * Receives the gesture events that the SView on* methods forward. Only the result of onPress
     * is used by SView: true schedules the long-press runnable. TriggerListenerLinker ORs the
     * boolean results of two listeners.
     */
    public static interface TriggerListener {
        public void onScrollStart(SView sView, float x, float y);

        public boolean onScrollEnd(SView sView, float x, float y, int vx, int vy);

        public boolean onScroll(SView sv, float xOffset, float yOffset, float x, float y);

        public void onPressCancel(SView sView, int x, int y, int cr);

        public boolean onPress(SView sView, int x, int y);

        public boolean onFiling(SView sView, int x, int y, int vx, int vy);

        public boolean onClick(SView sv, int x, int y);

        public void onLongPress(SView sView, int x, int y);

        public boolean onLongClick(SView sView, int x, int y);

        public String getTag();
    };

    /**
     * No-op listener whose boolean methods all return false. A view enabled with it therefore
     * never schedules a long press, because onPress never reports true.
     */
    public static class TriggerListenerAdapter implements TriggerListener {
        @Override
        public void onScrollStart(SView sView, float x, float y) {
        }

        @Override
        public boolean onScrollEnd(SView sView, float x, float y, int vx, int vy) {
            return false;
        }

        @Override
        public boolean onScroll(SView sv, float xOffset, float yOffset, float x, float y) {
            return false;
        }

        @Override
        public void onPressCancel(SView sView, int x, int y, int cr) {
        }

        @Override
        public boolean onPress(SView sView, int x, int y) {
            return false;
        }

        @Override
        public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
            return false;
        }

        @Override
        public void onLongPress(SView sView, int x, int y) {
        }

        @Override
        public boolean onLongClick(SView sView, int x, int y) {
            return false;
        }

        @Override
        public boolean onClick(SView sv, int x, int y) {
            return false;
        }

        @Override
        public String getTag() {
            return "TriggerListenerAdapter";
        }
    };

    /**
     * Treats a pointer as moved once either axis alone passes the slop, so the test region is a
     * square around the down point rather than a circle.
     */
    public static class DefaultMoveDeterminator implements MoveDeterminator {
        /**
         * Slop in pixels, read from G.mDensity once when the class initializes and truncated to
         * int; at density 2.0 it is 24.
         */
        public static final int PRESS_SLOP = (int) (12 * G.mDensity);

        @Override
        public boolean determineMoved(float curX, float curY, float downX, float downY) {
            final float totalXDiff = curX - downX;
            final float totalYDiff = curY - downY;
            float absTotalXdiff = Math.abs(totalXDiff);
            float absTotalYdiff = Math.abs(totalYDiff);
            // The comparison is strict. With a slop of 24, a down at (100,100) and a current point
            // of (124,130) give diffs of 24 and 30, so the pointer counts as moved on Y only;
            // (124,110) counts as not moved.
            return absTotalXdiff > PRESS_SLOP || absTotalYdiff > PRESS_SLOP;
        }
    };

    /**
     * Strategy used by determineMoved(); it can be swapped per view through setMoveDeterminator().
     */
    public static interface MoveDeterminator {
        public boolean determineMoved(float curX, float curY, float downX, float downY);
    };

    /**
     * Called through post() after an invalidate. notifyUpdate() coalesces calls, so several
     * invalidates before the posted runnable runs give a single onUpdate.
     */
    public static interface UpdateCallback {
        public void onUpdate(SView sv);
    }

    public static final int[] PRESS_STATE_SET = new int[] { android.R.attr.state_pressed };
    public static final int[] NORMAL_STATE_SET = new int[] { android.R.attr.state_empty };

    /**
     * Read only by the 3D branch of updateSelfMatrix, which runs when RotationX or RotationY is
     * non-zero; they choose whether the translation is applied in local or in transformed
     * coordinates.
     */
    public static final int ANIMATION_TRANSLATE_PRE_SCALE = 0x0; // Translate applied before scale
    public static final int ANIMATION_TRANSLATE_POST_SCALE = 0x1; // Translate applied after scale
    /**
     * Reason codes handed to TriggerListener.onPressCancel through triggerPressCancel().
     */
    public static final int PRESS_CANCEL_REASON_MOVE = 2;
    public static final int PRESS_CANCEL_REASON_SCROLL = 1;
    public static final int PRESS_CANCLE_REASON_UP = 3;

    /**
     * iszero() treats any value strictly inside (-0.001, 0.001) as zero; it is used for the
     * rotations and for alpha, so an alpha of 0.0005 skips drawing entirely.
     */
    private static final float NONZERO_EPSILON = 0.001f;

    /**
     * Indexed by STATE_PRESS (0) and STATE_NORMAL (1) in stateChange(), so the order of the
     * entries must match those constants.
     */
    public static final int[][] STATE_SETS = { PRESS_STATE_SET, NORMAL_STATE_SET };

    /**
     * Shared scratch objects for every SView. getArea(), getAreaF(), getDrawArea() and
     * getDrawAreaF() return these instances, so a caller must copy the result before the next such
     * call on any view.
     */
    protected static Rect sTmpRect = new Rect();
    protected static RectF sTmpRectF = new RectF();
    protected static RectF sTmpTransformRectF = new RectF();
    protected static Rect sTmpInvalidateRect = new Rect();
    protected static RectF sTmpInvalidateRect1 = new RectF();
    /**
     * Scratch matrix for calcScreenArea, reused for every call, so its contents are only
     * meaningful until that method returns.
     */
    protected static Matrix sTmpTransformMatrix = new Matrix();
    /**
     * One stateless determinator shared by all views; restoreMoveDeterminatorToDefault() puts it
     * back.
     */
    private static MoveDeterminator mDefaultMoveDeterminator = new DefaultMoveDeterminator();

    /**
     * Geometry slots indexed by X..VH; the copy constructor copies all twelve.
     */
    protected int[] mPos = new int[POS_CONSTANTS_SIZE];
    /**
     * Parent layer. setOwner() marks content change on the old and new owner, and calcScreenArea()
     * and getLocationInWindow() walk this chain outward.
     */
    protected Layer mOwner;

    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_LEFT = 2;
    public static final int ALIGN_RIGHT = 4;
    public static final int ALIGN_TOP = 8;
    public static final int ALIGN_BOTTOM = 16;
    /**
     * Alignment is stored in mPrivateFlags as two 2-bit fields. Horizontal uses mask 0xC00, where
     * 0 is left, 0x400 is center and 0xC00 is right; vertical uses mask 0x3000, where 0 is top,
     * 0x1000 is center and 0x3000 is bottom.
     */
    public static final int ALIGN_HORZ_CENTER = 1024;// 0x00000400
    public static final int ALIGN_HORZ_MASK = 3072;// 0x00000c00
    public static final int ALIGN_HORZ_RIGHT = 3072;// 0x00000c00
    public static final int ALIGN_VERT_CENTER = 4096;// 0x00001000
    public static final int ALIGN_VERT_BOTTOM = 12288;// 0x00003000
    public static final int ALIGN_VERT_MASK = 12288;// 0x00003000

    /**
     * Copied by the copy constructor; the setAlign and isAlign methods in this class work on
     * mPrivateFlags, not on this field.
     */
    public int mAlignFlags = 0;

    /**
     * In updateAllMatrix the combined matrix is Post * Translate(X,Y) * Pre * Self. The pre matrix
     * therefore works in the view's local coordinates and the post matrix in the parent's
     * coordinates.
     */
    Matrix mMatrixPre = new Matrix();
    Matrix mMatrixPost = new Matrix();

    /**
     * Created on first getAnimator() call; reset() drops it after resetting its linked animators.
     */
    GnAnimator mAnimator;
    protected boolean mbBuildSelf;

    /**
     * Bit set holding visibility, invalidation, force-draw, alignment and explicit-pivot state;
     * the initial value is what views start with before any setter runs.
     */
    protected int mPrivateFlags = 5126;

    /**
     * Null until a transform setter, setCameraDistance or setAlpha calls
     * ensureTransformationInfo(); until then the getters return defaults (scale and alpha 1,
     * everything else 0).
     */
    TransformationInfo mAnimTransformation;
    /**
     * Drawn in the view's local box (0,0,W,H) before the decors; setBackground stores a wrapped
     * copy.
     */
    Drawable mBackgroundDrawable = null;

    public Object mAttachInfo;
    private ViewGroup3D m3DViewWrapper;
    /**
     * Created on the first setTag(int, Object); getTag(int) returns null while it is absent.
     */
    private SparseArray<Object> mKeyedTags;

    protected boolean mbLink2Parent;
    /**
     * Ensures onPressCancel reaches the listener once per press. onPress clears it,
     * triggerPressCancel sets it, and prepareReceiveAnotherPressCancelEvent can flip it.
     */
    private boolean mbPressCancelTriggered = false;

    SViewDecor mBackgroundDecor = null;
    SViewDecor mForegroundDecor = null;

    /**
     * Holds the cached combined matrix plus a snapshot of the inputs it was built from;
     * getAllMatrix compares against that snapshot to decide whether to rebuild.
     */
    private MatrixData mMatrixData = new MatrixData();
    protected GnBasicInfo mInfo;
    /**
     * Set by reset(); the shown code only writes it.
     */
    protected boolean mbDeadObject = false;
    // Only for pressed state
    private int mPressX = 0;
    /**
     * The press point is recorded only when the listener's onPress returns true, and it is what
     * the long-press runnable reports.
     */
    private int mPressY = 0;
    /**
     * Posted with the system long-press timeout by onPress; onScrollEnd, onPressCancel and reset
     * remove it, so a gesture that ends in time never reaches onLongPress.
     */
    private Runnable mLongPressRunable = new Runnable() {
        @Override
        public void run() {
            onLongPress(mPressX, mPressY);
        }
    };
    /**
     * Per-view move test; it starts as the shared default.
     */
    private MoveDeterminator mMoveDeterminator = mDefaultMoveDeterminator;

    /**
     * A null value means the view is disabled. isEnabled() is defined only by this field, and
     * every on* forwarder checks it before calling.
     */
    protected TriggerListener mTriggerListener;

    /**
     * Bottom-of-stack delegate. It shifts the canvas by DX,DY around onDraw inside its own save
     * and restore, and contributes no extra matrix to children.
     */
    DrawDelegate mCurDrawDelegate = new DrawDelegate() {

        @Override
        public void draw(Canvas c) {
            c.save(Canvas.MATRIX_SAVE_FLAG);
            c.translate(mPos[DX], mPos[DY]);

            onDraw(c);
            c.restore();
        }

        @Override
        public Matrix getDrawMatrix() {
            return null;
        }
    };
    /**
     * Stays null while only the default delegate is in use. Once created it holds the default
     * delegate at index 0 and the current delegate on top.
     */
    ArrayList<DrawDelegate> mDrawDelegateStack = null;
    /**
     * True while mCBUpdate is queued; it keeps notifyUpdate from posting a second copy.
     */
    boolean mbCallbackPending = false;
    /**
     * Clears the pending flag before calling back, so an invalidate made inside onUpdate can queue
     * a fresh update.
     */
    private Runnable mCBUpdate = new Runnable() {
        public void run() {
            mbCallbackPending = false;
            if (mUpdateCallback != null) {
                mUpdateCallback.onUpdate(SView.this);
            }
        };
    };
    private UpdateCallback mUpdateCallback;
    /**
     * Screen-space rect from the last calcInvalidateArea that was not skipped; it is unioned with
     * the new rect so the area the view left is repainted too.
     */
    private RectF mLastDirty = new RectF();
    public int debugId = 0;

    /**
     * setLayerType() replaces it with null for LAYER_TYPE_NONE and with a fresh Rect otherwise.
     */
    protected Rect mLocalDirtyRect = new Rect();
    public Paint mLayerPaint;
    /**
     * One of the LAYER_TYPE constants; it starts at LAYER_TYPE_NONE and setLayerType() validates
     * the range.
     */
    protected int mLayerType;
    public static final int LAYER_TYPE_NONE = 0;
    public static final int LAYER_TYPE_SOFTWARE = 1;
    public static final int LAYER_TYPE_HARDWARE = 2;

    public SView() {
    }

    /**
     * Copies info, background, press position, alignment, listener, position
     * and matrix from another SView.
     */
    public SView(SView sView) {
        // setInfo also registers this view with the info object and runs the onInfoChange hook, so
        // a subclass override runs before its own constructor body.
        setInfo(sView.mInfo);
        mBackgroundDrawable = sView.mBackgroundDrawable;
        mPressX = sView.mPressX;
        mPressY = sView.mPressY;
        mAlignFlags = sView.mAlignFlags;
        mTriggerListener = sView.mTriggerListener;
        mbPressCancelTriggered = sView.mbPressCancelTriggered;
        // Copies all twelve slots, including the draw and vision rects.
        System.arraycopy(sView.mPos, 0, mPos, 0, mPos.length);
        // Only the cached combined matrix is copied, not the pre or post matrices or any
        // TransformationInfo. getAllMatrix rebuilds it from this view's own inputs as soon as the
        // snapshot differs, for example when the copied X or Y is non-zero.
        mMatrixData.mMatrix.set(sView.getAllMatrix());
    }

    /**
     * Sizes the decor to the full W,H right away. layout() later sizes decors to DW,DH, which are
     * equal to W,H unless a subclass changes the draw area.
     */
    public void setBackgroundDecor(SViewDecor d) {
        mBackgroundDecor = d;
        if (d != null) {
            d.setSize(mPos[W], mPos[H]);
        }
        invalidate();
    }

    /**
     * Lazily creates one wrapper per view and binds it back to this view; later calls return the
     * same instance.
     */
    public ViewGroup3D get3DViewWrapper() {
        if (m3DViewWrapper != null) {
            return m3DViewWrapper;
        } else {
            m3DViewWrapper = new ViewGroup3D();
            m3DViewWrapper.SetSView(this);
            return m3DViewWrapper;
        }
    }

    public void debugPos() {
        if (debugId == 1313) {
            Log.d("depos", "debugId=" + debugId + ";pos=" + Arrays.toString(mPos));
        } else {
            Log.d("depos1", "debugId=" + debugId + ";pos=" + Arrays.toString(mPos));
        }
    }

    public void setForegroundDecor(SViewDecor d) {
        mForegroundDecor = d;
        if (d != null) {
            d.setSize(mPos[W], mPos[H]);
        }
        invalidate();
    }

    public int getPressX() {
        return mPressX;
    }

    public int getPressY() {
        return mPressY;
    }

    public void setPressX(int pressX) {
        this.mPressX = pressX;
    }

    public void setPressY(int pressY) {
        this.mPressY = pressY;
    }

    /**
     * The new strategy replaces the current one until restoreMoveDeterminatorToDefault() runs.
     */
    public void setMoveDeterminator(MoveDeterminator newOne) {
        mMoveDeterminator = newOne;
    }

    public void restoreMoveDeterminatorToDefault() {
        mMoveDeterminator = mDefaultMoveDeterminator;
    }

    /**
     * 判断移动了吗
     * @param downX
     * @param downY
     * @return if moved return true, otherwise false.
     */
    public boolean determineMoved(float curX, float curY, float downX, float downY) {
        // Delegates to the current strategy. With the default strategy the result is true once
        // either axis moves more than PRESS_SLOP from the down point.
        return mMoveDeterminator.determineMoved(curX, curY, downX, downY);
    }

    /**
     * First call creates the animator bound to this view; later calls reuse it until reset().
     */
    public GnAnimator getAnimator() {
        if (mAnimator == null) {
            mAnimator = new GnAnimator().animate(this);
        }

        return mAnimator;
    }

    /**
     * Resets the effect (pre) matrix and the post matrix. Each change hook fires only when that
     * matrix was not already identity, which avoids needless invalidates. It then forces visible
     * and alpha 1; setAlpha creates a TransformationInfo if none exists.
     */
    public void clearEffectMatrix() {
        Matrix m = getEffectMatrix();
        if (!m.isIdentity()) {
            m.reset();
            onEffectMatrixChange();
        }

        m = getPostMatrix();
        if (!m.isIdentity()) {
            m.reset();
            onPostMatrixChange();
        }
        setVisible(true);
        setAlpha(1.0f);
    }

    /**
     * Returns the live internal matrix, refreshed first if dirty, or the shared identity when no
     * transform info exists. Callers must not modify either.
     */
    public Matrix getSelfMatrix() {
        if (mAnimTransformation != null) {
            updateSelfMatrix();
            return mAnimTransformation.mMatrix;
        }

        return Matrix.IDENTITY_MATRIX;
    }

    /**
     * Used for the rotation and alpha tests; see NONZERO_EPSILON.
     */
    private static boolean iszero(float value) {
        return value < NONZERO_EPSILON && value > -NONZERO_EPSILON;
    }

    /**
     * Same refresh as getSelfMatrix but returns only the cached identity test, so updateAllMatrix
     * can skip a concat.
     */
    public final boolean hasIdentitySelfMatrix() {
        if (mAnimTransformation != null) {
            updateSelfMatrix();
            return mAnimTransformation.mMatrixIsIdentity;
        }

        return true;
    }

    /**
     * Must run before any write to mAnimTransformation; every transform setter calls it first.
     */
    void ensureTransformationInfo() {
        if (mAnimTransformation == null) {
            mAnimTransformation = new TransformationInfo();
        }
    }

    /**
     * Rebuilds the self matrix only when a setter has marked it dirty. Afterwards it records
     * whether the matrix is identity and marks the cached inverse stale.
     */
    private void updateSelfMatrix() {
        final TransformationInfo info = mAnimTransformation;
        if (info != null && info.mMatrixDirty) {
            // update the matrix property values
            if ((mPrivateFlags & PIVOT_EXPLICITLY_SET) == 0) {
                // modify the pivot only if pivot is not explicitly set
                final int[] pos = mPos;
                // The automatic pivot is the box center. For example, a 200x100 view gets a pivot
                // of (100,50), recomputed only when W or H differ from the size last used.
                final int width = pos[W];
                final int height = pos[H];
                // mPrevWidth and mPrevHeight start at -1, so the first update always sets the
                // pivot.
                if (width != info.mPrevWidth || height != info.mPrevHeight) {
                    info.mPrevWidth = width;
                    info.mPrevHeight = height;

                    info.mPivotX = width / 2.0f;
                    info.mPivotY = height / 2.0f;
                }
            }

            info.mMatrix.reset();
            // 2D case: M = T(tx,ty) * R(rotation, pivot) * S(scale, pivot). A point is scaled
            // about the pivot, rotated about it, then translated.
            if (iszero(info.mRotationX) && iszero(info.mRotationY)) {
                info.mMatrix.setTranslate(info.mTranslationX, info.mTranslationY);
                info.mMatrix.preRotate(info.mRotation, info.mPivotX, info.mPivotY);
                info.mMatrix.preScale(info.mScaleX, info.mScaleY, info.mPivotX, info.mPivotY);
            } else {
                // Camera and its output matrix are allocated together and only when first needed,
                // here or in setCameraDistance.
                if (info.mCamera == null) {
                    info.mCamera = new Camera();
                    info.matrix3D = new Matrix();
                }
                // save and restore keep the camera's rotation from accumulating across rebuilds;
                // only the location set by setCameraDistance persists.
                info.mCamera.save();
                // M = T(pivot + t) * Cam * T(-pivot) * S. The translation is applied after the 3D
                // rotation, so it is not scaled or rotated; the Z angle is passed to the camera
                // negated.
                if (info.mMatrixCalcSequence == ANIMATION_TRANSLATE_POST_SCALE) {
                    info.mMatrix.preScale(info.mScaleX, info.mScaleY, info.mPivotX, info.mPivotY);
                    info.mCamera.rotate(info.mRotationX, info.mRotationY, -info.mRotation);
                    info.mCamera.getMatrix(info.matrix3D);
                    info.matrix3D.preTranslate(-info.mPivotX, -info.mPivotY);
                    info.matrix3D.postTranslate(info.mPivotX + info.mTranslationX, info.mPivotY + info.mTranslationY);
                    info.mMatrix.postConcat(info.matrix3D);
                } else if (info.mMatrixCalcSequence == ANIMATION_TRANSLATE_PRE_SCALE) {
                    info.mMatrix.preScale(info.mScaleX, info.mScaleY, info.mPivotX, info.mPivotY);
                    info.mCamera.rotate(info.mRotationX, info.mRotationY, -info.mRotation);
                    info.mCamera.getMatrix(info.matrix3D);
                    info.matrix3D.preTranslate(-info.mPivotX, -info.mPivotY);
                    info.matrix3D.postTranslate(info.mPivotX, info.mPivotY);
                    info.mMatrix.postConcat(info.matrix3D);
                    info.mMatrix.preTranslate(info.mTranslationX, info.mTranslationY);
                }
                // Any sequence value other than the two constants leaves the matrix at identity in
                // this branch, because only the reset has run.
                info.mCamera.restore();
            }
            // Clearing dirty here is what makes repeated getSelfMatrix calls cheap until the next
            // setter.
            info.mMatrixDirty = false;
            info.mMatrixIsIdentity = info.mMatrix.isIdentity();
            info.mInverseMatrixDirty = true;
        }
    }

    /**
     * Builds Post * T(X,Y) * Pre, then appends the self matrix when it is not identity. The order
     * of pre- and post-concats defines which coordinate space each matrix acts in.
     */
    private void updateAllMatrix() {
        Matrix allMatrix = mMatrixData.mMatrix;
        final int[] pos = mPos;
        allMatrix.setTranslate(pos[X], pos[Y]);
        allMatrix.preConcat(mMatrixPre);
        allMatrix.postConcat(mMatrixPost);
        if (!hasIdentitySelfMatrix()) {
            /*
             * The default animator calc process is:
             * preScale,preRotate,postTranslate. That is:
             * new_pt = T * R * S * old_pt
             */
            allMatrix.preConcat(getSelfMatrix());
        }
        // Snapshot taken after the rebuild; it also stores current visibility, which
        // skipInvalidate compares against on the next pass.
        mMatrixData.recordMatrixData(pos, mAnimTransformation, mMatrixPre, mMatrixPost, isVisible());
    }

    /**
     * The rebuild runs only when position, size, animation properties, or the pre or post matrix
     * differ from the snapshot. The returned matrix is the shared cache and callers must not
     * modify it.
     */
    public Matrix getAllMatrix() {
        if (mMatrixData.matrixDataChanged(mPos, mAnimTransformation, mMatrixPre, mMatrixPost)) {
            updateAllMatrix();
        }

        return mMatrixData.mMatrix;
    }

    /**
     * All property setters follow this pattern: they create the info if needed, return early when
     * the value is unchanged, mark the matrix dirty and invalidate content.
     */
    public void setTranslationX(float translationX) {
        ensureTransformationInfo();
        final TransformationInfo info = mAnimTransformation;
        if (info.mTranslationX != translationX) {
            info.mTranslationX = translationX;
            info.mMatrixDirty = true;
            invalidate();
        }
    }

    public float getTranslationY() {
        return mAnimTransformation != null ? mAnimTransformation.mTranslationY : 0f;
    }

    public float getTranslationX() {
        return mAnimTransformation != null ? mAnimTransformation.mTranslationX : 0f;
    }

    public void setTranslationY(float translationY) {
        ensureTransformationInfo();
        final TransformationInfo info = mAnimTransformation;
        if (info.mTranslationY != translationY) {
            info.mTranslationY = translationY;
            info.mMatrixDirty = true;
            invalidate();
        }
    }

    /**
     * Utility method to retrieve the inverse of the current mMatrix property.
     * We cache the matrix to avoid recalculating it when transform properties
     * have not changed.
     * 
     * @return The inverse of the current matrix of this view.
     */
    final Matrix getInverseMatrix() {
        // The inverse is computed lazily from the refreshed self matrix and cached until the next
        // rebuild marks it stale. Without transform info the shared identity is returned.
        TransformationInfo info = mAnimTransformation;
        if (info != null) {
            updateSelfMatrix();
            if (info.mInverseMatrixDirty) {
                if (info.mInverseMatrix == null) {
                    info.mInverseMatrix = new Matrix();
                }
                info.mMatrix.invert(info.mInverseMatrix);
                info.mInverseMatrixDirty = false;
            }
            return info.mInverseMatrix;
        }
        return Matrix.IDENTITY_MATRIX;
    }

    /**
     * Unlike the other setters, this one always marks the matrix dirty and invalidates, even when
     * the distance is unchanged.
     */
    public void setCameraDistance(float distance) {
        ensureTransformationInfo();

        final float dpi = G.mDensity;
        TransformationInfo info = mAnimTransformation;
        if (info.mCamera == null) {
            info.mCamera = new Camera();
            info.matrix3D = new Matrix();
        }
        // Camera Z is -|distance| / density. For example, distance 1280 at density 2.0 puts the
        // camera at z = -640, and the sign of the argument does not matter.
        info.mCamera.setLocation(0.0f, 0.0f, -Math.abs(distance) / dpi);

        info.mMatrixDirty = true;
        invalidate();
    }

    public float getRotation() {
        return mAnimTransformation != null ? mAnimTransformation.mRotation : 0f;
    }

    public void setRotation(float rotation) {
        ensureTransformationInfo();
        final TransformationInfo info = mAnimTransformation;
        if (info.mRotation != rotation) {
            info.mRotation = rotation;
            info.mMatrixDirty = true;
            invalidate();
        }
    }

    public float getRotationY() {
        return mAnimTransformation != null ? mAnimTransformation.mRotationY : 0f;
    }

    public void setRotationY(float rotationY) {
        ensureTransformationInfo();
        final TransformationInfo info = mAnimTransformation;
        if (info.mRotationY != rotationY) {
            info.mRotationY = rotationY;
            info.mMatrixDirty = true;
            invalidate();
        }
    }

    public float getRotationX() {
        return mAnimTransformation != null ? mAnimTransformation.mRotationX : 0f;
    }

    public void setRotationX(float rotationX) {
        ensureTransformationInfo();
        final TransformationInfo info = mAnimTransformation;
        if (info.mRotationX != rotationX) {
            info.mRotationX = rotationX;
            info.mMatrixDirty = true;
            invalidate();
        }
    }

    public float getScaleX() {
        return mAnimTransformation != null ? mAnimTransformation.mScaleX : 1f;
    }

    public void setScaleX(float scaleX) {
        ensureTransformationInfo();
        final TransformationInfo info = mAnimTransformation;
        if (info.mScaleX != scaleX) {
            info.mScaleX = scaleX;
            info.mMatrixDirty = true;
            invalidate();
        }
    }

    public float getScaleY() {
        return mAnimTransformation != null ? mAnimTransformation.mScaleY : 1f;
    }

    public void setScaleY(float scaleY) {
        ensureTransformationInfo();
        final TransformationInfo info = mAnimTransformation;
        if (info.mScaleY != scaleY) {
            info.mScaleY = scaleY;
            info.mMatrixDirty = true;
            invalidate();
        }
    }

    public float getPivotX() {
        return mAnimTransformation != null ? mAnimTransformation.mPivotX : 0f;
    }

    /**
     * Setting either pivot sets PIVOT_EXPLICITLY_SET, which nothing shown clears. From then on
     * updateSelfMatrix no longer re-centers the pivot when the size changes.
     */
    public void setPivotX(float pivotX) {
        ensureTransformationInfo();
        // The flag is set even when the value is unchanged, so calling this with the current
        // center still turns automatic centering off.
        mPrivateFlags |= PIVOT_EXPLICITLY_SET;
        final TransformationInfo info = mAnimTransformation;
        if (info.mPivotX != pivotX) {
            info.mPivotX = pivotX;
            info.mMatrixDirty = true;
            invalidate();
        }
    }

    public float getPivotY() {
        return mAnimTransformation != null ? mAnimTransformation.mPivotY : 0f;
    }

    public void setPivotY(float pivotY) {
        ensureTransformationInfo();
        mPrivateFlags |= PIVOT_EXPLICITLY_SET;
        final TransformationInfo info = mAnimTransformation;
        if (info.mPivotY != pivotY) {
            info.mPivotY = pivotY;
            info.mMatrixDirty = true;
            invalidate();
        }
    }

    public float getAlpha() {
        return mAnimTransformation != null ? mAnimTransformation.mAlpha : 1f;
    }

    /**
     * No equality check: every call invalidates the contour. Alpha is not part of the self matrix,
     * but it is part of the snapshot, so a change makes matrixChanged() report true.
     */
    public void setAlpha(float alpha) {
        ensureTransformationInfo();
        mAnimTransformation.mAlpha = alpha;
        invalidate(SView.INVALIDATE_CONTOUR);
    }

    /**
     * Exposes the top delegate's extra matrix; calcScreenArea of child views folds it in for each
     * owner that returns one.
     */
    public Matrix getDrawDelegateMatrix() {
        return mCurDrawDelegate.getDrawMatrix();
    }

    /**
     * The new delegate becomes current at once, and draw() and onDrawDisplayList() use it from the
     * next frame.
     */
    public void pushDrawDelegate(DrawDelegate delegate) {

        if (mDrawDelegateStack == null) {
            mDrawDelegateStack = new ArrayList<DrawDelegate>();
            // Save the default draw delegate on bottom of stack.
            mDrawDelegateStack.add(mCurDrawDelegate);
        }
        mDrawDelegateStack.add(delegate);

        mCurDrawDelegate = delegate;
    }

    /**
     * Precondition: the stack exists, which means at least one push is outstanding;
     * popDrawDelegateIfPossible() guards that case.
     */
    public DrawDelegate popDrawDelegate() {
        final int size = mDrawDelegateStack.size();
        final int indexLast = size - 1;
        final DrawDelegate last = mDrawDelegateStack.get(indexLast);
        // The popped delegate must be the current one; Debug.asserts checks that the stack and
        // mCurDrawDelegate agree.
        Debug.asserts(last == mCurDrawDelegate);
        mDrawDelegateStack.remove(last);
        // The entry below becomes current. For example, with default, A, B on the stack, popping B
        // makes A current, and popping A makes the default current.
        mCurDrawDelegate = mDrawDelegateStack.get(indexLast - 1);
        // indexLast == 1 means only the default delegate remains; dropping the list lets the next
        // push re-seed it.
        if (indexLast == 1) {
            // Clear the stack when pop up the last user delegate.
            mDrawDelegateStack = null;
        }

        return last;
    }

    /**
     * Returns null when nothing has been pushed instead of failing on the null stack.
     */
    public DrawDelegate popDrawDelegateIfPossible() {
        return mDrawDelegateStack == null ? null : popDrawDelegate();
    }

    public DrawDelegate getCurDrawDelegate() {
        return mCurDrawDelegate;
    }

    /**
     * Passing true clears the once-only flag so the next press cancel is delivered; false marks it
     * as already delivered, which suppresses cancels until the next onPress.
     */
    public void prepareReceiveAnotherPressCancelEvent(boolean bReceive) {
        mbPressCancelTriggered = bReceive == false;
    }

    /**
     * Invalidates only on a real change, and uses the contour flag because visibility affects the
     * covered area rather than the content.
     */
    public void setVisible(boolean bVisible) {
        if (isVisible() != bVisible) {
            if (bVisible) {
                mPrivateFlags |= VISIBLE;
            } else {
                mPrivateFlags &= ~VISIBLE;
            }
            invalidate(INVALIDATE_CONTOUR);
        }
    }

    public boolean isVisible() {
        return isFlagsClear(VISIBLE) == false;
    }

    /**
     * Enabled means a listener is attached; the ENABLE flag bit plays no part.
     */
    public boolean isEnabled() {
        return mTriggerListener != null;
    }

    /**
     * Debug.asserts enforces a non-null listener; use disable() to detach.
     */
    public void enable(TriggerListener listener) {
        Debug.asserts(listener != null);
        mTriggerListener = listener;
    }

    public void disable() {
        mTriggerListener = null;
    }

    /**
     * Wraps the current listener (possibly null) in a POST-mode linker. The original gets each
     * event first, then triggerListener gets it with who as the source view and shifted
     * coordinates. Repeated calls nest linkers.
     */
    public void postTriggerListener(TriggerListener triggerListener, SView who, float xOffset, float yOffset) {
        mTriggerListener = new TriggerListenerLinker(mTriggerListener, triggerListener, who, xOffset, yOffset,
                TriggerListenerLinker.LINK_MODE_POST);
    }

    /**
     * Peels nested linkers by following getOrigTrigger until a plain listener or null is reached.
     */
    public static TriggerListener revertToOrigTriggerListener(TriggerListener listener) {
        TriggerListener trigger = listener;
        while (trigger != null && trigger instanceof TriggerListenerLinker) {
            trigger = ((TriggerListenerLinker) trigger).getOrigTrigger();
        }

        return trigger;
    }

    public void revertToOrigTriggerListener() {
        mTriggerListener = revertToOrigTriggerListener(mTriggerListener);
    }

    /**
     * Skips invisible and near-zero-alpha views. Otherwise it concats the combined matrix, culls
     * against the local box and draws in order: background, background decor, current delegate,
     * foreground decor. The decors draw in local box coordinates, while the default delegate
     * shifts by DX,DY.
     */
    @Override
    public void draw(Canvas c) {
        if (!isFlagsClear(VISIBLE)) {
            final float alpha = getAlpha();
            if (!iszero(alpha)) {
                c.save(Canvas.MATRIX_SAVE_FLAG);
                // Do matrix concat firstly.
                c.concat(getAllMatrix());

                final int[] pos = mPos;
                final int w = pos[W];
                final int h = pos[H];
                // Culls the local box (0,0,W,H) after the matrix concat, so the test happens in
                // transformed space against the current clip.
                if (c.quickReject(0, 0, w, h, Canvas.EdgeType.BW) == false) {
                    if (alpha < 1.0f) {
                        // Alpha becomes 0..255 by truncation; for example, 0.5 gives 127. The
                        // offscreen layer covers only the local box.
                        c.saveLayerAlpha(0, 0, w, h, (int) (255.0f * alpha), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
                    }
                    // TODO:假定已经裁剪
                    if (mBackgroundDrawable != null) {
                        mBackgroundDrawable.setBounds(0, 0, w, h);
                        mBackgroundDrawable.draw(c);
                    }

                    if (mBackgroundDecor != null) {
                        mBackgroundDecor.draw(c);
                    }
                    // The delegate is drawn between the two decors, so foreground decors paint
                    // over the view's content.
                    mCurDrawDelegate.draw(c);
                    if (mForegroundDecor != null) {
                        mForegroundDecor.draw(c);
                    }

                    // Pops the alpha layer before the outer restore; the two saves must be undone
                    // in reverse order.
                    if (alpha < 1f) {
                        c.restore();
                    }
                } else if (hasFlags(FORCE_DRAW) && this instanceof Layer) {
                    // 超出Layer区域的子控件也应该能够绘制
                    // TODO:假定已经裁剪
                    c.translate(pos[DX], pos[DY]);

                    // Forced path for layers lying outside the clip: only the delegate is drawn,
                    // with no background, decors or alpha layer.
                    mCurDrawDelegate.draw(c);
                }

                // Balances the matrix save taken before the concat, on both the culled and the
                // drawn paths.
                c.restore();

                // FORCE_DRAW is cleared here, so a child that needs its layer drawn past the clip
                // must mark the chain again before each frame.
                removeFlags(FORCE_DRAW);
            }
        }
    }

    /**
     * Display-list variant. It applies no combined matrix, no quick reject and no alpha layer, and
     * paints the background and background decor in local coordinates before shifting by DX,DY for
     * the content.
     */
    public void drawDisplayList(HardwareCanvas c) {
        int saved = 0;
        if (!isFlagsClear(VISIBLE)) {
            final float alpha = getAlpha();
            if (iszero(alpha)) {
                return;
            }
            saved = c.save();
            final int[] pos = mPos;
            final int w = pos[W];
            final int h = pos[H];

            // TODO:bg需要裁剪
            if (mBackgroundDrawable != null) {
                mBackgroundDrawable.setBounds(0, 0, w, h);
                mBackgroundDrawable.draw(c);
            }

            if (mBackgroundDecor != null) {
                mBackgroundDecor.draw(c);
            }

            // Only onDrawDisplayList runs inside this shift; a subclass overriding it draws
            // relative to the draw-area origin.
            c.translate(pos[DX], pos[DY]);
            onDrawDisplayList(c);

            if (mForegroundDecor != null) {
                // Undoes the draw-area shift so the foreground decor lines up with the background
                // decor at the box origin.
                c.translate(-pos[DX], -pos[DY]);
                mForegroundDecor.draw(c);
            }
        }
        // Restores to the count saved at the start, which also discards the DX,DY translates
        // above.
        c.restoreToCount(saved);
    }

    /**
     * Box in parent coordinates, returned in the shared sTmpRect; for example, X=10, Y=20, W=30,
     * H=40 gives (10,20,40,60).
     */
    public Rect getArea() {
        final int c[] = mPos;
        final int x1 = c[X];
        final int y1 = c[Y];
        final int x2 = x1 + c[W];
        final int y2 = y1 + c[H];
        sTmpRect.set(x1, y1, x2, y2);

        return sTmpRect;
    }

    public RectF getAreaF() {
        final int c[] = mPos;
        final float x1 = c[X];
        final float y1 = c[Y];
        final float x2 = x1 + c[W];
        final float y2 = y1 + c[H];
        sTmpRectF.set(x1, y1, x2, y2);

        return sTmpRectF;
    }

    /**
     * Draw area in local coordinates, returned in the same shared sTmpRect that getArea() uses.
     */
    public Rect getDrawArea() {
        final int c[] = mPos;
        final int x1 = c[DX];
        final int y1 = c[DY];
        final int x2 = x1 + c[DW];
        final int y2 = y1 + c[DH];
        sTmpRect.set(x1, y1, x2, y2);

        return sTmpRect;
    }

    public RectF getDrawAreaF() {
        final int c[] = mPos;
        final float x1 = c[DX];
        final float y1 = c[DY];
        final float x2 = x1 + c[DW];
        final float y2 = y1 + c[DH];
        sTmpRectF.set(x1, y1, x2, y2);

        return sTmpRectF;
    }

    public int getX() {
        return mPos[X];
    }

    /**
     * Virtual x
     * @return
     */
    public int getVX() {
        // Position plus the animation translation, truncated toward zero: X=10 with tx=5.7 gives
        // 15, and tx=-5.7 gives 5.
        int x = mPos[X];
        return (int) (mAnimTransformation != null ? mAnimTransformation.mTranslationX : 0f) + x;
    }

    public int getY() {
        return mPos[Y];
    }

    public int getVY() {
        int y = mPos[Y];
        return (int) (mAnimTransformation != null ? mAnimTransformation.mTranslationY : 0f) + y;
    }

    public int getW() {
        return mPos[W];
    }

    public int getH() {
        return mPos[H];
    }

    public int getDrawX() {
        return mPos[DX];
    }

    public int getDrawY() {
        return mPos[DY];
    }

    public int getDrawW() {
        return mPos[DW];
    }

    public int getDrawH() {
        return mPos[DH];
    }

    /**
     * Integer halving rounds down the width: X=10, W=25 gives 22.
     */
    public int getCenterX() {
        final int[] pos = mPos;
        return pos[X] + pos[W] / 2;
    }

    public int getCenterY() {
        final int[] pos = mPos;
        return pos[Y] + pos[H] / 2;
    }

    public int getRightX() {
        final int[] pos = mPos;
        return pos[X] + pos[W];
    }

    public int getBottomY() {
        final int[] pos = mPos;
        return pos[Y] + pos[H];
    }

    /**
     * On a real size change it reruns layout() first, so the draw area and decors are resized
     * before the repaint is requested for both content and contour.
     */
    @Override
    public void setSize(int w, int h) {
        final int[] c = mPos;
        final int oldW = c[W];
        final int oldH = c[H];
        if (w != oldW || h != oldH) {
            c[W] = w;
            c[H] = h;
            layout();
            invalidate(INVALIDATE_CONTOUR | INVALIDATE_CONTENT);
        }
    }

    /**
     * Skips everything when unchanged. Otherwise it stores the position, then calls the
     * onPositionChanged hook before invalidating, so the hook sees the new values.
     */
    public void setPos(int x, int y) {
        final int[] c = mPos;
        final int oldX = c[X];
        final int oldY = c[Y];
        if (oldX != x || oldY != y) {
            c[X] = x;
            c[Y] = y;

            onPositionChanged(x, y);
            invalidate();
        }
    }

    /**
     * Takes two corners and stores origin plus size; the widths are negative if x2 < x or y2 < y.
     */
    public void setVisionRect(int x, int y, int x2, int y2) {
        mPos[VX] = x;
        mPos[VY] = y;
        mPos[VW] = x2 - x;
        mPos[VH] = y2 - y;
    }

    public void onPositionChanged(int x, int y) {
    }

    /**
     * Skips only when the view is hidden both now and at the last snapshot, or transparent both
     * now and then. A view that has just been hidden still reports its old area once so it is
     * erased.
     */
    public boolean skipInvalidate() {
        return (isVisible() == false && mMatrixData.mbVisible == false) || (getAlpha() == 0f
                && mMatrixData.mAnimTi.mAlpha == 0f);
    }

    public void invalidate() {
        invalidate(INVALIDATE_CONTENT);
    }

    public void invalidateContour() {
        invalidate(INVALIDATE_CONTOUR);
    }

    public void invalidate(int conFlag) {
        invalidate(conFlag, null);
    }

    public void invalidate(RectF r) {
        invalidate(INVALIDATE_CONTENT, r);
    }

    public void debugDimension(StringBuilder sb) {
        String dimen = getClass().getName() + "|w=" + getW() + ";h=" + getH() + ";x=" + getX() + ";y=" + getY();
        if (sb == null) {
            sb = new StringBuilder();
        } else {
            sb.append(dimen);
        }
    }

    /**
     * Posts at most one update runnable at a time, and only when a callback is registered.
     */
    private void notifyUpdate() {
        if (mUpdateCallback != null && mbCallbackPending == false) {
            mbCallbackPending = true;
            post(mCBUpdate);
        }
    }

    /**
     * Flags are ORed in and stay set until setContentChange or setContourChange clears them. This
     * path is used by every setter, so changing properties in a loop posts one update callback but
     * one invalidate request per call.
     */
    public void invalidate(int conFlag, RectF r) {
        mPrivateFlags |= conFlag;
        notifyUpdate();
        EventHandler eh = G.mEventHandler;
        eh.postInvalidate(this, r);
    }

    /**
     * Maps a rect from this view's local coordinates to screen coordinates. It starts from the
     * combined matrix, then for each owner outward appends the owner's delegate matrix, if any,
     * and the owner's combined matrix. The result is written back into the same rect.
     */
    protected void calcScreenArea(RectF dirtyInOut) {
        Matrix selfMatrix = getAllMatrix();
        Matrix totalMatrix = sTmpTransformMatrix;
        totalMatrix.set(selfMatrix); // Copy self matrix firstly.
        // Uses postConcat, so each outer owner's transform is applied after the inner ones,
        // matching how draw() nests canvases.
        for (Layer owner = mOwner; owner != null; owner = owner.getOwner()) {
            Matrix delegateMatrix = owner.getDrawDelegateMatrix();
            if (delegateMatrix != null) {
                totalMatrix.postConcat(delegateMatrix);
            }
            Matrix tMatrix = owner.getAllMatrix();
            totalMatrix.postConcat(tMatrix);
        }
        // mapRect returns the bounding box of the transformed corners, so a rotated view yields an
        // enlarged axis-aligned rect.
        totalMatrix.mapRect(dirtyInOut);
    }

    /**
     * Returns in inOutDirty the union of the new and the previous screen rects. For example,
     * moving from (0,0,10,10) to (20,0,30,10) invalidates (0,0,30,10).
     */
    public void calcInvalidateArea(RectF inOutDirty) {
        if (!skipInvalidate()) {
            calcScreenArea(inOutDirty);

            final RectF rOld = sTmpInvalidateRect1;
            rOld.set(mLastDirty);
            // The new rect is remembered before the union, so the next call unions with only this
            // frame's area.
            mLastDirty.set(inOutDirty);
            inOutDirty.union(rOld);
        } else {
            // When the view is skipped the result is empty and mLastDirty keeps its last value.
            inOutDirty.setEmpty();
        }
    }

    /**
     * Calculate draw dimension here. If anybody override this method, call
     * super's method firstly.
     */
    public void layout() {
        // The draw area is reset to cover the whole box; the decors are then sized to it, so
        // overrides that shrink the draw area must run after this.
        final int[] c = mPos;
        c[DX] = 0;
        c[DY] = 0;
        c[DW] = c[W];
        c[DH] = c[H];

        if (mForegroundDecor != null) {
            mForegroundDecor.setSize(c[DW], c[DH]);
        }
        if (mBackgroundDecor != null) {
            mBackgroundDecor.setSize(c[DW], c[DH]);
        }
    }

    public String getTag() {
        return TAG;
    }

    @Override
    public String toString() {
        return getTag() + ": pos[]=" + Arrays.toString(mPos) + ";isVisible=" + isVisible() + ";alpha=" + getAlpha()
                + ";listener=" + mTriggerListener + ";hashCode=" + hashCode();
    }

    /**
     * Tests a parent-coordinate point against the box shifted only by the animation translation,
     * ignoring scale, rotation and the pre and post matrices. With X=100, W=50 and tx=10, x=155
     * hits and x=160 misses.
     */
    public boolean isHit(int x, int y) {
        final int[] pos = mPos;
        final int relx = (int) ((x - (pos[X] + getTranslationX())));
        final int rely = (int) ((y - (pos[Y] + getTranslationY())));
        return relx >= 0 && relx < pos[W] && rely >= 0 && rely < pos[H];
    }

    public void TODO() {
        throw new RuntimeException("TODO...");
    }

    /**
     * Sets the background drawable for this SView.
     * 
     * 
     * @param drawable The background drawable to set, or null to remove the
     *            background
     */
    public void setBackground(Drawable drawable) {
        // A non-null drawable is wrapped, so getBackground() returns the wrapper rather than the
        // object passed in.
        if (drawable != null) {
            mBackgroundDrawable = new AsyncStateChangeDrawable(drawable);
        } else {
            mBackgroundDrawable = drawable;
        }

        invalidate();
    }

    /**
     * Gets the background drawable
     * 
     * @return The drawable used as the background for this SView, if any.
     * 
     * @see #setBackground(Drawable)
     */
    public Drawable getBackground() {
        return mBackgroundDrawable;
    }

    public void onCancelPressState() {
    }

    /**
     * statePress must be STATE_PRESS or STATE_NORMAL; other values index past STATE_SETS.
     */
    public void stateChange(int statePress) {
        if (mBackgroundDrawable != null) {
            // 选中时
            mBackgroundDrawable.setState(STATE_SETS[statePress]);
            invalidate();
        }
    }

    /**
     * These forwarders ignore the listener's boolean result and do nothing while the view is
     * disabled.
     */
    public void onClick(int x, int y) {
        if (mTriggerListener != null) {
            mTriggerListener.onClick(this, x, y);
        }
    }

    public void onLongClick(int x, int y) {
        if (mTriggerListener != null) {
            mTriggerListener.onLongClick(this, x, y);
        }
    }

    public void onScrollStart(float x, float y) {
        if (mTriggerListener != null) {
            mTriggerListener.onScrollStart(this, x, y);
        }
    }

    public void onScroll(float xdis, float ydis, float x, float y) {
        if (mTriggerListener != null) {
            mTriggerListener.onScroll(this, xdis, ydis, x, y);
        }
    }

    public void onFiling(int sx, int sy, int vx, int vy) {
        if (mTriggerListener != null) {
            mTriggerListener.onFiling(this, sx, sy, vx, vy);
        }
    }

    /**
     * Ending a scroll also cancels a pending long press, but only when a listener is attached.
     */
    public void onScrollEnd(int sx, int sy, int vx, int vy) {
        if (mTriggerListener != null) {
            EventHandler evh = EventHandler.getInstance();
            evh.removeCallbacks(mLongPressRunable);
            mTriggerListener.onScrollEnd(this, sx, sy, vx, vy);
        }
    }

    /**
     * Delivers the cancel at most once per press, then removes any pending long press.
     */
    public void onPressCancel(int x, int y, int reason) {
        if (mTriggerListener != null) {
            triggerPressCancel(x, y, reason);

            final EventHandler evh = EventHandler.getInstance();
            evh.removeCallbacks(mLongPressRunable);
        }
    }

    /**
     * The once-only cancel flag is reset before the listener runs, so each new press can produce
     * one cancel.
     */
    public void onPress(int x, int y) {
        // Reset press cancel state firstly.
        mbPressCancelTriggered = false;
        if (mTriggerListener != null) {
            // Re-checks the listener because onPress may disable the view. The press point is
            // stored only when the press is accepted.
            if (true == mTriggerListener.onPress(this, x, y) && mTriggerListener != null) {
                mPressX = x;
                mPressY = y;
                EventHandler evh = EventHandler.getInstance();
                // Long press fires after the system long-press timeout unless a scroll end, cancel
                // or reset removes it first.
                evh.postDelayed(mLongPressRunable, ViewConfiguration.getLongPressTimeout());
            }
        }
    }

    /**
     * Callers must ensure mTriggerListener is non-null; every shown caller checks it first.
     */
    void triggerPressCancel(int x, int y, int reason) {
        if (mbPressCancelTriggered == false) {
            mTriggerListener.onPressCancel(this, x, y, reason);
            // 第一次onPressCancel，后续的再响应的都是不合法的。
            mbPressCancelTriggered = true;
        }
    }

    /**
     * Reached from mLongPressRunable. It first sends a press cancel, subject to the once-only
     * rule, then the long press, so the listener sees the cancel before onLongPress.
     */
    public void onLongPress(int x, int y) {
        if (mTriggerListener != null) {
            // The reason code passed here is 6, which none of the PRESS_CANCEL constants defines.
            triggerPressCancel(x, y, 6);
            mTriggerListener.onLongPress(this, x, y);
        }
    }

    public void setUpdateCallback(UpdateCallback cb) {
        mUpdateCallback = cb;
    }

    /**
     * A non-null info gets this view added to it; onInfoChange runs in every case, including when
     * null is passed.
     */
    public void setInfo(GnBasicInfo infoObj) {
        mInfo = infoObj;
        if (infoObj != null) {
            infoObj.addSView(this);
        }

        onInfoChange();
    }

    public void attachInfo(Object info) {
        mAttachInfo = info;
    }

    public Object getTag(int key) {
        return mKeyedTags != null ? mKeyedTags.get(key) : null;
    }

    public void setTag(int key, Object tag) {
        // Keep the key to app's reserve only.
        final int appStartId = 0x02000000;
        // Compares the top byte of the key without sign. For example, 0x7f010001 passes and
        // 0x01000005 throws; keys with the sign bit set pass because >>> treats them as large.
        if (key >>> 24 < (appStartId >>> 24)) {
            throw new IllegalArgumentException("The key must be an application-specific " + "resource id.");
        }

        setKeyedTag(key, tag);
    }

    /**
     * Creates the sparse array on first use; put replaces any earlier value for the same key.
     */
    private void setKeyedTag(int key, Object tag) {
        if (mKeyedTags == null) {
            mKeyedTags = new SparseArray<Object>();
        }

        mKeyedTags.put(key, tag);
    }

    public void setDebugId(int id) {
        debugId = id;
    }

    public void onInfoChange() {
    }

    public Object getInfo() {
        return mInfo;
    }

    /**
     * A cell is returned only when the info is a GnBasicInfo; otherwise the result is null.
     */
    public Cell getCell() {
        Object infoObj = getInfo();
        Cell cell = null;
        if (infoObj != null && infoObj instanceof GnBasicInfo) {
            GnBasicInfo gn = (GnBasicInfo) infoObj;
            cell = gn.getCell();
        }

        return cell;
    }

    /**
     * Goes through setPos, so a zero move is a no-op and a real move fires onPositionChanged and
     * invalidate.
     */
    public void move(int dx, int dy) {
        final int[] pos = mPos;
        setPos(pos[X] + dx, pos[SView.Y] + dy);
    }

    public Bitmap getSnapShot(int width, int height, Bitmap.Config config) {
        return getSnapShot(width, height, config, 0);
    }

    /**
     * Renders into a new bitmap of the requested size and config, with the draw area scaled by
     * ScaleToFit.CENTER into the bitmap less the padding on every side. The bitmap is always new
     * and owned by the caller.
     */
    public Bitmap getSnapShot(int width, int height, Bitmap.Config config, int paddingTopLeft) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Debug.asserts(bitmap != null, "width=" + width + ";height=" + height);
        Canvas c = new Canvas(bitmap);

        // Make scale matrix firstly
        Matrix scaleMatrix = new Matrix();
        final int[] pos = mPos;

        // Target is the bitmap inset by the padding on both edges; for example, 60x60 with padding
        // 5 gives a 50x50 target.
        final RectF dst = new RectF(0, 0, width - (paddingTopLeft * 2), height - (paddingTopLeft * 2));
        // Source is the draw area, which must be non-empty; Debug.asserts checks it because an
        // empty source cannot be mapped.
        final RectF src = new RectF(pos[DX], pos[DY], pos[DX] + pos[DW], pos[DY] + pos[DH]);
        Debug.asserts(src.isEmpty() == false);
        // CENTER keeps the aspect ratio and centers the fit. A 100x50 draw area into 50x50 scales
        // by 0.5 and sits 12.5 down.
        scaleMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        // The padding translate comes before the scale concat and the -X,-Y shift after it, so the
        // shift cancels the X,Y that draw() applies through this view's own combined matrix.
        c.translate(paddingTopLeft, paddingTopLeft);
        c.concat(scaleMatrix);
        c.translate(-pos[X], -pos[Y]);
        draw(c);

        return bitmap;
    }

    /**
     * Writes X and Y directly on both views, bypassing setPos, so neither view gets
     * onPositionChanged or an invalidate.
     */
    public void swapPosXY(SView other) {
        final int oPos[] = other.mPos;
        final int pos[] = mPos;
        final int x = oPos[X];
        final int y = oPos[Y];
        oPos[X] = pos[X];
        oPos[Y] = pos[Y];

        pos[X] = x;
        pos[Y] = y;
    }

    // ******************以下方法不要在界面绘制时调用，而仅仅是用在customLayout的时候
    // *************************
    public abstract SView copy();

    // *****************TODO:使用SView的方法，需要先区分开Group是否enabled
    // *************************
    public boolean isEnabledRecvOrigEvent() {
        return false;
    }

    public void setInDragMode(boolean bInDrag) {
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public Layer getOwner() {
        return mOwner;
    }

    /**
     * Marks both the old and the new owner as content-changed so each repaints its child list;
     * assigning the same owner does nothing.
     */
    public void setOwner(Layer parent) {
        if (mOwner != parent) {
            if (mOwner != null) {
                mOwner.setContentChange(true);
            }

            if (parent != null) {
                parent.setContentChange(true);
            }

            mOwner = parent;
        }
    }

    /**
     * Maps the local origin through this view's matrix and then each owner's combined matrix.
     * Unlike calcScreenArea, owners' delegate matrices are not applied.
     */
    public void getLocationInWindow(int[] location) {
        if (location == null || location.length < 2) {
            throw new IllegalArgumentException("location must be an array of " + "two integers");
        }

        float[] position = new float[2];
        position[1] = position[0] = 0.0f;

        Matrix tMatrix = getAllMatrix();
        tMatrix.mapPoints(position);

        Layer parent = mOwner;
        while (parent != null) {
            tMatrix = parent.getAllMatrix();
            tMatrix.mapPoints(position);
            parent = parent.getOwner();
        }

        // Rounds by adding 0.5 and truncating. 10.5 gives 11, but a negative value such as -2.3
        // gives -1 because the cast truncates toward zero.
        location[0] = (int) (position[0] + 0.5f);
        location[1] = (int) (position[1] + 0.5f);
    }

    /**
     * The runnable is silently dropped while G.mEventHandler is null.
     */
    public void post(Runnable r) {
        if (G.mEventHandler != null) {
            G.mEventHandler.post(r);
        }
    }

    /**
     * Marks the view dead and detaches the update callback, the listener, the animator and any
     * pending long press.
     */
    public void reset() {
        mbDeadObject = true;
        mUpdateCallback = null;
        disable();

        if (mAnimator != null) {
            mAnimator.resetLinkedAnimators();
            mAnimator = null;
        }
        if (G.mEventHandler != null) {
            G.mEventHandler.removeCallbacks(mLongPressRunable);
        }
        // Remove draw delegate stack.
        if (mDrawDelegateStack != null) {
            mDrawDelegateStack.clear();
            mDrawDelegateStack = null;
        }
    }

    public void cancelPressForSqueeze() {
    }

    /**
     * The effect matrix is the pre matrix itself, and onEffectMatrixChange forwards to
     * onPreMatrixChange.
     */
    public Matrix getEffectMatrix() {

        return getPreMatrix();
    }

    public Matrix getPreMatrix() {
        return mMatrixPre;
    }

    public Matrix getPostMatrix() {

        return mMatrixPost;
    }

    public void onEffectMatrixChange() {
        onPreMatrixChange();
    }

    public void onPreMatrixChange() {
        invalidate();
    }

    public void onPostMatrixChange() {
        invalidate();
    }

    /**
     * Flag helpers for mPrivateFlags: hasFlags requires every given bit set, and isFlagsClear
     * requires every given bit clear.
     */
    public void addFlags(int flags) {
        mPrivateFlags |= flags;
    }

    public void removeFlags(int flags) {
        mPrivateFlags &= ~flags;
    }

    public boolean hasFlags(int flags) {
        return (mPrivateFlags & flags) == flags;
    }

    public boolean isFlagsClear(int flags) {
        return (mPrivateFlags & flags) == 0;
    }

    /**
     * True when every bit in flags is set in mPrivateFlags.
     */
    public boolean isFlagsBitEqual(int flags) {
        return (mPrivateFlags & flags) == flags && (mPrivateFlags | flags) == mPrivateFlags;
    }

    /**
     * Query the content change status. This judgement of content change has
     * excluded matrix change and size change.
     * @return true if content changed(context exclude matrix and size), or
     *         false if content not changed.
     */
    public boolean isContentChange() {
        // Reports the content flag set by invalidate(); size and matrix changes are tracked
        // separately.
        return hasFlags(INVALIDATE_CONTENT);
    }

    /**
     * Clearing leaves the contour flag and the matrix snapshot untouched.
     */
    public void setContentChange(boolean bChange) {
        if (bChange) {
            addFlags(INVALIDATE_CONTENT);
        } else {
            removeFlags(INVALIDATE_CONTENT);
        }
    }

    public void setContourChange(boolean bChange) {
        if (bChange) {
            addFlags(INVALIDATE_CONTOUR);
        } else {
            removeFlags(INVALIDATE_CONTOUR);
        }
    }

    /**
     * A pending contour flag, or a difference between the current matrix inputs and the last
     * snapshot, counts as a contour change.
     */
    public boolean isContourChange() {
        return hasFlags(INVALIDATE_CONTOUR) || matrixChanged();
    }

    /**
     * Ignores size, unlike the check that getAllMatrix uses, so a pure resize with an explicit
     * pivot does not count here.
     */
    public boolean matrixChanged() {
        return mMatrixData.matrixChanged(mPos, mAnimTransformation, mMatrixPre, mMatrixPost);
    }

    public int getLayerType() {

        return mLayerType;
    }

    /**
     * Paints the view's own content in draw-area coordinates; the default delegate calls it. A
     * plain SView has no content of its own.
     */
    public void onDraw(Canvas c) {
    }

    /**
     * Draws the current delegate; drawDisplayList has already shifted the canvas by DX,DY.
     */
    public void onDrawDisplayList(HardwareCanvas c) {
        DrawDelegate delegate = mCurDrawDelegate;
        delegate.draw(c);
    }

    protected boolean isOpaque() {
        return false;
    }

    /**
     * For view inherit
     */
    public void setLayerType(int layerType, Paint paint) {
        // Rejects values outside 0..2 before touching any state.
        if (layerType < LAYER_TYPE_NONE || layerType > LAYER_TYPE_HARDWARE) {
            throw new IllegalArgumentException("Layer type can only be one of: LAYER_TYPE_NONE, "
                    + "LAYER_TYPE_SOFTWARE or LAYER_TYPE_HARDWARE");
        }

        switch (mLayerType) {
        case LAYER_TYPE_HARDWARE:
            // TODO:

        case LAYER_TYPE_SOFTWARE:
            // TODO:
            break;
        default:

            break;
        }
        mLayerType = layerType;

        // With no layer, the paint and dirty rect are dropped. Otherwise the given paint is kept,
        // or a new default Paint is made when none is given.
        final boolean layerDisabled = mLayerType == LAYER_TYPE_NONE;
        if (layerDisabled) {
            paint = null;
        } else {
            if (paint == null) {
                paint = new Paint();
            }
        }
        mLayerPaint = paint;
        // A new Rect is allocated on every call that enables a layer.
        mLocalDirtyRect = layerDisabled ? null : new Rect();
    }

    /**
     * Marks this view and all its owners for forced drawing.
     * By the way,the child does not dispatchDraw should call this method.
     */
    public void markParentForceDrawRecursively() {
        // Climbs the owner chain setting FORCE_DRAW and stops at the first view already marked, so
        // repeated calls in one frame cost almost nothing.
        if (hasFlags(FORCE_DRAW) == false) {
            addFlags(FORCE_DRAW);
            if (mOwner != null) {
                mOwner.markParentForceDrawRecursively();
            }
        }
    }

    /**
     * 重新布局时，把该view放到最前面。
     */
    public void bringToFront() {
        // Reordering is left to the owner; a view without an owner is unaffected.
        if (mOwner != null) {
            mOwner.bringChildToFront(this);
        }
    }
    /**
     * Needs an existing TransformationInfo, which any transform setter or setAlpha creates. It
     * does not mark the matrix dirty, so the new order takes effect at the next property change.
     */
    public void setAnimatorMatrixCalcSequence(int seq) {
        mAnimTransformation.setMatrixCalcSequence(seq);
    }
    /**
     * 在父容器中左对齐
     */
    public void setAlignLeft() {
        // Left is the horizontal field at zero.
        removeFlags(ALIGN_HORZ_MASK);
    }

    /**
     * 在父容器中右对齐
     */
    public void setAlignRight() {
        // Adds both horizontal bits, 0xC00.
        addFlags(ALIGN_HORZ_RIGHT);
    }

    /**
     * 在父容器中水平居中对齐
     */
    public void setAlignHCenter() {
        // Clearing the field first makes the result exactly 0x400 whatever was set before.
        removeFlags(ALIGN_HORZ_MASK);
        addFlags(ALIGN_HORZ_CENTER);
    }

    /**
     * 在父容器中上对齐
     */
    public void setAlignTop() {
        removeFlags(ALIGN_VERT_MASK);
    }

    /**
     * 在父容器中下对齐
     */
    public void setAlignBottom() {
        // Adds both vertical bits, 0x3000.
        addFlags(ALIGN_VERT_BOTTOM);
    }

    /**
     * 在父容器中垂直居中对齐
     */
    public void setAlignVCenter() {
        removeFlags(ALIGN_VERT_MASK);
        addFlags(ALIGN_VERT_CENTER);
    }

    /**
     * Left and top mean the field is all zeros; right and bottom mean the field is all ones; the
     * centers test only the lower bit of the field.
     */
    public boolean isAlignLeft() {
        return isFlagsClear(ALIGN_HORZ_MASK);
    }

    public boolean isAlignHCenter() {
        return isFlagsBitEqual(ALIGN_HORZ_CENTER);
    }

    public boolean isAlignRight() {
        return hasFlags(ALIGN_HORZ_MASK);
    }

    public boolean isAlignTop() {
        return isFlagsClear(ALIGN_VERT_MASK);
    }

    public boolean isAlignVCenter() {
        return isFlagsBitEqual(ALIGN_VERT_CENTER);
    }

    public boolean isAlignBottom() {
        return hasFlags(ALIGN_VERT_MASK);
    }

    /**
     * Pluggable painter for the view's content. getDrawMatrix returns any extra transform it
     * applies to children, or null for none; calcScreenArea folds that matrix into screen mapping.
     */
    public static interface DrawDelegate {
        public void draw(Canvas c);

        public Matrix getDrawMatrix();
    }

    /**
     * Per-view animation properties and the matrices derived from them. sEmpty supplies the
     * default values when a view without info is compared against a snapshot.
     */
    static class TransformationInfo {
        /**
         * The default TransformationInfo that mean that nobody has set it. If
         * someone ask this for mutate value, it's should be mean to create a
         * new instance and set in this view object.
         */
        public static TransformationInfo sEmpty = new TransformationInfo();

        /**
         * Set by the property setters and setCameraDistance, and cleared only by updateSelfMatrix
         * after a rebuild.
         */
        public boolean mMatrixDirty;

        private final Matrix mMatrix = new Matrix();

        private Matrix mInverseMatrix;

        private boolean mInverseMatrixDirty = true;

        private boolean mMatrixIsIdentity = true;

        private Camera mCamera = null;

        private Matrix matrix3D = null;

        /**
         * -1 is never a real size, so the first matrix update always computes the automatic pivot.
         */
        private int mPrevWidth = -1;

        private int mPrevHeight = -1;

        float mRotationY = 0f;

        float mRotationX = 0f;

        float mRotation = 0f;

        float mTranslationX = 0f;

        float mTranslationY = 0f;

        float mScaleX = 1f;

        float mScaleY = 1f;

        float mPivotX = 0f;

        float mPivotY = 0f;

        float mAlpha = 1f;
        
        // Default is ANIMATION_TRANSLATE_POST_SCALE.
        int mMatrixCalcSequence = ANIMATION_TRANSLATE_POST_SCALE;

        @Override
        public String toString() {
            return "TransformationInfo:" + mMatrixIsIdentity + ", mPrevWidth=" + mPrevWidth + ", mPrevHeight="
                    + mPrevHeight + ", mRotationY=" + mRotationY + ", mRotationX=" + mRotationX + ", mRotation="
                    + mRotation + ", mTranslationX=" + mTranslationX + ", mTranslationY=" + mTranslationY + ", mScaleX="
                    + mScaleX + ", mScaleY=" + mScaleY + ", mPivotX=" + mPivotX + ", mPivotY=" + mPivotY + ", mAlpha="
                    + mAlpha + "]";
        }

        /**
         * Restores every property default and drops the camera and inverse. mMatrixDirty ends
         * false, so the matrix stays as reset until a setter marks it dirty again.
         */
        public void clear() {
            mMatrix.set(null);
            mInverseMatrix = null;
            mInverseMatrixDirty = true;
            mMatrixIsIdentity = true;
            
            mCamera = null;
            matrix3D = null;
            mPrevWidth = -1;
            mPrevHeight = -1;
            
            mRotationY = 0f;
            mRotationX = 0f;
            mRotation = 0f;
            
            mTranslationX = 0f;
            mTranslationY = 0f;
            
            mScaleX = 1f;
            mScaleY = 1f;
            
            mPivotX = 0f;
            mPivotY = 0f;
            
            mAlpha = 1f;
            mMatrixDirty = false;
        }

        public void setMatrixCalcSequence(int seq) {
            mMatrixCalcSequence = seq;
        }
    }
    /**
     * Linker the TriggerListener like filter so that it will process scroll and click event. 
     *
     */
    static class TriggerListenerLinker implements TriggerListener {
        /**
         * PRE sends each event to the added listener before the original; POST sends it to the
         * original first.
         */
        public static final int LINK_MODE_PRE = 0x1;
        public static final int LINK_MODE_POST = 0x2;

        /**
         * mOrig may be null, and every forwarder checks it. mAnother is called unconditionally,
         * with mWho as the source and, for integer-coordinate events, the coordinates shifted by
         * the offsets.
         */
        TriggerListener mOrig;
        TriggerListener mAnother;
        SView mWho;
        float mXOffset;
        float mYOffset;

        int mLinkMode = LINK_MODE_POST;

        /**
         * The offsets are added to x and y before the added listener sees them; scroll callbacks
         * pass their float coordinates through unshifted.
         */
        TriggerListenerLinker(TriggerListener orig, TriggerListener another, SView who, float xOffset, float yOffset,
                int mode) {
            mOrig = orig;
            mAnother = another;
            mWho = who;
            mLinkMode = mode;
            mXOffset = xOffset;
            mYOffset = yOffset;
        }

        public TriggerListener getOrigTrigger() {
            return mOrig;
        }

        @Override
        public String getTag() {
            return "TriggerListenerLinker[" + (mOrig != null ? mOrig.getTag() : null) + ";" + mAnother.getTag() + "]";
        }

        @Override
        public void onScrollStart(SView sView, float x, float y) {
            // Both listeners are always called in the chosen order; neither one's result can stop
            // the other.
            if (mLinkMode == LINK_MODE_PRE) {
                mAnother.onScrollStart(mWho, x, y);
                if (mOrig != null) {
                    mOrig.onScrollStart(sView, x, y);
                }
            } else if (mLinkMode == LINK_MODE_POST) {
                if (mOrig != null) {
                    mOrig.onScrollStart(sView, x, y);
                }
                mAnother.onScrollStart(mWho, x, y);
            }
        }

        @Override
        public boolean onScrollEnd(SView who, float x, float y, int vx, int vy) {
            boolean ret1 = false;
            boolean ret2 = false;
            if (mLinkMode == LINK_MODE_PRE) {
                ret1 = mAnother.onScrollEnd(mWho, x, y, vx, vy);
                if (mOrig != null) {
                    ret2 = mOrig.onScrollEnd(who, x, y, vx, vy);
                }
            } else if (mLinkMode == LINK_MODE_POST) {
                if (mOrig != null) {
                    ret1 = mOrig.onScrollEnd(who, x, y, vx, vy);
                }
                ret2 = mAnother.onScrollEnd(mWho, x, y, vx, vy);
            }

            // Results are combined with OR after both calls, so the pair reports handled if either
            // listener did.
            return ret1 || ret2;
        }

        @Override
        public boolean onScroll(SView sv, float xOffset, float yOffset, float x, float y) {
            boolean ret1 = false;
            boolean ret2 = false;
            if (mLinkMode == LINK_MODE_PRE) {
                ret1 = mAnother.onScroll(mWho, xOffset, yOffset, x, y);
                if (mOrig != null) {
                    ret2 = mOrig.onScroll(sv, xOffset, yOffset, x, y);
                }
            } else if (mLinkMode == LINK_MODE_POST) {
                if (mOrig != null) {
                    ret1 = mOrig.onScroll(sv, xOffset, yOffset, x, y);
                }
                ret2 = mAnother.onScroll(mWho, xOffset, yOffset, x, y);
            }

            return ret1 || ret2;
        }

        @Override
        public void onPressCancel(SView sView, int x, int y, int cr) {
            if (mLinkMode == LINK_MODE_PRE) {
                // Shifted coordinates are truncated toward zero: x=10 with an offset of 5.7
                // reaches the added listener as 15.
                mAnother.onPressCancel(mWho, (int) (x + mXOffset), (int) (y + mYOffset), cr);
                if (mOrig != null) {
                    mOrig.onPressCancel(sView, x, y, cr);
                }
            } else if (mLinkMode == LINK_MODE_POST) {
                if (mOrig != null) {
                    mOrig.onPressCancel(sView, x, y, cr);
                }
                mAnother.onPressCancel(mWho, (int) (x + mXOffset), (int) (y + mYOffset), cr);
            }
        }

        @Override
        public boolean onPress(SView sView, int x, int y) {
            Debug.f("x=" + x + ";y=" + y + ";mXOffset=" + mXOffset + ";mYOffset=" + mYOffset);
            boolean ret1 = false;
            boolean ret2 = false;
            if (mLinkMode == LINK_MODE_PRE) {
                // In PRE mode the added listener's answer goes to ret2, but the OR makes the order
                // of the result variables irrelevant.
                ret2 = mAnother.onPress(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
                if (mOrig != null) {
                    ret1 = mOrig.onPress(sView, x, y);
                }
            } else if (mLinkMode == LINK_MODE_POST) {
                if (mOrig != null) {
                    ret1 = mOrig.onPress(sView, x, y);
                }
                ret2 = mAnother.onPress(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
            }

            return ret1 || ret2;
        }

        @Override
        public boolean onFiling(SView sView, int x, int y, int vx, int vy) {
            boolean ret1 = false;
            boolean ret2 = false;
            if (mLinkMode == LINK_MODE_PRE) {
                ret1 = mAnother.onFiling(mWho, (int) (x + mXOffset), (int) (y + mYOffset), vx, vy);
                if (mOrig != null) {
                    ret2 = mOrig.onFiling(sView, x, y, vx, vy);
                }
            } else if (mLinkMode == LINK_MODE_POST) {
                if (mOrig != null) {
                    ret1 = mOrig.onFiling(sView, x, y, vx, vy);
                }
                ret2 = mAnother.onFiling(mWho, (int) (x + mXOffset), (int) (y + mYOffset), vx, vy);
            }

            return ret1 || ret2;
        }

        @Override
        public void onLongPress(SView sView, int x, int y) {
            if (mLinkMode == LINK_MODE_PRE) {
                mAnother.onLongPress(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
                if (mOrig != null) {
                    mOrig.onLongPress(sView, x, y);
                }
            } else if (mLinkMode == LINK_MODE_POST) {
                if (mOrig != null) {
                    mOrig.onLongPress(sView, x, y);
                }
                mAnother.onLongPress(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
            }
        }

        @Override
        public boolean onLongClick(SView sView, int x, int y) {
            boolean ret1 = false;
            boolean ret2 = false;
            if (mLinkMode == LINK_MODE_PRE) {
                ret1 = mAnother.onLongClick(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
                if (mOrig != null) {
                    ret2 = mOrig.onLongClick(sView, x, y);
                }
            } else if (mLinkMode == LINK_MODE_POST) {
                if (mOrig != null) {
                    ret1 = mOrig.onLongClick(sView, x, y);
                }
                ret2 = mAnother.onLongClick(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
            }

            return ret1 || ret2;
        }

        @Override
        public boolean onClick(SView sv, int x, int y) {
            boolean ret1 = false;
            boolean ret2 = false;
            if (mLinkMode == LINK_MODE_PRE) {
                ret1 = mAnother.onClick(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
                if (mOrig != null) {
                    ret2 = mOrig.onClick(sv, x, y);
                }
            } else if (mLinkMode == LINK_MODE_POST) {
                if (mOrig != null) {
                    ret1 = mOrig.onClick(sv, x, y);
                }
                ret2 = mAnother.onClick(mWho, (int) (x + mXOffset), (int) (y + mYOffset));
            }

            return ret1 || ret2;
        }
    }

    /**
     * Remembers a width and height and reports whether a new pair differs; both start at 0.
     */
    static class DimenData {
        private int mWidth;
        private int mHeight;

        public boolean sizeChanged(int w, int h) {

            return w != mWidth || h != mHeight;
        }

        public void recordDimen(int w, int h) {
            mWidth = w;
            mHeight = h;
        }
    }

    /**
     * Value snapshot of the TransformationInfo properties, excluding the cached matrices and
     * camera, so the MatrixData snapshot can detect changes.
     */
    static class TransformationInfoData {
        /**
         * The default data used when a null object is compared.
         */
        static TransformationInfoData sEmptyData = new TransformationInfoData();

        float mRotationY = 0f;

        float mRotationX = 0f;

        float mRotation = 0f;

        float mTranslationX = 0f;

        float mTranslationY = 0f;

        float mScaleX = 1f;

        float mScaleY = 1f;

        float mPivotX = 0f;

        float mPivotY = 0f;

        float mAlpha = 1f;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(mAlpha);
            result = prime * result + Float.floatToIntBits(mPivotX);
            result = prime * result + Float.floatToIntBits(mPivotY);
            result = prime * result + Float.floatToIntBits(mRotation);
            result = prime * result + Float.floatToIntBits(mRotationX);
            result = prime * result + Float.floatToIntBits(mRotationY);
            result = prime * result + Float.floatToIntBits(mScaleX);
            result = prime * result + Float.floatToIntBits(mScaleY);
            result = prime * result + Float.floatToIntBits(mTranslationX);
            result = prime * result + Float.floatToIntBits(mTranslationY);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // A null argument is compared as the default data. Floats are compared bit for bit, so
            // -0f differs from 0f and NaN equals NaN.
            if (this != obj) {
                if (obj == null) {
                    obj = sEmptyData;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }

                TransformationInfoData other = (TransformationInfoData) obj;
                if (Float.floatToIntBits(mAlpha) != Float.floatToIntBits(other.mAlpha)) {
                    return false;
                }

                if (Float.floatToIntBits(mPivotX) != Float.floatToIntBits(other.mPivotX)) {
                    return false;
                }
                if (Float.floatToIntBits(mPivotY) != Float.floatToIntBits(other.mPivotY)) {
                    return false;
                }
                if (Float.floatToIntBits(mRotation) != Float.floatToIntBits(other.mRotation)) {
                    return false;
                }

                if (Float.floatToIntBits(mRotationX) != Float.floatToIntBits(other.mRotationX)) {
                    return false;
                }
                if (Float.floatToIntBits(mRotationY) != Float.floatToIntBits(other.mRotationY)) {
                    return false;
                }

                if (Float.floatToIntBits(mScaleX) != Float.floatToIntBits(other.mScaleX)) {
                    return false;
                }
                if (Float.floatToIntBits(mScaleY) != Float.floatToIntBits(other.mScaleY)) {
                    return false;
                }
                if (Float.floatToIntBits(mTranslationX) != Float.floatToIntBits(other.mTranslationX)) {
                    return false;
                }
                if (Float.floatToIntBits(mTranslationY) != Float.floatToIntBits(other.mTranslationY)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A null info is compared as TransformationInfo.sEmpty, so a view that never created
         * transform info matches a snapshot holding default values.
         */
        public boolean equalsContent(TransformationInfo other) {
            if (other == null) {
                other = TransformationInfo.sEmpty;
            }

            // Uses the same bitwise float comparison as equals().
            return Float.floatToIntBits(mAlpha) == Float.floatToIntBits(other.mAlpha)
                    && Float.floatToIntBits(mPivotX) == Float.floatToIntBits(other.mPivotX)
                    && Float.floatToIntBits(mPivotY) == Float.floatToIntBits(other.mPivotY)
                    && Float.floatToIntBits(mRotation) == Float.floatToIntBits(other.mRotation)
                    && Float.floatToIntBits(mRotationX) == Float.floatToIntBits(other.mRotationX)
                    && Float.floatToIntBits(mRotationY) == Float.floatToIntBits(other.mRotationY)
                    && Float.floatToIntBits(mScaleX) == Float.floatToIntBits(other.mScaleX)
                    && Float.floatToIntBits(mScaleY) == Float.floatToIntBits(other.mScaleY)
                    && Float.floatToIntBits(mTranslationX) == Float.floatToIntBits(other.mTranslationX)
                    && Float.floatToIntBits(mTranslationY) == Float.floatToIntBits(other.mTranslationY);
        }

        public void copyFrom(TransformationInfoData data) {
            if (data != null) {
                mRotationY = data.mRotationY;
                mRotationX = data.mRotationX;
                mRotation = data.mRotation;
                mTranslationX = data.mTranslationX;
                mTranslationY = data.mTranslationY;
                mScaleX = data.mScaleX;
                mScaleY = data.mScaleY;
                mPivotX = data.mPivotX;
                mPivotY = data.mPivotY;
                mAlpha = data.mAlpha;
            }
        }

        /**
         * A null source leaves the previous values in place.
         */
        public void copyFrom(TransformationInfo data) {
            if (data != null) {
                mRotationY = data.mRotationY;
                mRotationX = data.mRotationX;
                mRotation = data.mRotation;
                mTranslationX = data.mTranslationX;
                mTranslationY = data.mTranslationY;
                mScaleX = data.mScaleX;
                mScaleY = data.mScaleY;
                mPivotX = data.mPivotX;
                mPivotY = data.mPivotY;
                mAlpha = data.mAlpha;
            }
        }
    }

    /**
     * Cache holding the combined matrix plus the position, size, animation properties, pre and
     * post matrices and visibility it was built from. The pre and post matrices are copies, so
     * outside changes to the view's matrices show up as differences.
     */
    static class MatrixData {
        private int mLeft;
        private int mTop;
        private int mWidth;
        private int mHeight;

        public Matrix mMatrix;
        public Matrix mPreMatrix;
        public Matrix mPostMatrix;
        boolean mbVisible = false;
        TransformationInfoData mAnimTi = new TransformationInfoData();

        public MatrixData() {
            mMatrix = new Matrix();
            mPreMatrix = new Matrix();
            mPostMatrix = new Matrix();
        }

        /**
         * Called right after each rebuild, so the snapshot always describes the inputs of the
         * current cached matrix.
         */
        void recordMatrixData(int pos[], TransformationInfo ti, Matrix preMatrix, Matrix postMatrix, boolean bVisible) {
            mLeft = pos[X];
            mTop = pos[Y];
            mWidth = pos[W];
            mHeight = pos[H];
            mAnimTi.copyFrom(ti);

            mPreMatrix.set(preMatrix);
            mPostMatrix.set(postMatrix);
            mbVisible = bVisible;
        }

        /**
         * Position, animation properties and the pre and post matrices only; width and height are
         * left out.
         */
        boolean matrixChanged(int pos[], TransformationInfo ti, Matrix preMatrix, Matrix postMatrix) {

            boolean ret = mLeft != pos[X] || mTop != pos[Y] || mAnimTi.equalsContent(ti) == false
                    || mPreMatrix.equals(preMatrix) == false || mPostMatrix.equals(postMatrix) == false;
            return ret;
        }

        /**
         * Also compares width and height, because the automatic pivot, and therefore the self
         * matrix, depends on the size.
         */
        boolean matrixDataChanged(int pos[], TransformationInfo ti, Matrix preMatrix, Matrix postMatrix) {

            boolean ret = mLeft != pos[X] || mTop != pos[Y] || mWidth != pos[W] || mHeight != pos[H]
                    || mAnimTi.equalsContent(ti) == false || mPreMatrix.equals(preMatrix) == false
                    || mPostMatrix.equals(postMatrix) == false;
            return ret;
        }
    }
}
