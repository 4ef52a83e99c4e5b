/*
 * Fades every item in this layer except one and slides the whole layer vertically, as when a
 * folder opens. Items that carry a GnBasicInfo are examined among the direct children and, for a
 * child that is itself a Layer, among that Layer's children. The one item that stays opaque is
 * chosen by screen and cell in translationAnimatorOpen, or by exact x and y in
 * translationAnimatorOpen2. Both variants animate alpha from 1.0 to 0.3 and the layer's Y from
 * startY to endY over the same DURATION. translationAnimatorFrame applies a given alpha and
 * translation at once, so its caller drives each step instead. onDraw clips all drawing to the
 * layer's own width and height.
 */
package com.obtatec.launcher.layers;

import android.graphics.Canvas;

import com.obtatec.launcher.animation.GnAnimator;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.FolderIconSView;
import com.obtatec.launcher.sview.SView;

public class FolderTopOrBottomLayer extends Layer {
    /**
     * Milliseconds shared by the item fades and the layer's own Y animation, so both start
     * together and finish together.
     */
    private static final int DURATION  = 200;    
    public FolderTopOrBottomLayer(){       
    }
    
    /**
     * Overload with no listener on the vertical slide.
     */
    public void translationAnimatorOpen(int startY, int endY, int cellX, int cellY, int screen) {
        this.translationAnimatorOpen(startY, endY, cellX, cellY, screen, null);
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
    }
    
    /**
     * The kept item must match all three of screen, cellX and cellY. An item at the same cell on
     * another screen still fades. Only one level of nesting is searched: the children of a child
     * Layer are examined, but Layers nested deeper are not.
     */
    public void translationAnimatorOpen(int startY, int endY, final int cellX, final int cellY, final int screen, GnAnimator.AnimatorListenerAdapter listener) {
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {  
            final SView sv = this.getChildAt(i);
            
            // A nested Layer is not faded itself. Only its children that carry a GnBasicInfo take
            // part.
            if (sv instanceof Layer) {
                Layer layer = (Layer) sv;
                int layerCount = layer.getChildCount();
                for (int j = 0; j < layerCount; j++) {
                    SView svs = layer.getChildAt(j);
                    Object obj = svs.getInfo(); 
                    if (obj instanceof GnBasicInfo) {
                        GnBasicInfo info = (GnBasicInfo) obj;
                        if (screen == info.mScreen && cellX == info.mCellX && cellY == info.mCellY) {
                            if (svs instanceof FolderIconSView) {
                            }
                        } else {
                            // Each fade from a nested Layer gets a status listener. When the
                            // enclosing child is a HotSeatLayer, onStart sets debugId on the view
                            // being animated.
                            svs.getAnimator().a(1.0f, 0.3f).duration(DURATION).start(new GnAnimator.AnimatorStatusListener() {
                                @Override
                                public void onStart(GnAnimator anim) {
                                    if (sv instanceof HotSeatLayer) {
                                        anim.getSView().debugId = 1100;
                                    }
                                }
    
                                @Override
                                public void onEnd(GnAnimator anim) {
                                    if (sv instanceof HotSeatLayer) {
                                    }
                                }
    
                                @Override
                                public void onCancel(GnAnimator anim) {
                                    if (sv instanceof HotSeatLayer) {
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                // Direct children that carry a GnBasicInfo use the same match, but fade with no
                // status listener.
                Object obj = sv.getInfo(); 
                if (obj instanceof GnBasicInfo) {
                    GnBasicInfo info = (GnBasicInfo) obj;
                    if (screen == info.mScreen && cellX == info.mCellX && cellY == info.mCellY) {
                        if (sv instanceof FolderIconSView) {
                        }
                    } else {
                        sv.getAnimator().a(1.0f, 0.3f).duration(DURATION).start();
                    }
                }
            }            
        }

        // Started after all the fades. The optional listener is attached to this Y animation only,
        // so it reports the end of the slide and not the end of each fade.
        getAnimator().y(startY, endY, listener).duration(DURATION).start();
    }

    /**
     * Same traversal and timing as translationAnimatorOpen. The kept item is found by position,
     * not by cell, and GnBasicInfo only decides which children take part.
     */
    public void translationAnimatorOpen2(int startY, int endY, final int x, final int y,
            final int screen, GnAnimator.AnimatorListenerAdapter listener) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final SView sv = getChildAt(i);
            if (sv instanceof Layer) {
                Layer layer = (Layer) sv;
                int layerCount = layer.getChildCount();
                for (int j = 0; j < layerCount; j++) {
                    SView svs = layer.getChildAt(j);
                    Object obj = svs.getInfo();
                    if (obj instanceof GnBasicInfo) {
                        // Exact equality on both coordinates. With x=120 and y=40, only a child
                        // whose getX() is 120 and getY() is 40 stays opaque.
                        if (x == svs.getX() && y == svs.getY()) {
                            if (svs instanceof FolderIconSView) {
                            }
                        } else {
                            svs.getAnimator().a(1.0f, 0.3f).duration(DURATION).start(new GnAnimator.AnimatorStatusListener() {
                                @Override
                                public void onStart(GnAnimator anim) {
                                    if (sv instanceof HotSeatLayer) {
                                        anim.getSView().debugId = 1100;
                                    }
                                }

                                @Override
                                public void onEnd(GnAnimator anim) {
                                    if (sv instanceof HotSeatLayer) {
                                    }
                                }

                                @Override
                                public void onCancel(GnAnimator anim) {
                                    if (sv instanceof HotSeatLayer) {
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                Object obj = sv.getInfo();
                if (obj instanceof GnBasicInfo) {
                    if (x == sv.getX() && y == sv.getY()) {
                        if (sv instanceof FolderIconSView) {
                        }
                    } else {
                        sv.getAnimator().a(1.0f, 0.3f).duration(DURATION).start();
                    }
                }
            }
        }
        
        getAnimator().y(startY, endY, listener).duration(DURATION).start();
    }
        
    /**
     * Sets alpha directly and moves the layer with setTranslationY, with no animator. A caller can
     * call it repeatedly, stepping alpha from 1.0 down to 0.3, to reproduce the open animation
     * frame by frame.
     */
    public void translationAnimatorFrame(float posTY, float alpha, int cellX, int cellY, int screen) {
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {  
            SView sv = this.getChildAt(i);

            if (sv.mAttachInfo == "top") {
            }
            
            Object svInfo = sv.getInfo(); 
            // The GnBasicInfo test comes before the Layer test. A child Layer that carries its own
            // GnBasicInfo is therefore treated as a single item, and its children are not visited.
            if (svInfo instanceof GnBasicInfo) {
                GnBasicInfo info = (GnBasicInfo) svInfo;
                if (screen == info.mScreen && cellX == info.mCellX && cellY == info.mCellY) {
                    if (sv instanceof FolderIconSView) {
                    }
                } else {
                    sv.setAlpha(alpha);
                }
            } else if ((sv instanceof Layer)) {
                Layer layer = (Layer) sv;
                int layerCount = layer.getChildCount();
                for (int j = 0; j < layerCount; j++) {
                    SView svs = layer.getChildAt(j);
                    Object obj = svs.getInfo(); 
                    if (obj instanceof GnBasicInfo) {
                        GnBasicInfo info = (GnBasicInfo) obj;
                        if (screen == info.mScreen && cellX == info.mCellX && cellY == info.mCellY) {
                            if (svs instanceof FolderIconSView) {
                            }
                        } else {
                            svs.setAlpha(alpha);
                        }
                    }
                }
            }              
        }
        
        // Translation is applied after all alpha changes, whether or not any child matched.
        setTranslationY(posTY);
    }
        
    @Override
    public SView copy() {
        return null;
    }

    @Override
    public void onDraw(Canvas c) {
        // save() returns the stack depth, and restoreToCount pops back to exactly that depth. This
        // undoes the clip even if super.onDraw leaves extra saves behind.
        int saveCount = c.save();
        // mPos[2] and mPos[3] hold width and height. Children that are translated outside that box
        // are cut off.
        c.clipRect(0, 0, mPos[2], mPos[3]);
        super.onDraw(c);
        c.restoreToCount(saveCount);
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
}
