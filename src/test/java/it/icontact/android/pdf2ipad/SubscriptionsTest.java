/*
 * Tests drive the launcher's subscription layer against the local ContentServer. openLayer opens
 * the sliding panel, sendCode submits an offline code, and storeCancels answers the store's
 * purchase screen without paying. Each test then reads the catalogue labels through
 * CatalogueTest.label to see whether a content became free ("Gratis"), stayed locked ("-") or
 * became downloadable ("Scarica"). The inherited server field is replaced inside two tests, so
 * each of them restarts a server with the default catalogue in a finally block before the next
 * test runs. The paid-store test also resets PaidStore and server.subscriptions.
 */
package it.icontact.android.pdf2ipad;

import static it.icontact.android.pdf2ipad.CatalogueTest.label;
import static it.icontact.android.pdf2ipad.ContentsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import it.apph.android.billing.util.IabHelper;
import it.apph.android.billing.util.PaidStore;
import it.icontact.android.pdf2ipad.activities.MainActivity;
import it.icontact.android.pdf2ipad.utils.P2IProp;
import stubs.server.ContentServer;

/** Offline subscription code, store subscriptions and purchases, from the launcher. */
public class SubscriptionsTest extends HostedTestBase {

	static View openLayer(MainActivity main) {
		// The subscriptions button is what slides the layer in; the assertion makes every caller
		// fail here if it did not open.
		main.findViewById(R.id.main_btn_abbonamenti).performClick();
		View layer = main.findViewById(R.id.main_slidingLayer);
		assertEquals(View.VISIBLE, layer.getVisibility());
		return layer;
	}

	static String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void sendCode(MainActivity main, View layer, String code) {
		// The entry labelled Accedi is clicked before the code field is filled, and the tests
		// later wait until this label can be found again before reading the alert.
		findText(layer, "Accedi").performClick();
		((EditText) main.findViewById(R.id.offline_subs_username_edittext)).setText(code);
		main.findViewById(R.id.offline_subs_btn).performClick();
	}

	/** The store's purchase screen was started for sku; the user leaves it without paying. */
	static void storeCancels(MainActivity main, String sku) {
		// The store's screen must have been started for a result; its SKU extra names the product
		// the app tried to sell.
		Intent buy = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(sku, buy.getStringExtra(IabHelper.EXTRA_SKU));
		// A cancelled result with no data stands for leaving without paying, so nothing must be
		// unlocked afterwards.
		shadowOf(main).receiveResult(buy, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void offlineCodeUnlocksTheCatalogueUntilExit() throws Exception {
		MainActivity main = launchMain();
		View layer = openLayer(main);
		// With the server down the code cannot be checked at all, which gives the
		// verification-error alert rather than "Codice non trovato".
		server.stop();
		try {
			sendCode(main, layer, "ABBONATO2026");
			waitFor(() -> findText(layer, "Accedi") != null);
			assertEquals("Errore nella verifica del codice", alertText());
		} finally {
			// Restarting in finally puts the shared server back even when an assertion above
			// fails.
			server = ContentServer.start();
		}
		// A code the server does not know gives "Codice non trovato" and leaves the subscription
		// content Roma locked.
		sendCode(main, layer, "SCONOSCIUTO");
		waitFor(() -> findText(layer, "Accedi") != null);
		assertEquals("Codice non trovato", alertText());
		assertEquals("-", label(main, "Roma"));

		// The same code that failed while the server was down now unlocks Roma as "Gratis", hides
		// the layer and names the code in the description.
		sendCode(main, layer, "ABBONATO2026");
		waitFor(() -> label(main, "Roma").equals("Gratis"));
		assertFalse(layer.isShown());
		assertEquals("Abbonato con il codice ABBONATO2026",
				((TextView) main.findViewById(R.id.offline_subs_description)).getText().toString());

		openLayer(main);
		// Leaving the code relocks Roma and clears the stored offline subscription to an empty
		// string.
		main.findViewById(R.id.offline_subs_btn_exit).performClick();
		waitFor(() -> label(main, "Roma").equals("-"));
		assertEquals("", P2IProp.getInstance().getOfflineSubscription());
	}

	@Test
	public void unpaidStoreSellsNoSubscription() {
		MainActivity main = launchMain();
		View layer = openLayer(main);
		findText(layer, "Abbonamento annuale").performClick();
		// Cancelling the annual subscription's purchase leaves both Roma and Napoli locked.
		storeCancels(main, "abbonamento.annuale");
		assertEquals("-", label(main, "Roma"));
		assertEquals("-", label(main, "Napoli"));
	}

	/** Without store subscriptions in the catalogue, buying a content and restoring still reach the store. */
	@Test
	public void pricedContentAndRestoreReachTheStoreWithoutStoreSubscriptions() throws Exception {
		server.stop();
		// The app_offline catalogue offers no store subscriptions, so only the content's own
		// purchase and the restore button are left to reach the store.
		server = ContentServer.start("app_offline");
		try {
			MainActivity main = launchMain();
			row(main, "Napoli").performClick();
			// Tapping the priced content Napoli starts the store purchase for its SKU paid1.
			storeCancels(main, "paid1");
			assertEquals("-", label(main, "Napoli"));

			main.findViewById(R.id.main_btn_ripristina_abbonamenti).performClick();
			// With nothing owned, restoring only alerts that there is no subscription to restore.
			assertEquals("Nessun abbonamento da ripristinare", alertText());
		} finally {
			server.stop();
			server = ContentServer.start();
		}
	}

	@Test
	public void paidStoreRestorePostsTheTokenAndReloads() {
		// The store reports the annual subscription owned with purchase token token-1 and priced
		// at 4,99 €, which the layer shows as "Abbonamento annuale - 4,99 €".
		PaidStore.own("abbonamento.annuale", "token-1");
		PaidStore.price("abbonamento.annuale", "4,99 €");
		try {
			MainActivity main = launchMain();
			// The owned subscription already unlocks Napoli at launch, before any restore.
			assertEquals("Scarica", label(main, "Napoli"));
			View layer = openLayer(main);
			assertNotNull(findText(layer, "Abbonamento annuale - 4,99 €"));

			main.findViewById(R.id.main_btn_ripristina_abbonamenti).performClick();
			waitFor(() -> findText(layer, "Abbonamenti attivi") != null);
			// (?s) lets .* cross line breaks; the pattern wants a period such as "dal 01/02/2030
			// al 01/02/2031" somewhere in the layer's text.
			assertTrue(screenText(layer).matches("(?s).*dal \\d\\d/\\d\\d/\\d{4} al \\d\\d/\\d\\d/\\d{4}.*"));
			// The restore posted the store's token to the server under the device id device-1 and
			// the SKU.
			assertEquals("token-1", server.subscriptions.get("device-1").get("abbonamento.annuale"));
		} finally {
			// Ownership and registrations are cleared even on failure, so later tests start from
			// an unpaid store.
			PaidStore.unpaid();
			server.subscriptions.clear();
		}
	}
}
