/*
 * Keeps a list of ViewShadow wrappers whose isGnWidget() is true and passes launcher events on to
 * the widget objects behind them. Each relay gets the object from getGnWidgetView() and calls a
 * public method by name through reflection, so a widget only needs methods with matching names and
 * parameter types, such as startCovered(int) or onScrollStart(). A shadow must be registered
 * before the per-widget calls, which check membership with Debug.asserts. reset() destroys every
 * widget and then empties the list.
 */
package com.obtatec.launcher.heavywidget;

import android.util.Log;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.Widget;
import com.obtatec.launcher.utils.debug.Debug;
import com.obtatec.launcher.viewshadow.ViewShadow;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class GnWidgetManager {
    ArrayList<ViewShadow> mGnWidgets = new ArrayList<ViewShadow>();

    /**
     * Creates the manager on the first call and returns that same stored instance on every later
     * call.
     */
    public static GnWidgetManager getInstance(){
        if(G.mGnWidgetManager == null){
            G.mGnWidgetManager = new GnWidgetManager();
        }
        return G.mGnWidgetManager;
    }
    
    public void register(ViewShadow vs){
        // Duplicates are checked because remove() in unregister drops only the first matching
        // entry.
        Debug.asserts(!mGnWidgets.contains(vs), "vs="+vs);
        Debug.asserts((boolean)vs.isGnWidget());
        mGnWidgets.add(vs);
    }
    
    public void unregister(ViewShadow vs){
        Debug.asserts((boolean)vs.isGnWidget());
        Debug.asserts(mGnWidgets.contains(vs), "vs="+vs);
        mGnWidgets.remove(vs);
    }
    
    public void onDesktopHide(int currentScreenId){
        // Every failure is caught and ignored, so one widget cannot keep the loop from reaching
        // the rest. This covers a missing public method with that name and an int parameter, or an
        // exception thrown inside the widget, which invoke wraps in InvocationTargetException.
        // Callbacks must not register or unregister while the loop runs, because the list iterator
        // sits outside the try.
        for(ViewShadow vs: mGnWidgets){
            Object hw = vs.getGnWidgetView();
            Method method;
            try {
                // getMethod needs the exact parameter type int, so a method taking Integer would
                // not be found; invoke unboxes the boxed currentScreenId again.
                method = hw.getClass().getMethod("startCovered", int.class);
                method.invoke(hw, currentScreenId);
            } catch (Exception e) {
            }
        }
    }
    
    public void onDesktopShow(int currentScreenId){
        for(ViewShadow vs: mGnWidgets){
            Object hw = vs.getGnWidgetView();
            Method method;
            try {
                method = hw.getClass().getMethod("stopCovered", int.class);
                method.invoke(hw, currentScreenId);
            } catch (Exception e) {
            }
        }
    }

    public void onEffectStart(){
        for(ViewShadow vs: mGnWidgets){
            Object hw = vs.getGnWidgetView();
            Method method;
            try {
				// An empty parameter array matches only a no-argument onScrollStart.
				method = hw.getClass().getMethod("onScrollStart", new Class[0]);
				method.invoke(hw, new Object[]{});
			} catch (Exception e) {
			}
        }
    }
    
    public void onEffectEnd(int currentScreenId){
        for(ViewShadow vs: mGnWidgets){
            Object hw = vs.getGnWidgetView();
            Method method;
            try {
                method = hw.getClass().getMethod("onScrollEnd", int.class);
                method.invoke(hw, currentScreenId);
            } catch (Exception e) {
            }
        }
    }
    
    public void onDragStart(ViewShadow vs){
    	Debug.asserts(mGnWidgets.contains(vs), "vs="+vs);
    	Object hw = vs.getGnWidgetView();
    	Method method;
    	try {
    		method = hw.getClass().getMethod("onStartDrag", new Class[0]);
    		method.invoke(hw, new Object[]{});
    	} catch (Exception e) {
    	}
    }

    public void onDragEnd(ViewShadow vs){
    	Object hw = vs.getGnWidgetView();
    	Method method;
    	try {
    		method = hw.getClass().getMethod("onStopDrag", new Class[0]);
    		method.invoke(hw, new Object[]{});
    	} catch (Exception e) {
    	}
    }

    public void setScreen(ViewShadow vs, int curScreen) {
        Debug.asserts((boolean)mGnWidgets.contains(vs));
        Object hw = vs.getGnWidgetView();
        Method method;
        try {
            method = hw.getClass().getMethod("setScreen", int.class);
            method.invoke(hw, curScreen);
        } catch (Exception e) {}
    }
    
    public void reset(){
        for(ViewShadow vs: mGnWidgets){
            Object hw = vs.getGnWidgetView();
            Method method;
            try {
				// onDestroy is called on every widget before the list is cleared.
				method = hw.getClass().getMethod("onDestroy", new Class[0]);
				method.invoke(hw, new Object[]{});
			} catch (Exception e) {
			}
        }
        mGnWidgets.clear();
    }
    
	public void setGnWigetPoi(ViewShadow vs, int[] loc) {
		Debug.asserts((boolean)mGnWidgets.contains(vs));
		Object hw = vs.getGnWidgetView();
		Method method;
		try {  //注意传入的 paramClass 和 loc 真实类型一定要保持一致
			method = hw.getClass().getMethod("setWigetPoi", new Class[] { int[].class });
			// loc is passed as the single argument, wrapped in an Object[] so the array itself
			// reaches setWigetPoi.
			method.invoke(hw, new Object[]{loc} );
		} catch (Exception e) {}
	}
	
    public void destroyGnWidget(ViewShadow vs){
        Debug.asserts((boolean)mGnWidgets.contains(vs));
        Object hw = vs.getGnWidgetView();
        Method method;
        Log.d("s", "will destroy ignwidget");
        try {
            // Only the widget is destroyed here; vs stays in the list until unregister is called
            // for it.
            method = hw.getClass().getMethod("onDestroy", new Class[0]);
            method.invoke(hw, new Object[]{});
        } catch (Exception e) {
        }
    }

    public void onPause(int curScreen) {
		for (ViewShadow vs : mGnWidgets) {
			Object hw = vs.getGnWidgetView();
			Method method;
			try {
				method = hw.getClass().getMethod("onPauseWhenShown", int.class);
				method.invoke(hw, curScreen);
			} catch (Exception e) {
			}
		}
    }

    public void onResume(int curScreen) {
		for (ViewShadow vs : mGnWidgets) {
			Object hw = vs.getGnWidgetView();
			Method method;
			try {
				method = hw.getClass().getMethod("onResumeWhenShown", int.class);
				method.invoke(hw, curScreen);
			} catch (Exception e) {
			}
		}
    }
    
    /**
     * Counts registered widgets whose runtime class is exactly the class of widget, so subclasses
     * are counted apart. widget itself counts only if it is already registered.
     */
    private int getInstanceCount(Object widget){
        int count = 0;
        Class claz = widget.getClass();
        for(ViewShadow vs: mGnWidgets){
            Object o = vs.getGnWidgetView();
            if(o.getClass() == claz){
                count++;
            }
        }
        return count;
    }
    
    
    public boolean canAddToGioneeLauncher(Object widget){
    	// 插件通过 getPermittedCount 声明允许的实例数，已有实例数未达到该数时才能添加
        boolean result = false;
        Class claz = widget.getClass();
        int count = getInstanceCount(widget);
        try {
            // Example: getPermittedCount returns 2 and one instance of that class is registered,
            // so 2 > 1 and the result is true; with two registered it is false. A missing method,
            // a null or non-Integer return, or any other failure leaves the result false.
            Method method = claz.getMethod("getPermittedCount", new Class[0]);
            Integer permittedCount = (Integer) method.invoke(widget, new Object[0]);
            if(permittedCount.intValue() > count){
                result = true;
            }
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }
    
    public boolean has(ViewShadow vs){
        return mGnWidgets.contains(vs);
    }
    
    
    public ViewShadow findInstanceByWidgetInfo(Widget winfo){
    	//找相同的插件实例（同一个provider）
        ViewShadow result = null;
        // Returns the first registered shadow whose provider equals winfo's, or null when none
        // match or the list is empty. The cast needs every registered shadow's getInfo() to be a
        // Widget.
        for(ViewShadow vs: mGnWidgets){
            Widget w = (Widget)vs.getInfo();
            if(w.mWidgetInfo.provider.equals(winfo.mWidgetInfo.provider)){
                result = vs;
                break;
            }
        }
        return result;
    }
    
}
