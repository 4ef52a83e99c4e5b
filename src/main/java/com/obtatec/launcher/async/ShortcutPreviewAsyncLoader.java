/*
 * Image loader whose worker fetches the full-resolution icon for a ResolveInfo through
 * G.getFullResIcon. The worker reads mResolveInfo only when load runs.
 */
package com.obtatec.launcher.async;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.G;

public class ShortcutPreviewAsyncLoader extends ImageAsyncLoader{
	ResolveInfo mResolveInfo;
	
	public ShortcutPreviewAsyncLoader(){
		setWorker(new AsyncLoaderWorker() {
			
			@Override
			public Drawable load() {
				CDrawable d = getShortcutPreview(mResolveInfo);
				return d;
			}
		});
	}
	
	public ShortcutPreviewAsyncLoader(ResolveInfo info) {
		this();
		setResolveInfo(info);
	}
	
	/**
	 * The info must be set before the task starts, since the worker reads the field at load time.
	 */
	public void setResolveInfo(ResolveInfo info){
		mResolveInfo = info;
	}
	
	private CDrawable getShortcutPreview(ResolveInfo info) {
		CDrawable d = G.getFullResIcon(info);
		return d;
	}
}
