/*
 * Lets a heavy widget's host view take over the whole screen for drawing, touch or both. For each
 * applicant it keeps one FullScreenSView layer. The layer is added to the layer manager at display
 * size on the first apply of either kind and removed once both its draw and touch handlers are
 * cleared. The layer hands its canvas to the DrawApplication and its touch events to the
 * MotionEventApplication, and reset() removes every layer at once.
 */
package com.obtatec.launcher.heavywidget;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.obtatec.launcher.layers.Layer;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.sview.SView;

import java.util.Collection;
import java.util.HashMap;

public class ResourceApplicant{

	static public interface FullScreenInvalidator{
		/**
		 * when you apply, the framework itself will provide you a `invalidate` function
		 * */
		void invalidate();
	}
	
	/**
	 * FullScreenSView is added at the time when applyFullScreenDraw-ed or applyFullScreenTouch-ed
	 * FullScreenSView is removed at the time when unapplyDraw-ed && unapplyTouch-ed both
	 * */
	private HashMap<HeavyWidgetHostView, FullScreenSView> mAppliedRes;
	
	/**
	 * Singleton
	 */
	static public ResourceApplicant getInstance(){
		if(G.mResourceApplicant == null){
			G.mResourceApplicant = new ResourceApplicant();
		}
		return G.mResourceApplicant;
	}
	
	private ResourceApplicant(){
		mAppliedRes = new HashMap<HeavyWidgetHostView, FullScreenSView>();
	}
	
	private void addFullScreenToLayerManager(FullScreenSView fullScreenSView){
		fullScreenSView.setPos(0, 0);
		// The size comes from the display dimensions when the layer is created; later applies
		// reuse the layer and do not resize it.
		fullScreenSView.setSize(G.mDisplayWidth, G.mDisplayHeight);
		G.mLayerManager.add(fullScreenSView);
	}
	
	private void removeFullScreenFromLayerManager(FullScreenSView fullScreenSView){
		G.mLayerManager.remove(fullScreenSView);
	}

	/**
	 * apply draw: 
	 * 1) FullScreenSView is added into the LayerManager
	 * 2) FullScreenSView callback drawing draw-application immediately
	 * */
	public FullScreenInvalidator applyFullScreenDraw(HeavyWidgetHostView applicant, DrawApplication drawApplication){
		// A second apply for the same applicant reuses its layer and replaces the previous
		// DrawApplication. Applying touch and then draw gives one layer holding both.
		FullScreenSView fullScreenSView = mAppliedRes.get(applicant);
		if(fullScreenSView == null){
			fullScreenSView = new FullScreenSView();
			addFullScreenToLayerManager(fullScreenSView);
			mAppliedRes.put(applicant, fullScreenSView);
		}
		fullScreenSView.setDrawApplication(drawApplication);
		return new FullScreenInvalidator(){
			@Override
			public void invalidate() {
				// Invalidates every screen rather than the layer's own area; each call returns a
				// new invalidator.
				G.mEventHandler.invalidateAllScreen();
			}
		};
	}
	/**
	 * apply touch:
	 * 1) FullScreenSView is added into the LayerManager
	 * 2) FullScreenSView callback processing touch-application's onTouch immediately
	 * */
	public void applyFullScreenTouch(HeavyWidgetHostView applicant, MotionEventApplication mea){
		FullScreenSView fullScreenSView = mAppliedRes.get(applicant);
		if(fullScreenSView == null){
			fullScreenSView = new FullScreenSView();
			addFullScreenToLayerManager(fullScreenSView);
			mAppliedRes.put(applicant, fullScreenSView);
		}
		fullScreenSView.setMotionEventApplication(mea);
	}
	
	/**
	 * unapply draw:
	 * 1) if the FullScreenSView is not applied both draw && touch, it will be removed from the LayerManager
	 * 2) FullScreenSView stops callback drawing draw-application immediately
	 * */
	public void unapplyFullScreenDraw(HeavyWidgetHostView applicant){
		FullScreenSView fullScreenSView = mAppliedRes.get(applicant);
		if(fullScreenSView != null){
			fullScreenSView.setDrawApplication(null);
			// Example: after applying draw and touch, unapplying draw keeps the layer because
			// touch is still set. Unapplying touch next empties it, so it leaves both the layer
			// manager and the map. An applicant with no entry is ignored.
			if(fullScreenSView.isEmptyShell()){
				removeFullScreenFromLayerManager(fullScreenSView);
				mAppliedRes.remove(applicant);
			}
		}
	}
	
	/**
	 * unapply touch:
	 * 1) if the FullScreenSView is not applied both draw && touch, it will be removed from the LayerManager
	 * 2) FullScreenSView stops callback processing touch-application's onTouch immediately
	 * */
	public void unapplyFullScreenTouch(HeavyWidgetHostView applicant, MotionEventApplication mea){
		FullScreenSView fullScreenSView = mAppliedRes.get(applicant);
		if(fullScreenSView != null){
			fullScreenSView.setMotionEventApplication(null);
			if(fullScreenSView.isEmptyShell()){
				removeFullScreenFromLayerManager(fullScreenSView);
				mAppliedRes.remove(applicant);
			}
		}
	}
	
	
	public void reset(){
		Collection<FullScreenSView> entrySet = mAppliedRes.values();
		// Both handlers are cleared before each removal, so a layer still referenced elsewhere
		// draws nothing and returns false for touches. The map is cleared only after the loop, so
		// it is not changed while its values are iterated.
		for(FullScreenSView hostView: entrySet){
			hostView.setDrawApplication(null);
			hostView.setMotionEventApplication(null);
			removeFullScreenFromLayerManager(hostView);
		}
		mAppliedRes.clear();
	}
	
	public static class FullScreenSView extends Layer{
		protected static SView.TriggerListener dummyListener = new SView.TriggerListenerAdapter();   
		private DrawApplication mDrawApplication = null;
		private MotionEventApplication mMotionEventApplication = null;
		
		FullScreenSView(){
			// Every layer enables itself with the one shared dummyListener instance.
			enable(dummyListener, 1);
		}
		
		public void setDrawApplication(DrawApplication da){
			mDrawApplication = da;
		}
		
		public void setMotionEventApplication(MotionEventApplication mea){
			mMotionEventApplication = mea;
		}
		
		@Override
		public void onDraw(Canvas c){
			if(mDrawApplication != null){
				mDrawApplication.draw(c);
			}
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// With no touch handler the event is reported as not handled.
			return mMotionEventApplication != null ? mMotionEventApplication.onTouch(event) : false;
		}
		
		@Override
		public boolean isEnabledRecvOrigEvent() {
			return true;
		}
		
		@Override
		public SView copy() {
			return null;
		}
		
		/**
		 * True once neither handler is set; the unapply methods remove the layer exactly then.
		 */
		public boolean isEmptyShell(){
			return (mMotionEventApplication == null && mDrawApplication == null);
		}
		
		@Override
		public String getTag(){
			return "FullScreenSView";
		}
		
	}
	
}
