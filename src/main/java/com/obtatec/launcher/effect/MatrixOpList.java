/*
 * Queues Matrix operations as tagged records and later replays them onto a held Matrix, so two
 * lists holding the same operations in the same order yield the same matrix. Set-style calls clear
 * the queue before adding, because they overwrite the whole matrix and make earlier steps
 * irrelevant; pre- and post-style calls append. getMatrix replays the queue through updateMatrix
 * and applyOp only when the dirty flag is set. equals compares both the held matrix and the queued
 * records.
 */
package com.obtatec.launcher.effect;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Records a sequence of operations on a Matrix so that they can be replayed later.<br>
 * <b>Same operations with MatrixOpList Will Get The Same Result,But Order Does Matter!!!</b>
 */
public class MatrixOpList {
    /**
     * Operation tags; the suffix gives the number and kind of stored arguments, which applyOp
     * casts back by position. The ids run from 0 to 27 without gaps, and any other id makes
     * applyOp throw.
     */
    public static final int OP_Set_Matrix1                 = 0;
    public static final int OP_Reset_0                     = 1;
    public static final int OP_SetTranslate_Float2         = 2;
    public static final int OP_SetScale_Float4             = 3;
    public static final int OP_SetScale_Float2             = 4;
    public static final int OP_SetRotate_Float3            = 5;
    public static final int OP_SetRotate_Float1            = 6;
    public static final int OP_SetSinCos_Float4            = 7;
    public static final int OP_SetSinCos_Float2            = 8;
    public static final int OP_SetSkew_Float4              = 9;
    public static final int OP_SetSkew_Float2              = 10;
    public static final int OP_SetConcat_Matrix2           = 11;
    public static final int OP_PreTranslate_Float2         = 12;
    public static final int OP_PreScale_Float4             = 13;
    public static final int OP_PreScale_Float2             = 14;
    public static final int OP_PreRotate_Float3            = 15;
    public static final int OP_PreRotate_Float1            = 16;
    public static final int OP_PreSkew_Float4              = 17;
    public static final int OP_PreSkew_Float2              = 18;
    public static final int OP_PreConcat_Matrix1           = 19;
    public static final int OP_PostTranslate_Float2        = 20;
    public static final int OP_PostScale_Float4            = 21;
    public static final int OP_PostScale_Float2            = 22;
    public static final int OP_PostRotate_Float3           = 23;
    public static final int OP_PostRotate_Float1           = 24;
    public static final int OP_PostSkew_Float4             = 25;
    public static final int OP_PostSkew_Float2             = 26;
    public static final int OP_PostConcat_Matrix1          = 27;
    
    /**
     * Target of replay; operations are applied onto whatever it currently holds, so a queue that
     * begins with a set or reset gives the same result regardless of earlier contents.
     */
    Matrix mMatrix = new Matrix();
    /**
     * Checked by getMatrix to decide whether to replay the queue; when false, the stored matrix is
     * returned as it is.
     */
    boolean mbDirty;
    /**
     * Value reported by hasIdentityMatrix.
     */
    boolean mbIdentity;
    
    /**
     * Queued operations in call order; the order matters because pre and post steps multiply on
     * opposite sides of the matrix.
     */
    public ArrayList<OpItem> mPendingOps = new ArrayList<OpItem>();
    
    /**
     * The source Matrix is kept by reference, so any change made to it before replay is what gets
     * copied in.
     */
    public void set(Matrix src) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_Set_Matrix1, src));
        mbDirty = true;
    }

    /**
     * Uses the one-argument OpItem constructor, which leaves the parameter array null; applyOp
     * never reads parameters for this id.
     */
    public void reset() {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_Reset_0));
        mbDirty = true;
    }

    public void setTranslate(float dx, float dy) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetTranslate_Float2, dx, dy));
        mbDirty = true;
    }

    public void setScale(float sx, float sy, float px, float py) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetScale_Float4, sx, sy, px, py));
        mbDirty = true;
    }

    public void setScale(float sx, float sy) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetScale_Float2, sx, sy));
        mbDirty = true;
    }

    public void setRotate(float degrees, float px, float py) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetRotate_Float3, degrees, px, py));
        mbDirty = true;
    }

    public void setRotate(float degrees) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetRotate_Float1, degrees));
        mbDirty = true;
    }

    public void setSinCos(float sinValue, float cosValue, float px, float py) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetSinCos_Float4, sinValue, cosValue, px, py));
        mbDirty = true;
    }

    public void setSinCos(float sinValue, float cosValue) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetSinCos_Float2, sinValue, cosValue));
        mbDirty = true;
    }

    public void setSkew(float kx, float ky, float px, float py) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetSkew_Float4, kx, ky, px, py));
        mbDirty = true;
    }

    public void setSkew(float kx, float ky) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetSkew_Float2, kx, ky));
        mbDirty = true;
    }

    /**
     * Both matrices are kept by reference and read at replay; always returns true because nothing
     * is computed here.
     */
    public boolean setConcat(Matrix a, Matrix b) {
        mPendingOps.clear();
        mPendingOps.add(new OpItem(OP_SetConcat_Matrix2, a, b));
        mbDirty = true;
        return true;
    }

    /**
     * Appended after any earlier steps; on replay, Matrix.preTranslate makes this translation act
     * on points before the transform already in the matrix.
     */
    public boolean preTranslate(float dx, float dy) {
        mPendingOps.add(new OpItem(OP_PreTranslate_Float2, dx, dy));
        mbDirty = true;
        return true;
    }

    public boolean preScale(float sx, float sy, float px, float py) {
        mPendingOps.add(new OpItem(OP_PreScale_Float4, sx, sy, px, py));
        mbDirty = true;
        return true;
    }

    public boolean preScale(float sx, float sy) {
        mPendingOps.add(new OpItem(OP_PreScale_Float2, sx, sy));
        mbDirty = true;
        return true;
    }

    public boolean preRotate(float degrees, float px, float py) {
        mPendingOps.add(new OpItem(OP_PreRotate_Float3, degrees, px, py));
        mbDirty = true;
        return true;
    }

    public boolean preRotate(float degrees) {
        mPendingOps.add(new OpItem(OP_PreRotate_Float1, degrees));
        mbDirty = true;
        return true;
    }

    public boolean preSkew(float kx, float ky, float px, float py) {
        mPendingOps.add(new OpItem(OP_PreSkew_Float4, kx, ky, px, py));
        mbDirty = true;
        return true;
    }

    public boolean preSkew(float kx, float ky) {
        mPendingOps.add(new OpItem(OP_PreSkew_Float2, kx, ky));
        mbDirty = true;
        return true;
    }

    public boolean preConcat(Matrix other) {
        mPendingOps.add(new OpItem(OP_PreConcat_Matrix1, other));
        mbDirty = true;
        return true;
    }

    /**
     * Post steps are the counterpart of pre steps: on replay the new transform acts after
     * everything already in the matrix, so swapping a pre call and a post call generally changes
     * the result.
     */
    public boolean postTranslate(float dx, float dy) {
        mPendingOps.add(new OpItem(OP_PostTranslate_Float2, dx, dy));
        mbDirty = true;
        return true;
    }

    public boolean postScale(float sx, float sy, float px, float py) {
        mPendingOps.add(new OpItem(OP_PostScale_Float4, sx, sy, px, py));
        mbDirty = true;
        return true;
    }

    public boolean postScale(float sx, float sy) {
        mPendingOps.add(new OpItem(OP_PostScale_Float2, sx, sy));
        mbDirty = true;
        return true;
    }

    public boolean postRotate(float degrees, float px, float py) {
        mPendingOps.add(new OpItem(OP_PostRotate_Float3, degrees, px, py));
        mbDirty = true;
        return true;
    }

    public boolean postRotate(float degrees) {
        mPendingOps.add(new OpItem(OP_PostRotate_Float1, degrees));
        mbDirty = true;
        return true;
    }

    public boolean postSkew(float kx, float ky, float px, float py) {
        mPendingOps.add(new OpItem(OP_PostSkew_Float4, kx, ky, px, py));
        mbDirty = true;
        return true;
    }

    public boolean postSkew(float kx, float ky) {
        mPendingOps.add(new OpItem(OP_PostSkew_Float2, kx, ky));
        mbDirty = true;
        return true;
    }

    public boolean postConcat(Matrix other) {
        mPendingOps.add(new OpItem(OP_PostConcat_Matrix1, other));
        mbDirty = true;
        return true;
    }

    /**
     * Replays the whole queue onto mMatrix when dirty; the queue is not cleared afterwards.
     */
    public Matrix getMatrix() {
        if(mbDirty) {
            updateMatrix();
            mbDirty = false;
        }
        return mMatrix;
    }

    public boolean isMatrixDirty() {
        return mbDirty;
    }

    public boolean hasIdentityMatrix() {
        return mbIdentity;
    }

    /**
     * Two lists are equal when both their held matrices and their queues match; queue entries
     * compare by id and by element-wise parameter equals, so boxed floats compare by value and
     * matrices by their own equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MatrixOpList other = (MatrixOpList) obj;
        if (mMatrix == null) {
            if (other.mMatrix != null)
                return false;
        } else if (!mMatrix.equals(other.mMatrix))
            return false;
        if (mPendingOps == null) {
            if (other.mPendingOps != null)
                return false;
        } else if (!mPendingOps.equals(other.mPendingOps))
            return false;
        return true;
    }
    
    /**
     * Walks the queue in insertion order, with each step building on the result of the one before
     * it.
     */
    private void updateMatrix() {
        int len = mPendingOps.size();
        for(int i = 0; i < len; i++) {
            OpItem op = mPendingOps.get(i);
            applyOp(op);
        }
    }

    /**
     * Dispatches on the tag and unboxes the stored Object parameters; float arguments were
     * autoboxed to Float when queued, so each cast must match the kind of argument the tag names,
     * or a ClassCastException follows.
     */
    private void applyOp(OpItem op) {
        switch (op.mId) {
        case OP_Set_Matrix1:
            mMatrix.set((Matrix)op.getP0());
            break;
        case OP_Reset_0:
            mMatrix.reset();
            break;
        case OP_SetTranslate_Float2:
            mMatrix.setTranslate((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_SetScale_Float4:
            mMatrix.setScale((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2(), (Float)op.getP3());
            break;
        case OP_SetScale_Float2:
            mMatrix.setScale((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_SetRotate_Float3:
            mMatrix.setRotate((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2());
            break;
        case OP_SetRotate_Float1:
            mMatrix.setRotate((Float)op.getP0());
            break;
        case OP_SetSinCos_Float4:
            mMatrix.setSinCos((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2(), (Float)op.getP3());
            break;
        case OP_SetSinCos_Float2:
            mMatrix.setSinCos((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_SetSkew_Float4:
            mMatrix.setSkew((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2(), (Float)op.getP3());
            break;
        case OP_SetSkew_Float2:
            mMatrix.setSkew((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_SetConcat_Matrix2:
            mMatrix.setConcat((Matrix)op.getP0(), (Matrix)op.getP1());
            break;
        case OP_PreTranslate_Float2:
            mMatrix.preTranslate((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_PreScale_Float4:
            mMatrix.preScale((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2(), (Float)op.getP3());
            break;
        case OP_PreScale_Float2:
            mMatrix.preScale((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_PreRotate_Float3:
            mMatrix.preRotate((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2());
            break;
        case OP_PreRotate_Float1:
            mMatrix.preRotate((Float)op.getP0());
            break;
        case OP_PreSkew_Float4:
            mMatrix.preSkew((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2(), (Float)op.getP3());
            break;
        case OP_PreSkew_Float2:
            mMatrix.preSkew((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_PreConcat_Matrix1:
            mMatrix.preConcat((Matrix)op.getP0());
            break;
        case OP_PostTranslate_Float2:
            mMatrix.postTranslate((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_PostScale_Float4:
            mMatrix.postScale((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2(), (Float)op.getP3());
            break;
        case OP_PostScale_Float2:
            mMatrix.postScale((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_PostRotate_Float3:
            mMatrix.postRotate((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2());
            break;
        case OP_PostRotate_Float1:
            mMatrix.postRotate((Float)op.getP0());
            break;
        case OP_PostSkew_Float4:
            mMatrix.postSkew((Float)op.getP0(), (Float)op.getP1(), (Float)op.getP2(), (Float)op.getP3());
            break;
        case OP_PostSkew_Float2:
            mMatrix.postSkew((Float)op.getP0(), (Float)op.getP1());
            break;
        case OP_PostConcat_Matrix1:
            mMatrix.postConcat((Matrix)op.getP0());
            break;
        // Reached only for an id outside the 28 tags, which the public methods never produce.
        default:
            throw new RuntimeException("unsupport op!!!");
        }
    }

    /**
     * One queued call: its tag plus its arguments in call order.
     */
    private static class OpItem {
        int mId = 0;
        Object[] mParams = null;

        public OpItem(int id) {
            this.mId = id;
        }

        /**
         * The varargs collect the boxed arguments; a call that passes only an id resolves to the
         * int-only constructor instead, because Java prefers a non-varargs match.
         */
        public OpItem(int id, Object... ps) {
            this.mId = id;
            mParams = ps;
        }

        /**
         * Matches equals by combining the id with Arrays.hashCode of the parameters, which is 0
         * for a null array; a reset record (id 1) therefore hashes to 31*(31+1) = 992.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mId;
            result = prime * result + Arrays.hashCode(mParams);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            OpItem other = (OpItem) obj;
            if (mId != other.mId)
                return false;
            if (!Arrays.equals(mParams, other.mParams))
                return false;
            return true;
        }

        /**
         * Positional accessors: reading past the stored argument count throws
         * ArrayIndexOutOfBoundsException, and on a reset record mParams is null, so any accessor
         * throws NullPointerException.
         */
        public Object getP0() {
            return mParams[0];
        }

        public Object getP1() {
            return mParams[1];
        }

        public Object getP2() {
            return mParams[2];
        }

        public Object getP3() {
            return mParams[3];
        }

        public Object getP4() {
            return mParams[4];
        }
    }
}
