/*
 * Wraps one SView for the page effects. The setters describe the view's transform for the current
 * frame (a turn about the Y axis, a turn in the screen plane and a scale, all about the view's
 * centre, plus a colour whose alpha becomes the view's alpha); endLandaliaEffect writes them into
 * the view's effect matrix and alpha, tells the view, and starts the next frame from no transform.
 * show and hide set the view's visibility at once. The children of a wrapped Layer are reached
 * through their own wrappers. A wrapper with no view, as EffecterLandalia keeps for a missing
 * neighbour page, does nothing.
 */
package com.landalia.launcher.effect;

import android.graphics.Camera;
import android.graphics.Matrix;

import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.sview.SView;

public class ViewGroup3D {
    /**
     * Camera z in inches, the distance EffecterClassic uses (5000 * density / densityDpi), far
     * enough that a page turned to 90 degrees about its centre is not blown up.
     */
    private static final float CAMERA_LOCATION_Z = 5000.0f / 160.0f;

    private SView mSView;
    private float mRotationY = 0f;
    private float mRotationZ = 0f;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private LandaliaColor mColor = new LandaliaColor();
    private final Camera mCamera = new Camera();

    public void SetSView(SView sv) {
        mSView = sv;
    }

    public void show() {
        if (mSView != null) {
            mSView.setVisible(true);
        }
    }

    public void hide() {
        if (mSView != null) {
            mSView.setVisible(false);
        }
    }

    public int getChildCount() {
        if (mSView instanceof Layer) {
            return ((Layer) mSView).getChildCount();
        }
        return 0;
    }

    public ViewGroup3D getChildAt(int i) {
        return ((Layer) mSView).getChildAt(i).get3DViewWrapper();
    }

    public void setScale(float sx, float sy) {
        mScaleX = sx;
        mScaleY = sy;
    }

    public void setRotationY(float degrees) {
        mRotationY = degrees;
    }

    /**
     * Clockwise on screen for a positive angle, as Matrix rotations are.
     */
    public void setRotationZ(float degrees) {
        mRotationZ = degrees;
    }

    public LandaliaColor getColor() {
        return mColor;
    }

    public void setColor(LandaliaColor color) {
        mColor = color;
    }

    public int getWidth() {
        return mSView != null ? mSView.getW() : 0;
    }

    public int getHeight() {
        return mSView != null ? mSView.getH() : 0;
    }

    /**
     * M = T(centre) * Camera(rotY, rotZ) * S * T(-centre), written into the effect (pre) matrix, so
     * it acts in the view's own coordinates before its position and post matrix.
     */
    public void endLandaliaEffect() {
        final SView sv = mSView;
        if (sv != null) {
            final float cx = sv.getW() / 2.0f;
            final float cy = sv.getH() / 2.0f;
            Matrix m = sv.getEffectMatrix();
            Camera camera = mCamera;
            camera.save();
            camera.setLocation(0, 0, -CAMERA_LOCATION_Z);
            camera.rotateY(mRotationY);
            // Camera turns counter-clockwise for a positive z angle, so it gets the angle negated.
            camera.rotateZ(-mRotationZ);
            camera.getMatrix(m);
            camera.restore();
            m.preScale(mScaleX, mScaleY);
            m.preTranslate(-cx, -cy);
            m.postTranslate(cx, cy);
            sv.onEffectMatrixChange();
            sv.setAlpha(mColor.a);
        }
        mRotationY = 0f;
        mRotationZ = 0f;
        mScaleX = 1f;
        mScaleY = 1f;
        mColor.a = 1.0f;
    }
}
