/*
 * Holds the ViewShadow wrappers of heavy widgets and passes launcher events on to each one's
 * HeavyWidgetHostView. It calls the interface methods directly, with no reflection, so an
 * exception from any host view reaches the caller and stops the remaining notifications. Broadcast
 * events go to every registered widget in registration order. Drag events go only to the shadow
 * passed in, which must already be registered.
 */
package com.obtatec.launcher.heavywidget;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.debug.Debug;
import com.obtatec.launcher.viewshadow.ViewShadow;

import java.util.ArrayList;

/**
 * Heavy Widget Host 全局管理类<br />
 *
 * GN Launcher 中所有产生的 Heavy Widget 都将有机会被 {@link HeavyWidgetHostManager HeavyWidgetHostManager} 管理。<br />
 * 当 GN Launcher 清除资源，初始化每一屏界面或者当前的应用程序发生改变时，
 * 或者 GN Launcher 发生其他事件时,<br />
 * 这些事件都会通过这个 {@link HeavyWidgetHostManager HeavyWidgetHostManager} 对象向
 * 注册的 Heavy Widget 发送通知
 *
 * @see     HeavyWidgetHostView
 */
public class HeavyWidgetHostManager {
	/**
	 * Registration order is the order in which broadcasts reach the widgets.
	 */
	ArrayList<ViewShadow> mHeavyWidgets = new ArrayList<ViewShadow>();

	/**
	 * 获得 HeavyWidgetHostManager.<br />
     *
	 * @return 全局唯一的 Heavy Widget Host 管理器
	 */
	public static HeavyWidgetHostManager getInstance(){
		// Created on the first call; later calls return the same stored manager.
		if(G.mHeavyWidgetHostManager == null){
			G.mHeavyWidgetHostManager = new HeavyWidgetHostManager();
		}
		return G.mHeavyWidgetHostManager;
	}

	/**
	 * 注册一个 Heavy Widget.<br />
	 *
	 * 注册后的对象将被 HeavyWidgetHostManager 统一管理
	 * @param vs 被包装的 Heavy Widget 实例对象
	 */
	public void register(ViewShadow vs){
		Debug.t("vs="+vs+",mHeavyWidgets.size="+mHeavyWidgets.size());
		Debug.asserts(!mHeavyWidgets.contains(vs), "vs="+vs);
		mHeavyWidgets.add(vs);
	}

	/**
	 * 反注册一个 Heavy Widget.<br />
	 *
	 * 反注册后的对象不会再被 HeavyWidgetHostManager 管理<br />
	 *
	 * @param vs 被包装的 Heavy Widget 实例对象
	 */
	public void unregister(ViewShadow vs){
		Debug.t("vs="+vs+",mHeavyWidgets.size="+mHeavyWidgets.size());
		Debug.asserts(mHeavyWidgets.contains(vs), "vs="+vs);
		mHeavyWidgets.remove(vs);
	}

	/**
	 * 通知所有注册的 Heavy Widget 屏幕切换<br />
	 *
	 * Heavy Widget 可以停止或开启一些性能无关的动画或者绘画等事件<br />
	 *
	 * @param currentScreenId 当前屏幕id
	 */
	public void onScreenChange(int currentScreenId){
		Debug.t("currentScreenId="+currentScreenId+",mHeavyWidgets.size="+mHeavyWidgets.size());
		// Each widget gets both the newly shown screen id and the screen id of its own cell, so it
		// can tell whether it is now visible. For example, a widget on screen 2 gets (2, 2) when
		// screen 2 is shown and (0, 2) when screen 0 is shown. Every shadow must have a non-null
		// host view and cell.
		for(ViewShadow vs: mHeavyWidgets){
			HeavyWidgetHostView hw = vs.getHeavyWidgetHostView();
			hw.onScreenChange(currentScreenId, vs.getCell().mScreenId);
		}
	}

	/**
	 * 通知所有注册的 Heavy Widget 桌面不可见(如 ：进入 app 等等)<br />
	 *
	 * 当桌面不可见的时候，Heavy Widget 可以停止或开启一些性能无关的动画或者绘画等事件<br />
	 *
	 * @see     #onDesktopShow
	 */
	public void onDesktopHide(){
		Debug.t("mHeavyWidgets.size="+mHeavyWidgets.size());
		for(ViewShadow vs: mHeavyWidgets){
			HeavyWidgetHostView hw = vs.getHeavyWidgetHostView();
			hw.onDesktopHide();
		}
	}

	/**
	 * 通知所有注册的 Heavy Widget 桌面可见(如 ：退出 app 等等)<br />
	 *
	 * 当桌面可见的时候，Heavy Widget 可以停止或开启一些性能无关的动画或者绘画等事件<br />
	 *
	 * @see     #onDesktopHide
     */
	public void onDesktopShow(){
		Debug.t("mHeavyWidgets.size="+mHeavyWidgets.size());
		for(ViewShadow vs: mHeavyWidgets){
			HeavyWidgetHostView hw = vs.getHeavyWidgetHostView();
			hw.onDesktopShow();
		}
	}

	/**
	 * 通知所有注册的 Heavy Widget 道具效果开始<br />
	 *
	 * @see     #onEffectEnd
	 */
	public void onEffectStart(){
		Debug.t("mHeavyWidgets.size="+mHeavyWidgets.size());
		for(ViewShadow vs: mHeavyWidgets){
			HeavyWidgetHostView hw = vs.getHeavyWidgetHostView();
			hw.onEffectStart();
		}
	}

	/**
	 * 通知所有注册的 Heavy Widget 道具效果结束<br />
	 *
	 * @see     #onEffectStart
	 */
	public void onEffectEnd(){
		Debug.t("mHeavyWidgets.size="+mHeavyWidgets.size());
		for(ViewShadow vs: mHeavyWidgets){
			HeavyWidgetHostView hw = vs.getHeavyWidgetHostView();
			hw.onEffectEnd();
		}
	}

	/**
	 * 通知某个特定的 Heavy Widget drag 发生<br />
	 *
	 * @see     #onDragEnd
	 */
	public void onDragStart(ViewShadow vs){
		Debug.t("mHeavyWidgets.size="+mHeavyWidgets.size()+",vs="+vs);
		Debug.asserts(mHeavyWidgets.contains(vs), "vs="+vs);
		HeavyWidgetHostView hw = vs.getHeavyWidgetHostView();
		// The shadow itself is passed on, so the host view gets the same wrapper that is being
		// dragged.
		hw.onDragStart(vs);
	}

	/**
	 * 通知某个特定的 Heavy Widget drag 结束<br />
	 *
	 * @see     #onDragStart
	 */
	public void onDragEnd(ViewShadow vs){
		Debug.t("mHeavyWidgets.size="+mHeavyWidgets.size()+",vs="+vs);
		Debug.asserts(mHeavyWidgets.contains(vs), "vs="+vs);
		HeavyWidgetHostView hw = vs.getHeavyWidgetHostView();
		hw.onDragEnd(vs);
	}

	/**
	 * 清空所有注册的 Heavy Widget<br />
	 */
	public void reset(){
		Debug.t("mHeavyWidgets.size="+mHeavyWidgets.size());
		// Calls reset() on each host view, then drops the references.
		for(ViewShadow vs: mHeavyWidgets){
			HeavyWidgetHostView hw = vs.getHeavyWidgetHostView();
			hw.reset();
		}
		mHeavyWidgets.clear();
	}

}
