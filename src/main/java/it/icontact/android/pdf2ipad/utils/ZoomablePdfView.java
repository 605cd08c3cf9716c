package it.icontact.android.pdf2ipad.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Disegna una pagina PDF (SINGLE) o due affiancate (DOUBLE) adattate alla view, con zoom a due
 * dita e spostamento. Le matrici passate al listener portano le coordinate della pagina (punti,
 * origine in alto a sinistra) sulla view: matrix per la pagina sinistra o unica, matrixDx per la
 * destra (null in SINGLE).
 */
public class ZoomablePdfView extends View {

	public interface ScaleListener {
		void scaleChanged(float newScale, Matrix matrix, Matrix matrixDx);

		void moveChanged(Matrix matrix, Matrix matrixDx);

		void minimumZoom(boolean isMinimumZoom);

		void endMove(Matrix matrix, Matrix matrixDx);
	}

	public enum View_mode {
		SINGLE, DOUBLE
	}

	private static final float MAX_SCALE = 4f;
	private View_mode view_mode = View_mode.SINGLE;
	private PdfRenderer.Page pageSx;
	private PdfRenderer.Page pageDx;
	private final List<PdfRenderer> renderers = new ArrayList<PdfRenderer>();
	private Matrix base = new Matrix();  // pagine adattate alla view
	private Matrix zoom = new Matrix();  // zoom e spostamento dell'utente
	private Matrix matrix = new Matrix();
	private Matrix matrixDx = new Matrix();
	private float currentScale = 1f;
	private boolean firstDraw = true;
	private boolean moved = false;
	private Bitmap bitmap;
	private boolean rendered = false;
	private ScaleListener scaleListener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector panDetector;

	public ZoomablePdfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newScale = Math.max(1f, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
				zoom.postScale(newScale / currentScale, newScale / currentScale, detector.getFocusX(), detector.getFocusY());
				currentScale = newScale;
				moved = true;
				update();
				if (scaleListener != null)
					scaleListener.scaleChanged(currentScale, new Matrix(matrix), dxCopy());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (scaleListener != null)
					scaleListener.minimumZoom(currentScale <= 1f);
			}
		});
		panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				zoom.postTranslate(-dx, -dy);
				update();
				if (scaleListener != null)
					scaleListener.moveChanged(new Matrix(matrix), dxCopy());
				return true;
			}
		});
	}

	public void setScaleListener(ScaleListener listener) {
		scaleListener = listener;
	}

	public void setView_mode(View_mode mode) {
		view_mode = mode;
	}

	public void setPdfPage(PdfRenderer.Page page) {
		setPdfPageSx(page);
	}

	public void setPdfPageSx(PdfRenderer.Page page) {
		pageSx = page;
		rendered = false;
		invalidate();
	}

	public void setPdfPageDx(PdfRenderer.Page page) {
		pageDx = page;
		rendered = false;
		invalidate();
	}

	/**
	 * Al prossimo disegno le pagine sono adattate di nuovo alla view, con la scala corrente.
	 */
	public void setFirstDraw(boolean firstDraw) {
		this.firstDraw = firstDraw;
		invalidate();
	}

	public float getCurrentScale() {
		return currentScale;
	}

	public void setCurrentScale(float scale) {
		currentScale = scale;
		firstDraw = true;
		invalidate();
	}

	/**
	 * Il renderer da cui viene una pagina data alla view: si chiude, con il suo file, dopo le pagine.
	 */
	public void addRenderer(PdfRenderer renderer) {
		renderers.add(renderer);
	}

	/**
	 * Chiude le pagine e poi i loro renderer.
	 */
	public void closePages() {
		if (pageSx != null)
			pageSx.close();
		if (pageDx != null)
			pageDx.close();
		pageSx = null;
		pageDx = null;
		for (PdfRenderer renderer : renderers)
			renderer.close();
		renderers.clear();
	}

	/**
	 * Chiude le pagine e libera la bitmap disegnata.
	 */
	public void destroy() {
		closePages();
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
		currentScale = 1f;
		firstDraw = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress() && panDetector.onTouchEvent(event))
			moved = true;
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moved) {
			moved = false;
			if (scaleListener != null)
				scaleListener.endMove(new Matrix(matrix), dxCopy());
		}
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF r = contentRect();
		return currentScale > 1f && r != null && (direction > 0 ? r.right > getWidth() + 1 : r.left < -1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pageSx == null || getWidth() == 0 || getHeight() == 0)
			return;
		if (firstDraw) {
			firstDraw = false;
			fitPages();
			if (scaleListener != null)
				scaleListener.endMove(new Matrix(matrix), dxCopy());
		}
		if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			rendered = false;
		}
		if (!rendered) {
			bitmap.eraseColor(Color.WHITE);
			pageSx.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			if (isDouble())
				pageDx.render(bitmap, null, matrixDx, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			rendered = true;
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	private boolean isDouble() {
		return view_mode == View_mode.DOUBLE && pageDx != null;
	}

	private Matrix dxCopy() {
		return isDouble() ? new Matrix(matrixDx) : null;
	}

	// Pagine intere e centrate nella view, poi la scala corrente attorno al centro
	private void fitPages() {
		RectF pages = pagesRect();
		float w = pages.width();
		float h = pages.height();
		float s = Math.min(getWidth() / w, getHeight() / h);
		base.setScale(s, s);
		base.postTranslate((getWidth() - w * s) / 2, (getHeight() - h * s) / 2);
		zoom.setScale(currentScale, currentScale, getWidth() / 2f, getHeight() / 2f);
		update();
	}

	// Ricalcola le matrici senza lasciare bordi vuoti e ridisegna
	private void update() {
		RectF r = contentRect();
		if (r != null)
			zoom.postTranslate(ZoomableImageView.offset(r.left, r.right, getWidth()),
					ZoomableImageView.offset(r.top, r.bottom, getHeight()));
		matrix.set(base);
		matrix.postConcat(zoom);
		if (pageSx != null) {
			matrixDx.set(matrix);
			matrixDx.preTranslate(pageSx.getWidth(), 0);
		}
		rendered = false;
		invalidate();
	}

	private RectF contentRect() {
		if (pageSx == null)
			return null;
		Matrix m = new Matrix(base);
		m.postConcat(zoom);
		RectF r = pagesRect();
		m.mapRect(r);
		return r;
	}

	// Le pagine affiancate, in punti
	private RectF pagesRect() {
		return new RectF(0, 0, pageSx.getWidth() + (isDouble() ? pageDx.getWidth() : 0),
				isDouble() ? Math.max(pageSx.getHeight(), pageDx.getHeight()) : pageSx.getHeight());
	}
}
