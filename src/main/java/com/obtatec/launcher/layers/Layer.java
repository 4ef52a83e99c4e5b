/*
 * Implements a container SView that owns child views and draws them, and decides which view a
 * touch lands on. Children live in two lists holding the same views: mChildren sets index and
 * hit-test order, and mChildrenDrawSequence sets paint order and can be reordered without
 * affecting hit testing. The mEnableMode bitmask decides whether findTarget may descend into
 * children, may pick the layer itself, and may forward a child hit to this layer's trigger
 * listener. Both lists stay null until the first add and are dropped again by reset.
 */
package com.obtatec.launcher.layers;

import android.graphics.Canvas;

import com.obtatec.launcher.EasyGestureDetector;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.utils.debug.Debug;
import com.obtatec.launcher.viewshadow.ViewShadow;

import java.util.ArrayList;
import java.util.Collection;

public abstract class Layer extends SView {
	/**
	 * Index and hit-test order; getHitChild and findTarget scan it from the end, so later children
	 * win overlaps.
	 */
	protected ArrayList<SView> mChildren;
	/**
	 * Holds the same views as mChildren in paint order, and only bringChildToFront makes the two
	 * orders differ.
	 */
	protected ArrayList<SView> mChildrenDrawSequence;
	/**
	 * Starts with child lookup and default self-targeting on, but without ENABLE_SELF_ONLY.
	 */
	private int mEnableMode = Layer.ENABLE_CHILD | Layer.ENABLE_DEFAULT_SELF;
	
	protected static SView.TriggerListener dummyListener = new SView.TriggerListenerAdapter();
	
	public final static int ENABLE_SELF_ONLY = 1;
	public final static int ENABLE_CHILD_ONLY = 1<<1;
    public final static int ENABLE_DEFAULT_SELF = 1<<2;
	public final static int ENABLE_CHILD = ENABLE_CHILD_ONLY;
	/**
	 * isEnabledOne(ENABLE_SELF) is true when either self bit is set, but only ENABLE_SELF_ONLY
	 * also forwards child hits to this layer's listener in findTarget.
	 */
	public final static int ENABLE_SELF = ENABLE_SELF_ONLY | ENABLE_DEFAULT_SELF;
	public final static int ENABLE_ALL = ENABLE_SELF | ENABLE_CHILD;
	
	public Layer(){
		super();
		enable(dummyListener,Layer.ENABLE_CHILD | Layer.ENABLE_DEFAULT_SELF);
	}
	
	/**
	 * Copies each child through copy() and adds it, so every copy must come back without an owner
	 * or the assert in addAt fails.
	 */
	public Layer(Layer layer){
		super(layer);
		enable(dummyListener,Layer.ENABLE_CHILD | Layer.ENABLE_DEFAULT_SELF);

		ArrayList<SView> childs = layer.mChildren;
		if(childs != null){
			final int len = childs.size();

			for(int i=0;i<len;i++){
				add(childs.get(i).copy());
			}
		}
	}

	public void disableMode(int mode){
		mEnableMode &= ~mode;
	}
	
	public void enableMode(int mode){
		mEnableMode |= mode;
	}
	
	public int getEnableMode(){
		return mEnableMode;
	}
	
	@Override
	public void enable(TriggerListener triggerListener){
		enable(triggerListener,Layer.ENABLE_CHILD | Layer.ENABLE_DEFAULT_SELF);
	}
	
	/**
	 * Only ORs bits in and never clears any, so narrowing the mode needs disableMode or
	 * disable(int) first.
	 */
	public void enable(TriggerListener triggerListener, int mode){
		super.enable(triggerListener);
		mEnableMode |= mode;
	}
	
	@Override
	public void disable(){
		disable(Layer.ENABLE_ALL);
	}
	
	public void disable(int mode){
		super.disable();
		mEnableMode &= ~mode;
	}
	
	@Override
	public boolean isEnabled(){
		// True while any mode bit is set, so disable(ENABLE_CHILD) alone leaves the layer enabled
		// if a self bit remains.
		return isEnabledOne(ENABLE_ALL);
	}
	
	public boolean isEnabledAll(int mode){
		return (mEnableMode & mode) == mode;
	}
	
	public boolean isEnabledOne(int mode){
		return (mEnableMode & mode) != 0;
	}
	
	public void revertToDefaultTriggerMode(){
		// Only adds ENABLE_CHILD and leaves any self bits already set in place.
		enable(dummyListener,Layer.ENABLE_CHILD);
	}
	
	public void removeAll(Collection<SView> removeSet){
		if(mChildren != null){
			mChildren.removeAll(removeSet);
			Debug.asserts(mChildrenDrawSequence != null);
			mChildrenDrawSequence.removeAll(removeSet);
			
			// Clears the owner of every view in removeSet, including views that were not children
			// of this layer.
			for(SView sv : removeSet){
				sv.setOwner(null);
			}
		
			invalidate();
		}
	}

	public void addAll(Collection<SView> addSet){
		if(addSet != null){
			for(SView sv : addSet){
				add(sv);
			}
		}
	}
	
	public void removeAllChildren(){
		if(mChildren != null){
			for(SView sv : mChildren){
				sv.setOwner(null);
			}
			
			mChildren.clear();
			mChildrenDrawSequence.clear();
			invalidate();
		}
	}
	
	public void add(SView sv){
		addAt(getChildCount(),sv);
	}
	
	/**
	 * A view must be removed from its previous owner first, because of the assert below. The same
	 * index is used in both lists, so after bringChildToFront the new child's paint position may
	 * not match i.
	 */
	public void addAt(int i, SView sv){
		ensureChildren();
		Debug.asserts(sv.getOwner() == null);
		sv.setOwner(this);
		mChildren.add(i,sv);
		mChildrenDrawSequence.add(i,sv);
		invalidate();
	}

	/**
	 * Needs the lists to exist, meaning at least one add since the last reset.
	 */
	public void remove(SView sv){
		mChildren.remove(sv);
		mChildrenDrawSequence.remove(sv);
		sv.setOwner(null);
		invalidate();
	}
	
	/**
	 * Removes the i-th entry of each list, and these are the same view only while the draw order
	 * has not been changed.
	 */
	public void removeAt(int i){
		SView sv = mChildren.remove(i);
		mChildrenDrawSequence.remove(sv);
		sv.setOwner(null);
		invalidate();
	}
	
	public int indexOfChild(SView sv){
		if(mChildren != null){
			ArrayList<SView> children = mChildren;
			
			final int size = children.size();
			
			for(int i=0;i<size;i++){
				if(children.get(i) == sv){
					return i;
				}
			}
		}
		return -1;
	}
	
	private int indexOfChild(ArrayList<SView> array, SView sv){
		if(array != null){
			final int size = array.size();
			
			for(int i=0;i<size;i++){
				if(array.get(i) == sv){
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Reorders only the paint list, so hit testing is unchanged; for example, bringing a to front
	 * turns draw order [a,b,c] into [b,c,a].
	 */
	public void bringChildToFront(SView sv){
		int i = indexOfChild(mChildrenDrawSequence,sv);
		
		if(i >= 0 && i != (mChildrenDrawSequence.size() - 1)){
			mChildrenDrawSequence.remove(i);
			mChildrenDrawSequence.add(sv);
		}
	}

	public boolean hasChild(SView sv){
		return mChildren != null ? mChildren.contains(sv) : false;
	}
	
	public SView getHitChild(int x,int y){
		if(mChildren != null){
			ArrayList<SView> children = mChildren;
			
			final int size = children.size();
			
			for(int i=size-1;i>=0;i--){
				SView sv = children.get(i);
				if(sv.isHit(x, y)){
					return sv;
				}
			}
		}
		return null;
	}

	public void assertChild(SView sv){
		if(mChildren != null){
			for(SView chd : mChildren){
				if(chd == sv){
					return;
				}
			}
		}
		
		throw new RuntimeException(getTag() + " has no child:" + sv);
	}
	
	public void init(){
	}
	
	@Override
	public void onDraw(Canvas canvas){
		ArrayList<SView> childs = mChildrenDrawSequence;
		if(childs != null){
			for(SView sv : childs){
				sv.draw(canvas);
			}
		}
	}
	
	public final void findTarget(float x, float y, EasyGestureDetector.TargetInfo targetInfo){
		findTarget(x,y,targetInfo,0,0);
	}
	
	/**
	 * Offsets are built up as the search descends. This layer's position plus translation (px,py)
	 * is added to targetInfo and globalX/globalY, and x,y are turned into local coordinates.
	 * Enabled, visible children are tried from last to first. If no target is found, the offset is
	 * taken back out so callers see their own values. Example from the top: the layer is at px=10
	 * and a leaf child at spx=5, so mGlobalX becomes 15, and the offset sent to
	 * postTriggerListener is 15-0-10=5, the child's position inside this layer.
	 */
	public final void findTarget(float x, float y, EasyGestureDetector.TargetInfo targetInfo, 
			float globalX, float globalY){
        if(!isEnabled() || !isVisible()){
                return;
        }
		int px = mPos[0] + (int)getTranslationX();
		int py = mPos[1] + (int)getTranslationY();
		targetInfo.mGlobalX += px;
		targetInfo.mGlobalY += py;

		globalX += px;
		globalY += py;
		if(isEnabledAll(ENABLE_CHILD_ONLY)){
			ArrayList<SView> child = mChildren;
			
			if(child != null){
				Debug.f("px="+px+";py="+py+";x="+x+";y="+y);
				x -= px;
				y -= py;
	
				Debug.f("globalX="+globalX+";globalY="+globalY+";this="+this);
				final int len = child.size();
				
				SView sv = null;
				for(int i=len-1;i>=0;i--){
					sv = child.get(i);
					if(sv instanceof ViewShadow) {
						Debug.f(sv + ";enable=" + sv.isEnabled() + ";x="+x+";y="+y);	
					}
					// A nested Layer that finds nothing has already removed its own offset, so the
					// loop can go on to the children beneath it.
					if(sv.isEnabled() && sv.isVisible() && sv.isHit((int)x,(int)y)){
						if(sv instanceof Layer){
							Layer l = (Layer)sv;
							l.findTarget(x, y, targetInfo, globalX, globalY);
							if(targetInfo.mTarget != null){
								break;
							}
						}else{
							int spx = sv.getX() + (int)sv.getTranslationX();
							int spy = sv.getY() + (int)sv.getTranslationY();
							targetInfo.mTarget = sv;
							targetInfo.mGlobalX += spx;
							targetInfo.mGlobalY += spy;
							targetInfo.mLastX = spx;
							targetInfo.mLastY = spy;
							sv.stateChange(0);
							break;
						}
					}
				}
			}
		}
		
		if(targetInfo.mTarget == null){
			targetInfo.mGlobalX -= px;
			targetInfo.mGlobalY -= py;
		}
		
		globalX -= px;
		globalY -= py;
		
		if(isEnabledOne(Layer.ENABLE_SELF)){
			SView target = targetInfo.mTarget;
			// No child was picked, so the layer takes the hit itself and its offset, removed just
			// above, is added back.
			if(target == null){
				targetInfo.mTarget = this;
				targetInfo.mGlobalX += px;
				targetInfo.mGlobalY += py;
				targetInfo.mLastX = getX();
				targetInfo.mLastY = getY();
				Debug.f(" self target this="+this+";targetInfo="+targetInfo);
			}else if(isEnabledAll(Layer.ENABLE_SELF_ONLY)){
				target.postTriggerListener(mTriggerListener,this,
						targetInfo.mGlobalX-globalX-px,targetInfo.mGlobalY-globalY-py);	
			}
		}

		Debug.f("this="+this+";target="+targetInfo.mTarget);
	}
	
	@Override
	public void reset(){
		ArrayList<SView> child = mChildren;
		if(child != null){
			final int len = child.size();
			
			for(int i=0;i<len;i++){
				SView sv = child.get(i);
				sv.reset();
			}
		}
		
		mChildren = null;
		mChildrenDrawSequence = null;
		super.reset();
	}
	
	public int[] getPos(){
		return mPos;
	}

	protected void ensureChildren(){
		if(mChildren == null){
			mChildren = new ArrayList<SView>();
			mChildrenDrawSequence = new ArrayList<SView>();
		}
	}

	/**
	 * When there are no children this returns a new empty list, and adding to it does not add
	 * children to the layer.
	 */
	public ArrayList<SView> getChildren() {
		return mChildren == null ? new ArrayList<SView>() : mChildren;
	}
	
	public SView getChildAt(int i){
		return mChildren != null ? mChildren.get(i) : null;
	}
	
	public int getChildCount(){
		return mChildren == null ? 0 : mChildren.size();
	}
	
	public void debugDimension(){
		if(!LauncherSettings.isDebugVersion){
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("-----------------------------------------------------------\n");
		sb.append(this.getClass().getName()+"|w="+getW()+";h="+getH()+";x="+getX()+";y="+this.getY());

		if(mChildren != null){
			for(SView sv : mChildren){
				sb.append("\n");
				sv.debugDimension(sb);
			}
		}
		sb.append("\n-----------------------------------------------------------");
	}
}
