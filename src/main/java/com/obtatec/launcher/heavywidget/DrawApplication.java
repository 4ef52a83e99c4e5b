package com.obtatec.launcher.heavywidget;

import android.graphics.Canvas;

/**
 * Heavy Widget 向桌面请求全屏显示.
 *
 *	Heavy Widget 向桌面注册的协议.<br />
 *	Heavy Widget 可以使用这个来填充到桌面 Layer 中<br />
 *
 * @see		MotionEventApplication
 * @see		ResourceApplicant
 */
public interface DrawApplication {
	/**
	 * Heavy Widget 向外部注册的绘画事件.<br />
	 *
	 * Heavy Widget 向桌面申请绘图，同时会向桌面注册一个 <code>DrawApplication</code> 对象<br />
	 * 这样桌面会在对应的 Layer 中有机会将全屏的画布给 Heavy Widget，
	 * Heavy Widget 也会触发 <code>DrawApplication</code> 对象的 draw 方法<br />
	 * Heavy Widget 可以根据画布信息画出想要的画面显示在桌面上
	 *
	 * @param c DrawApplication 获得的画布
	 * */
	void draw(Canvas c);
}
