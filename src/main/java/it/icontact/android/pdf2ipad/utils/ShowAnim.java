/*
 * An Animation that resizes a view's height. Each frame sets the layout height between the height
 * read at construction and the target, then asks for a new layout.
 */
package it.icontact.android.pdf2ipad.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Porta l'altezza della view da quella attuale a targetHeight (0 la chiude), dopo startOffset ms.
 */
public class ShowAnim extends Animation {

	private View view;
	private int startHeight;
	private int targetHeight;

	public ShowAnim(View view, int targetHeight, int startOffset) {
		this.view = view;
		this.targetHeight = targetHeight;
		this.startHeight = view.getHeight();
		setStartOffset(startOffset);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Going from 200 to 0 px, the height at interpolated time 0.25 is 200 + (0 - 200) * 0.25 =
		// 150.
		view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
