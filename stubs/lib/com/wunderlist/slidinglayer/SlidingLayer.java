package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the wunderlist SlidingLayer library (not served): a layer that is hidden when
 * closed and shown when opened, without the sliding animation. Its place comes from its layout
 * params.
 */
public class SlidingLayer extends FrameLayout {
	public static final int STICK_TO_BOTTOM = -4;

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	// Without the animation the side the layer slides from changes nothing.
	public void setStickTo(int stickTo) {
	}

	public boolean isOpened() {
		return getVisibility() == VISIBLE;
	}

	public void openLayer(boolean smoothAnim) {
		setVisibility(VISIBLE);
	}

	public void closeLayer(boolean smoothAnim) {
		setVisibility(GONE);
	}
}
