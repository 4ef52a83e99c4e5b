/*
 * Runs a page-switch effect over an Effectee's pages. start caches the current, previous and next
 * pages and gives the two neighbours horizontal post-matrix translations. setFactor maps a factor
 * onto two 3D wrappers and hands them, with the effect type, to APageEase. end clears backgrounds
 * and effect matrices. setEffectee must come before start, and onPageIndexChange re-reads the
 * three pages after the index moves.
 */
package com.landalia.launcher.effect;

import android.graphics.Matrix;
import android.util.Log;

import com.obtatec.launcher.effect.Effectee;
import com.obtatec.launcher.effect.Effecter;
import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.sview.SView;

import java.util.ArrayList;

public class EffecterLandalia extends Effecter{
	
	/**
	 * Effect type codes are passed unchanged to APageEase.updateEffect. ROTATE and BINARIES also
	 * make clearPageSView reset each child's matrix.
	 */
	public static final int LANDALIA_EFFECT_DEFAULT = 0;
	public static final int LANDALIA_EFFECT_RANDOM = 1;
	public static final int LANDALIA_EFFECT_SEQUENCE = 2;
	public static final int LANDALIA_EFFECT_BINARIES = 3;
	public static final int LANDALIA_EFFECT_BLIND = 4;
	public static final int LANDALIA_EFFECT_FAN = 5;
	public static final int LANDALIA_EFFECT_BIGFAN = 6;
	public static final int LANDALIA_EFFECT_TORNADO = 7;
	public static final int LANDALIA_EFFECT_WHEEL = 8;
	public static final int LANDALIA_EFFECT_CYLINDER = 9;
	public static final int LANDALIA_EFFECT_BALL = 10;
	public static final int LANDALIA_EFFECT_CROSS = 11;
	public static final int LANDALIA_EFFECT_JUMP = 12;
	public static final int LANDALIA_EFFECT_MELT = 13;
	public static final int LANDALIA_EFFECT_UPRIGHT = 14;
	public static final int LANDALIA_EFFECT_FLIP = 15;
	public static final int LANDALIA_EFFECT_SCROLL = 16;
	public static final int LANDALIA_EFFECT_ROTATE = 17;
	public static final int LANDALIA_EFFECT_WAVE = 18;
	public static final int LANDALIA_EFFECT_PRESS = 19;
	public static final int LANDALIA_EFFECT_INBOX = 20;
	public static final int LANDALIA_EFFECT_FADEIN = 21;
	public static final int LANDALIA_EFFECT_OUTBOX = 22;
	public static final int LANDALIA_EFFECT_GS3 = 23;
	public static final int LANDALIA_EFFECT_MAX = 24;
	
    Effectee mEE;
    private int mWidth = 0;
    private SView mCurPage = null;
    private SView mNextPage = null;
    private SView mPrePage = null;
    /**
     * These wrappers stay in use when a neighbour page is null, so setFactor then animates the
     * initial wrapper or the last one it assigned.
     */
    private ViewGroup3D mLandaliaCurPage = new ViewGroup3D();
    private ViewGroup3D mLandaliaNextPage = new ViewGroup3D();
    /**
     * Makes the first and last pages wrap round to each other. start sets it and end resets it.
     */
    private boolean mIsLoop = false;
    private int mEffectType = LANDALIA_EFFECT_DEFAULT;
    
    public EffecterLandalia(int effectType) {
        mEffectType = effectType;
    }
    
    public void setEffectee(Effectee ee) {
        mEE = ee;
    }
    public void start(boolean bLoop) {
        Log.d("effectercooee", "bLoop="+bLoop);
        Effectee ee = mEE;
        mIsLoop = bLoop;
        Effectee.PageDimens pageDimens = new Effectee.PageDimens();
        ee.getPageDimens(pageDimens);
        Effectee.PageDimens dimen = pageDimens;
        mWidth = dimen.mWidth;
        int curPageIndex = ee.getCurPageIndex();
        int pageCount = ee.getPageCount();
        mCurPage = ee.getPage(curPageIndex);
        // For 4 pages of width 100 on page 0, the last page is translated by -300 and page 1 by
        // -100.
        if (curPageIndex == 0 && mIsLoop) {
            mPrePage = ee.getPage(pageCount - 1);
            mNextPage = ee.getPage(curPageIndex +1);
            modifyPostMatrix(mPrePage, -(pageCount-1)*mWidth);
            modifyPostMatrix(mNextPage, -mWidth);            
        } else if (curPageIndex == pageCount-1 && mIsLoop) {
            mPrePage = ee.getPage(curPageIndex - 1);
            mNextPage = ee.getPage(0);            
            modifyPostMatrix(mPrePage, mWidth);
            modifyPostMatrix(mNextPage, (pageCount-1)*mWidth);            
        } else {
            mPrePage = ee.getPage(curPageIndex - 1);
            mNextPage = ee.getPage(curPageIndex + 1);
            // Only this branch null-checks the neighbours, because without looping the first and
            // last pages ask for index -1 or pageCount.
            if (mPrePage != null)
                modifyPostMatrix(mPrePage, mWidth);
            if (mNextPage != null) {
                modifyPostMatrix(mNextPage, -mWidth);
            }            
        }        
    }
    private void modifyPostMatrix(SView page, int tx) {
        // setTranslate replaces the whole post matrix, dropping any earlier transform, before the
        // page is notified.
        Matrix matrix = page.getPostMatrix();
        matrix.setTranslate(tx, 0);
        page.onPostMatrixChange();
    }
    /**
     * The three page references stay set here; only their effect state and the loop flag are reset
     * before the Effectee is notified.
     */
    public void end() {
        clearPageSView(mCurPage);
        clearPageSView(mNextPage);
        clearPageSView(mPrePage);
        mIsLoop = false;
        mEE.onEffectMatrixChange();
    }
    
    public void setFactor(float factor) {

        // start has to have run first, or there is no page to animate.
        if (null == mCurPage) {
            Log.d("factor", "mCurPage is null,returned.");
            return;
        }
        Log.d("factor", "mPrePage="+mPrePage+";mNextPage="+mNextPage);

        float landalia_factor;
        // A positive factor animates from the previous page into the current one. The page on the
        // other side is hidden so it does not show during the move.
        if (factor > 0) { //向后翻页
            if (mPrePage != null) {
            	mLandaliaCurPage = mPrePage.get3DViewWrapper();
            }
            mLandaliaNextPage = mCurPage.get3DViewWrapper();
           
            if (mNextPage != null) {
            	mNextPage.setVisible(false);
            }
            
            // The shift by one puts both directions in the same range: factor 0.3 becomes -0.7,
            // and -0.3 stays -0.3.
            landalia_factor = factor-1.0f;
        } else { //向前翻页
        	mLandaliaCurPage = mCurPage.get3DViewWrapper();
        	if (mNextPage != null) {
        		mLandaliaNextPage = mNextPage.get3DViewWrapper();
        	}
            
            if (mPrePage != null) {
            	mPrePage.setVisible(false);
            }
            
            landalia_factor = factor;
        }
        // yScale is always 0 here, and the effect type fixed at construction is passed straight
        // through.
        APageEase.updateEffect(mLandaliaCurPage, mLandaliaNextPage, landalia_factor, 0.0f,mEffectType);
    }
	public void clearPageSView(SView pageSView) {
        if (pageSView != null) {
        	pageSView.setBackground(null);
            pageSView.clearEffectMatrix();
            // For these two types the page is cast to Layer, so a page of any other class throws
            // ClassCastException.
            if (mEffectType == LANDALIA_EFFECT_ROTATE||mEffectType == LANDALIA_EFFECT_BINARIES) {
                Layer page = (Layer) pageSView;
                ArrayList<SView> children = page.getChildren();
                for (SView child : children) {
                    child.clearEffectMatrix();
                }
            }
        }
    }
	
	/**
	 * Picks neighbours the same way as start but applies no post-matrix translation. It clears the
	 * old three pages before replacing them.
	 */
	public void onPageIndexChange(){
		clearPageSView(mCurPage);
		clearPageSView(mNextPage);
		clearPageSView(mPrePage);
	
	    Effectee ee = mEE;
        int curPageIndex = ee.getCurPageIndex();
        int pageCount = ee.getPageCount();
        mCurPage = ee.getPage(curPageIndex);
        if (curPageIndex == 0 && mIsLoop) {
            mPrePage = ee.getPage(pageCount - 1);
            mNextPage = ee.getPage(curPageIndex +1);
        } else if (curPageIndex == pageCount-1 && mIsLoop) {
            mPrePage = ee.getPage(curPageIndex - 1);
            mNextPage = ee.getPage(0);
        } else {
            mPrePage = ee.getPage(curPageIndex - 1);
            mNextPage = ee.getPage(curPageIndex + 1);
        }
	
	}
}
