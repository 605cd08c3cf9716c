// Stand-in for a page of the device's PDF renderer (android.graphics.pdf.PdfRenderer.Page): size in
// points and rendering into the bitmap's pixels, both through PDFBox.
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {

	private PDDocument document;
	private int index;

	@Implementation
	protected void __constructor__(PdfRenderer renderer, int index) {
		document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
		this.index = index;
	}

	@Implementation
	protected int getWidth() {
		return (int) box().getWidth();
	}

	@Implementation
	protected int getHeight() {
		return (int) box().getHeight();
	}

	/** Draws the page over the bitmap: page points through transform, or stretched to the clip. */
	@Implementation
	protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
		// renderMode is ignored and the bitmap's config is not checked here; the platform's render
		// throws IllegalArgumentException for other modes or a bitmap that is not ARGB_8888.
		int w = destination.getWidth(), h = destination.getHeight();
		int[] pixels = new int[w * h];
		destination.getPixels(pixels, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setBackground(Color.WHITE); // PDFBox clears the page area with it: white paper
		Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
		g.clipRect(clip.left, clip.top, clip.width(), clip.height());
		if (transform != null) {
			float[] v = new float[9];
			transform.getValues(v);
			g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
					v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
		} else {
			g.translate(clip.left, clip.top);
			g.scale(clip.width() / box().getWidth(), clip.height() / box().getHeight());
		}
		new PDFRenderer(document).renderPageToGraphics(index, g);
		g.dispose();
		image.getRGB(0, 0, w, h, pixels, 0, w);
		destination.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * This does nothing here, so a closed page still renders; the platform's page throws
	 * IllegalStateException once it is closed.
	 */
	@Implementation
	protected void close() {
	}

	@Implementation
	protected void finalize() {
	}

	private PDRectangle box() {
		return document.getPage(index).getCropBox();
	}
}
