/*
 * A LinearLayout that paints a dark rounded rectangle over its whole area before its children are
 * drawn, so they sit on a translucent panel.
 */
package it.icontact.android.pdf2ipad.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Pannello semitrasparente: un rettangolo arrotondato scuro sotto i figli.
 */
public class TransparentPanel extends LinearLayout {

	private Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TransparentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 180 out of 255, over gray 30, 30, 30.
		innerPaint.setARGB(180, 30, 30, 30);
		setWillNotDraw(false);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF drawRect = new RectF(0, 0, getWidth(), getHeight());
		// Corner radius is 5 px; drawing before super.dispatchDraw keeps the panel beneath the
		// children.
		canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
		super.dispatchDraw(canvas);
	}
}
