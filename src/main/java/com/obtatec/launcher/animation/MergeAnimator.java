/*
 * Drives the visual feedback while a dragged icon hovers over another one to merge with it.
 * mergeIn records the target in mMerger. For a plain app icon it attaches the shared
 * folder-background decor behind the icon and runs the decor's animator from 0.1f up to
 * mFolderScale. For a folder target it runs the folder's own animator from 1.0f to mFolderScale
 * instead. mergeOut undoes whichever effect mergeIn started on the recorded target, and plays
 * breathAnimate when a merge into a folder succeeds. mergeOut does nothing until mergeIn has set
 * mMerger.
 */
package com.obtatec.launcher.animation;

import com.obtatec.launcher.R;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.UserFolder;
import com.obtatec.launcher.sview.AppIconSView;
import com.obtatec.launcher.sview.ImageSView;
import com.obtatec.launcher.sview.SView;

public class MergeAnimator {
    /**
     * Upper value that mergeIn passes to s. The folder branch of mergeOut starts from it, and
     * breathAnimate derives its low point from it.
     */
    private float mFolderScale = 1.1f; // 文件夹开启的缩放比例系数
    private SView mMerger = null;
    /**
     * A single decor is shared by every target, so only one target may hold it at a time; mergeIn
     * detaches it from the previous target before reusing it.
     */
    private ImageSView mImageDecor = new ImageSView();
    /**
     * Taken from the decor, so calls on this animator act on the decor image, not on the target
     * view.
     */
    private GnAnimator mAnimator;

    public MergeAnimator() {
        mImageDecor.setDrawable(G.getDrawable(R.drawable.gn_launcher_folder_bg));
        mAnimator = mImageDecor.getAnimator();
    }

    private boolean isUserFolderView(SView v) {
        return (v.getInfo() instanceof UserFolder);
    }

    public void mergeIn(final SView merger) {
        if (mMerger != null) {
            // 移除可能残留在上个mergeTarget的图标背景...
            mMerger.setBackgroundDecor(null);
        }

        mMerger = merger;
        // The animator below runs even when the target is not an AppIconSView; in that case no
        // decor is attached to this target.
        if (!isUserFolderView(merger)) {
            // 为普通icon动画做准备
            if (merger instanceof AppIconSView) {
                ImageSView iconView = ((AppIconSView) merger).getIconView();
                // Example: merger drawX 10, icon x 4, icon drawX 2 and drawW 40 give cx = 10 + 4 +
                // 2 + 20 = 36.
                int cx = merger.getDrawX() + iconView.getX() + iconView.getDrawX() + iconView.getDrawW() / 2; // x,y: center of target
                int cy = merger.getDrawY() + iconView.getY() + iconView.getDrawY() + iconView.getDrawH() / 2;
                // Doubling the center coordinates gives a background that is centered on the icon
                // when it is laid out from the origin with zero translation. With cx 36 the width
                // is 72, so its midpoint lands at 36.
                int bgWidth = cx * 2, bgHeight = cy * 2;
                mImageDecor.setHintSize(bgWidth, bgHeight);
                // Reset to zero scale and zero translation, so a decor reused from an earlier
                // target starts invisible and unshifted.
                mImageDecor.setScaleX(0);
                mImageDecor.setScaleY(0);
                mImageDecor.setTranslationY(0);
                mImageDecor.setTranslationX(0);
                merger.setBackgroundDecor(mImageDecor);
                mImageDecor.setSize(bgWidth, bgHeight);
            }

            // 让app图标底部的文件夹底图放大出现
            mAnimator.s(0.1f, mFolderScale, new GnAnimator.AnimatorListenerAdapter() {
                @Override
                public void onFrame(GnAnimator anim, float t) {
                    // The decor is drawn as part of the target, so each frame invalidates the
                    // target to make the change visible.
                    merger.invalidate();
                }

                @Override
                public boolean onEnd(GnAnimator anim, float t) {
                    merger.invalidate();
                    return true;
                }
            }).start();
        } else {
            // 文件夹未在播放动画时才放大
            GnAnimator anim = merger.getAnimator();
            // A folder whose animator is already running is left alone, so its current animation
            // is not restarted from 1.0f.
            if (!anim.animating()) {
                anim.s(1.0f, mFolderScale, new GnAnimator.AnimatorListenerAdapter() {
                    @Override
                    public void onFrame(GnAnimator anim, float t) {
                        merger.invalidate();
                    }

                    @Override
                    public boolean onEnd(GnAnimator anim, float t) {
                        merger.invalidate();
                        return true;
                    }
                }).start();
            }
        }
    }

    public void mergeOut(boolean bMergeSuccess) {
        // Copied to a final local so the callbacks keep referring to this target even if a later
        // mergeIn replaces mMerger before the animation ends.
        final SView merger = mMerger;
        if (merger != null) {
            if (!isUserFolderView(merger)) {
                // Mirrors the enter animation from 1.0f down to 0.1f, then detaches the decor at
                // the end.
                mAnimator.s(1.0f, 0.1f, new GnAnimator.AnimatorListenerAdapter() {
                    @Override
                    public void onFrame(GnAnimator anim, float t) {
                        merger.invalidate();
                    }

                    @Override
                    public boolean onEnd(GnAnimator anim, float t) {
                        merger.setBackgroundDecor(null); // 动画结束，呈现原始状态
                        return true;
                    }
                }).start();

            } else {
                if (bMergeSuccess) {
                    breathAnimate(merger); // 呼吸动画
                } else {
                    // 文件夹缩回原始大小
                    GnAnimator anim = merger.getAnimator();
                    // When the folder's animator is busy, the animator returned by another() is
                    // used instead, and the running one is left untouched.
                    if (anim.animating()) {
                        anim = anim.another();
                    }
                    // Reverses the folder branch of mergeIn, going from mFolderScale back to 1.0f.
                    anim.s(mFolderScale, 1.0f).start();
                }
            }
        }
    }

    /**
     * Plays two stages: first from mFolderScale down to minScale, then, from that stage's onEnd,
     * from minScale back to 1.0f. With mFolderScale 1.1f, minScale is 0.6 × 1.1 = 0.66f. If the
     * animator chosen after the swap is still busy, nothing is played.
     */
    public void breathAnimate(SView v) {
        // 合并动画：文件夹先缩小到一定大小，再回到1.0。
        final float minScale = .6f * mFolderScale;

        GnAnimator anim = v.getAnimator();
        if (anim.animating()) {
            anim = anim.another();
        }
        if (!anim.animating()) {
            anim.s(mFolderScale, minScale, new GnAnimator.AnimatorListenerAdapter() {
                @Override
                public void onCancel(GnAnimator anim, float t) {
                }

                @Override
                public boolean onEnd(GnAnimator anim, float t) {
                    // The second stage reuses the animator that just finished, resetting its start
                    // and end values before starting it again.
                    anim.sStart(minScale).sEnd(1.0f).start(); // 放大过程
                    return true;
                }
            }).start();
        }
    }
}
