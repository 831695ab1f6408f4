package com.mivovel.dlna;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that marquee
 * scrolling keeps running even when the view does not hold focus.
 */
public class AlwaysMarqueeTextView extends TextView {
	public AlwaysMarqueeTextView(Context context) {
		super(context);
	}

	public AlwaysMarqueeTextView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reporting focus unconditionally keeps the marquee scrolling while another view holds focus;
	 * any code that checks isFocused sees true too.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
