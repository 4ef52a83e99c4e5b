package com.obtatec.launcher.heavywidget;

import com.obtatec.launcher.viewshadow.ViewShadow;

/**
 * Heavy Widget 生成 View View.<br />
 *
 *	HeavyWidgetHostView 做为 Heavy Widget 的真实 View 对象<br />
 *  Heavy Widget 自身应该 implements HeavyWidgetHostView 接口<br />
 *	Heavy Widget 将产生一个特殊的 HeavyWidgetHostView 对象，
 * 这个对象将被包装在 Shadow 层<br />
 * 这些被包装的 HeavyWidgetHostView 随后将被统一添加或者删除管理 
 *
 * @see HeavyWidgetHostCreator
 * */
public interface HeavyWidgetHostView {
	/**
	 * 当屏幕发生变化的时候，调用这个方法<br />
	 *
	 * @param currentScreenId 当前屏幕对应的 id
	 * @param curScreenId 被通知的 Heavy Widget 所在屏幕 id
	 * */
	void onScreenChange(int currentScreenId, int curScreenId);

	/**
	 * 当桌面不可见时(如 ：进入 app 等等），调用这个方法<br />
	 *
	 * */
	void onDesktopHide();


	/**
	 * 当桌面可见时(如 ：退出 app 等等)，调用这个方法<br />
	 *
	 * */
	void onDesktopShow();

	/**
	 * 当桌面发生道具效果，调用这个方法<br />
	 * @see #onEffectEnd
	 */
	void onEffectStart();

	/**
	 * 当桌面的道具效果结束，调用这个方法<br />
	 * @see #onEffectStart
	 */
	void onEffectEnd();

	/**
	 * 当 manager 要重置 widget 时，会调用这个方法<br />
	 */
	void reset();

	/**
	 * 当一个 SView 被拖动时，调用这个方法<br />
	 * 发送的是被 ViewShadow 包装后的实例<br />
	 * @param vs 被拖动的 SView 对象
	 * @see #onDragEnd
	 */
	void onDragStart(ViewShadow vs);

	/**
	 * 当一个 SView 拖动结束时，调用这个方法<br />
	 * 发送的是被 ViewShadow 包装后的实例<br />
	 * @param vs 被拖动的 SView 对象
	 * @see #onDragStart
	 */
	void onDragEnd(ViewShadow vs);
}
