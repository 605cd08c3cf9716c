/*
 * Exercises a content's life cycle from the launcher rows: a free content is downloaded and
 * installed, a failed or offline tap leaves nothing behind, and delete asks before removing files
 * and record. Checks go through the row's price label, the content's folder under the applications
 * path and P2IProp's installed list, waiting on the main looper where the download's answers
 * arrive.
 */
package it.icontact.android.pdf2ipad;

import static it.icontact.android.pdf2ipad.CatalogueTest.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.icontact.android.pdf2ipad.activities.MainActivity;
import it.icontact.android.pdf2ipad.utils.P2IProp;
import stubs.server.ContentServer;

/** Download, install and delete of a content from the launcher. */
public class ContentsTest extends HostedTestBase {

	/**
	 * The row is the title TextView's parent, found as in CatalogueTest.label.
	 */
	static View row(MainActivity main, String title) {
		return (View) findText(main.getWindow().getDecorView(), title).getParent();
	}

	static File contentDir(String id) {
		return new File(P2IProp.getInstance().getApplicationsPath(), id);
	}

	@Test
	public void tapDownloadsAndInstallsAFreeContent() {
		MainActivity main = launchMain();
		row(main, "Venezia e Firenze").performClick();
		// The first tap only turns the label to Download; the second starts the download and shows
		// the progress dialog.
		assertEquals("Download", label(main, "Venezia e Firenze"));
		row(main, "Venezia e Firenze").performClick();
		assertEquals("Download in corso", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		waitFor(() -> label(main, "Venezia e Firenze").equals("Leggi"));
		assertTrue(new File(contentDir("free1"), "document.plist").exists());
		assertTrue(P2IProp.getInstance().getInstalledApps().contains("free1"));
		// A fresh launcher still reads Leggi, so the installed state outlives the activity that
		// downloaded it.
		assertEquals("Leggi", label(launchMain(), "Venezia e Firenze"));
	}

	/** The list reuses the row for another content before the download ends: that row keeps its own state. */
	@Test
	public void downloadEndsOnItsContentNotOnTheReusedRow() {
		MainActivity main = launchMain();
		View row = row(main, "Venezia e Firenze");
		row.performClick();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// Rebinds the same row view to list position 1 while the download runs, the way a
		// scrolling list reuses rows.
		list.getAdapter().getView(1, row, list);
		waitFor(() -> P2IProp.getInstance().getInstalledApps().contains("free1"));
		// After the download ends the reused row must still show Roma and its - label, untouched
		// by free1's result.
		assertEquals("Roma", ((TextView) row.findViewById(R.id.hlistcontent_text)).getText().toString());
		assertEquals("-", ((TextView) row.findViewById(R.id.hlistcontent_price)).getText().toString());
	}

	@Test
	public void failedDownloadLeavesNothingInstalled() throws Exception {
		MainActivity main = launchMain();
		server.stop();
		try {
			row(main, "Venezia e Firenze").performClick();
			// Waits until the row reads Gratis, the free content's label, meaning the failure has
			// been handled.
			waitFor(() -> label(main, "Venezia e Firenze").equals("Gratis"));
			assertFalse(contentDir("free1").exists());
			assertFalse(P2IProp.getInstance().getInstalledApps().contains("free1"));
		} finally {
			server = ContentServer.start();
		}
	}

	@Test
	public void tapWithoutNetworkShowsTheToast() {
		MainActivity main = launchMain();
		// A null active network makes the connectivity service report no connection.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		row(main, "Venezia e Firenze").performClick();
		assertEquals("Nessuna connessione a internet", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAsksAndRemovesFilesAndRecord() throws Exception {
		installSample("free1");
		MainActivity main = launchMain();
		View delete = row(main, "Venezia e Firenze").findViewById(R.id.hlistcontent_delete);

		delete.performClick();
		// Negative answer: the dialog closes and the content's folder stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(contentDir("free1").exists());

		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Eliminare il contenuto?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Positive answer: the deletion completes on the looper, after which folder and record are
		// gone and the label is back to Gratis.
		waitFor(() -> !contentDir("free1").exists());
		assertFalse(P2IProp.getInstance().getInstalledApps().contains("free1"));
		assertEquals("Gratis", label(main, "Venezia e Firenze"));
	}
}
