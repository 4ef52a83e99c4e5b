package com.obtatec.launcher.heavywidget;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.View;

/**
 * Heavy Widget 提供者.
 *
 *	GN Launcher 通过这里产生 Heavy Widget 的 View
 *
 * @see #canAdd(Context, int, AppWidgetProviderInfo)
 * @see #create(Context, int, AppWidgetProviderInfo)
 * */
public interface HeavyWidgetHostCreator {
	/**
	 * 根据传入的参数判断是否能够在该位置产生一个 Heavy Widget.<br />
	 *
	 * @param context 上下文
	 * @param widgetId Heavy Widget 唯一 appWidget id
	 * @param info Heavy Widget 资料
	 * @return 能够在改位置上产生这个 Heavy Widget 么？
	 * */
	boolean canAdd(Context context, int widgetId, AppWidgetProviderInfo info);
	
	/**
	 * 根据传入的参数产生一个 Heavy Widget.<br />
	 *
	 * @param context 上下文
	 * @param widgetId Heavy Widget 唯一 appWidget id
	 * @param info Heavy Widget 资料
	 * @return 传入参数信息产生的内容
	 * */
	View create(Context context, int widgetId, AppWidgetProviderInfo info);
}
