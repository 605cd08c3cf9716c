/*
 * An ImageView drawn through its own Matrix. fitImage centres the whole image at scale 1 whenever
 * the drawable or the size changes; pinches scale it between 1 and MAX_SCALE around the fingers,
 * and drags move it. After each change, fixTranslation uses offset to centre an axis that is
 * smaller than the view, or to close empty margins. canScrollHorizontally tells a parent pager
 * whether a zoomed image still has a hidden edge.
 */
package it.icontact.android.pdf2ipad.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView con zoom a due dita e spostamento: l'immagine parte adattata alla view (scala 1) e
 * si ingrandisce fino a MAX_SCALE. Ingrandita, trattiene lo scorrimento orizzontale finche' ha
 * bordo da mostrare, poi lo lascia al pager.
 */
public class ZoomableImageView extends ImageView {

	public interface ScaleListener {
		void scaleChanged(float newScale);

		void minimumZoom(boolean isMinimumZoom);
	}

	private static final float MAX_SCALE = 4f;
	private Matrix matrix = new Matrix();
	/**
	 * Relative to the fitted image: 1 means fitted to the view, not the bitmap's own pixels.
	 */
	private float scale = 1f;
	private ScaleListener scaleListener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector panDetector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// At scale 3, a factor of 2 gives 6, which is capped at 4, so the matrix is scaled
				// by 4/3 around the focus point.
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
				scale = newScale;
				fixTranslation();
				if (scaleListener != null)
					scaleListener.scaleChanged(scale);
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (scaleListener != null)
					scaleListener.minimumZoom(scale <= 1f);
			}
		});
		panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				matrix.postTranslate(-dx, -dy);
				fixTranslation();
				return true;
			}
		});
	}

	public void setScaleListener(ScaleListener listener) {
		scaleListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Drags are ignored while a pinch is in progress; returning true keeps the whole gesture
		// in this view.
		if (!scaleDetector.isInProgress())
			panDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF r = imageRect();
		// The 1 px margin absorbs rounding. At scale 1, or when that side's edge lies within 1 px
		// of the view's border, the swipe is left to the parent.
		return scale > 1f && r != null && (direction > 0 ? r.right > getWidth() + 1 : r.left < -1);
	}

	/**
	 * Libera la bitmap mostrata.
	 */
	public void destroy() {
		Drawable d = getDrawable();
		// The drawable is taken before it is cleared, so its bitmap is recycled only once the view
		// no longer draws it.
		setImageDrawable(null);
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
			((BitmapDrawable) d).getBitmap().recycle();
	}

	// Scala 1: l'immagine intera, centrata nella view
	private void fitImage() {
		Drawable d = getDrawable();
		// matrix is null if the superclass constructor sets a drawable before this class's fields
		// are initialised. A zero width means no layout yet; onSizeChanged fits the image later.
		if (matrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0)
			return;
		// For a 400x600 view and an 800x400 image, s = min(0.5, 1.5) = 0.5, so the image becomes
		// 400x200 and is moved down by 200.
		float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(s, s);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2, (getHeight() - d.getIntrinsicHeight() * s) / 2);
		scale = 1f;
		setImageMatrix(matrix);
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		if (d == null)
			return null;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		return r;
	}

	// Centra l'immagine se piu' piccola della view, altrimenti non lascia bordi vuoti
	private void fixTranslation() {
		RectF r = imageRect();
		if (r == null)
			return;
		matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	static float offset(float start, float end, int size) {
		// A 300 px image starting at 20 in a 400 px view gets +30, which centres it. A larger
		// image starting at 10 gets -10. One spanning -500 to 300 gets +100, so its right edge
		// meets 400. ZoomablePdfView uses this too.
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		return end < size ? size - end : 0;
	}
}
