/*
 * A TextView that always reports itself as focused and ignores focus-loss callbacks, so behaviour
 * that runs only on focused text, such as the marquee, keeps running.
 */
package com.altaro.quranpak;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context)
	{
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}
	
	/**
	 * Loss of view or window focus is never passed on to TextView, so it never sees the text lose
	 * focus.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}

}
