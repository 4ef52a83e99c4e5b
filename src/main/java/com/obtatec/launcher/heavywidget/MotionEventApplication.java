package com.obtatec.launcher.heavywidget;

import android.view.MotionEvent;

/**
 * Heavy Widget 向桌面请求全屏显示是否能够处理点击事件.
 *
 *	Heavy Widget 向桌面注册的触摸事件.<br />
 *	Heavy Widget 可以使用这个来填充到桌面 Layer 中<br />
 *
 * @see		DrawApplication
 * @see		ResourceApplicant
  * */
public interface MotionEventApplication{
	/**
	 * Heavy Widget 向外部注册的触摸事件.<br />
	 *
	 * Heavy Widget 向外部申请所有触摸事件处理，同时会向 GN Launcher 注册一个 <code>MotionEventApplication</code> 对象.<br />
	 * 这样桌面会在对应的 Layer 中有机会处理接受触摸事件，Heavy Widget 也会获得触摸事件<br />
	 *
	 * @param me 触摸事件
	 * @return 是否处理了当前的触摸事件?<br />
	 * */
	boolean onTouch(MotionEvent me);
}
