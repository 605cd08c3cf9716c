/*
 * Checks the launcher's catalogue: the categories and content rows it lists with their price
 * labels, a reload after a REFRESH broadcast, and what it shows while the content server is
 * stopped. label finds a row through its title text, and the tests that stop the server start a
 * new one in a finally block so later tests in the class still reach it.
 */
package it.icontact.android.pdf2ipad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import it.icontact.android.pdf2ipad.activities.MainActivity;
import it.icontact.android.pdf2ipad.utils.P2IProp;
import stubs.server.ContentServer;

public class CatalogueTest extends HostedTestBase {

	/** The price label of the content row titled title. */
	static String label(MainActivity main, String title) {
		// The title TextView's parent is taken as the row; if the title is not shown, findText
		// returns null and this throws.
		View row = (View) findText(main.getWindow().getDecorView(), title).getParent();
		return ((TextView) row.findViewById(R.id.hlistcontent_price)).getText().toString();
	}

	@Test
	public void launcherListsCategoriesAndContentsWithTheirLabels() {
		MainActivity main = launchMain();
		View screen = main.getWindow().getDecorView();
		assertNotNull(findText(screen, "Citta d'arte"));
		assertNotNull(findText(screen, "Viaggi"));
		assertEquals("Gratis", label(main, "Venezia e Firenze"));
		assertEquals("-", label(main, "Napoli"));
	}

	@Test
	public void refreshBroadcastReloadsTheCatalogue() {
		MainActivity main = launchMain();
		File cached = new File(P2IProp.getInstance().getBasePath(), "app.xml");
		// With the cached catalogue deleted, its reappearance proves the broadcast fetched it
		// again.
		assertTrue(cached.delete());
		main.sendBroadcast(new Intent("REFRESH"));
		waitFor(cached::exists);
	}

	@Test
	public void serverDownShowsTheAlertOrTheCachedCatalogue() throws Exception {
		launchMain();
		server.stop();
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			waitFor(() -> "Nessun contenuto disponibile".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

			// With the server still down, an installed content makes the launcher list the
			// catalogue, and that row reads Leggi.
			installSample("paid1");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(() -> findText(main.getWindow().getDecorView(), "Napoli") != null);
			assertEquals("Leggi", label(main, "Napoli"));

			// a broken cached catalogue: the alert, no crash
			Files.write(new File(P2IProp.getInstance().getBasePath(), "app.xml").toPath(), "<app><category".getBytes());
			Robolectric.buildActivity(MainActivity.class).setup();
			waitFor(() -> "Nessun contenuto disponibile".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		} finally {
			// A new server replaces the stopped one, because stopServer after the class stops
			// whatever the server field holds.
			server = ContentServer.start();
		}
	}
}
