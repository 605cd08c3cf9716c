/*
 * ViewPager whose swiping can be switched off. After disablePaging, both onTouchEvent and
 * onInterceptTouchEvent return false, so drags no longer change the page and events go to the
 * child views.
 */
package it.icontact.android.pdf2ipad.activities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.icontact.android.pdf2ipad.utils.ZoomableImageView;

public class PdfImagePager extends ViewPager {

	/** Content view */
	private ZoomableImageView content;

	/**
	 * Enable or disable paging
	 */
	private boolean isPagingEnabled = true;

	public PdfImagePager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PdfImagePager(Context context, AttributeSet attrs, ZoomableImageView content) {
		super(context, attrs);
		this.content = content;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return isPagingEnabled ? super.onTouchEvent(event) : false;

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean ris = false;
		if (isPagingEnabled) {
			try {
				// An exception thrown by ViewPager's interception is printed and counted as not
				// intercepted.
				ris = super.onInterceptTouchEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ris;

	}

	public void disablePaging() {
		// Nothing in this class sets the flag back to true, so paging stays off for this view.
		isPagingEnabled = false;
	}

}
