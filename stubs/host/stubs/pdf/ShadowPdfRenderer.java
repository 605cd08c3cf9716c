// Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer over pdfium), which the
// host (Robolectric) lacks: the document is read and its pages rendered with PDFBox.
package stubs.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

	@RealObject
	private PdfRenderer realRenderer;
	PDDocument document;
	private ParcelFileDescriptor input;

	/** Like the device's, the renderer owns the descriptor: close() closes it. */
	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		this.input = input;
		document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
	}

	@Implementation
	protected int getPageCount() {
		return document.getNumberOfPages();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() throws IOException {
		document.close();
		input.close();
	}

	@Implementation
	protected void finalize() {
	}
}
