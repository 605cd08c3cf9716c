/*
 * Drives the sample publication, installed as free1, from the launcher into Viewer6Activity and
 * checks the annotation buttons on its pages and the activities their taps start. The helpers run
 * in sequence: open builds the viewer in the chosen orientation, draw renders the shown page so
 * its annotations get laid out, buttons and icons read the resulting view tree, and tap clicks one
 * button and returns the intent it started. Every step ends by running the main looper, so posted
 * work has run before the next check.
 */
package it.icontact.android.pdf2ipad;

import static it.icontact.android.pdf2ipad.ReaderTest.pager;
import static it.icontact.android.pdf2ipad.ReaderTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.icontact.android.pdf2ipad.activities.GalleryActivity;
import it.icontact.android.pdf2ipad.activities.MainActivity;
import it.icontact.android.pdf2ipad.activities.Viewer6Activity;
import it.icontact.android.pdf2ipad.activities.VideoActivity;
import it.icontact.android.pdf2ipad.activities.WebViewActivity;
import it.icontact.android.pdf2ipad.activities.YouTubeVideoActivity;
import it.icontact.android.pdf2ipad.utils.P2IProp;

/** Annotation buttons on the sample's pages and the screens their taps open. */
public class AnnotationsTest extends HostedTestBase {

	/**
	 * Advances the main looper's clock by one second and runs whatever falls due, so posted layout
	 * and click work has happened before a test reads the screen.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Opens the sample from the launcher, the screen turned as qualifiers say. */
	static Viewer6Activity open(String qualifiers) throws Exception {
		installSample("free1");
		MainActivity main = launchMain();
		((View) findText(main.getWindow().getDecorView(), "Venezia e Firenze").getParent()).performClick();
		// Set after the launcher is up and before the viewer is built, so only the viewer starts
		// in the orientation under test.
		RuntimeEnvironment.setQualifiers(qualifiers);
		// The launcher's click started the viewer, and that started intent, carrying the content,
		// is what the activity is built from.
		Viewer6Activity v = Robolectric.buildActivity(Viewer6Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return v;
	}

	/** Draws the shown page as the screen does (its first draw places the annotations). */
	static void draw(Activity a) {
		// The bitmap has the pager's size, so the page is drawn at the size it has on screen.
		shown(a).draw(new Canvas(Bitmap.createBitmap(pager(a).getWidth(), pager(a).getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	/** The tappable annotation views of the shown page item, in the plist's order. */
	static List<View> buttons(Activity a) {
		List<View> found = new ArrayList<>();
		// Only the subtree under annotation_root of the shown page is walked, so buttons on
		// neighbouring pages the pager keeps are not counted.
		collect(shown(a).findViewById(R.id.annotation_root), found);
		return found;
	}

	static void collect(View v, List<View> found) {
		// A view with a click listener is taken and its children are still searched depth first,
		// so the list follows the view tree's order.
		if (v.hasOnClickListeners())
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), found);
	}

	/** The annotation icons of the shown page item. */
	static List<Integer> icons(Activity a) {
		List<Integer> res = new ArrayList<>();
		// Only the first button's parent layer is scanned: each ImageView child there with a
		// drawable adds the resource id it was created from, and the method returns after that
		// layer; with no buttons the list is empty.
		for (View b : buttons(a)) {
			ViewGroup layer = (ViewGroup) b.getParent();
			for (int i = 0; i < layer.getChildCount(); i++)
				if (layer.getChildAt(i) instanceof ImageView && ((ImageView) layer.getChildAt(i)).getDrawable() != null)
					res.add(shadowOf(((ImageView) layer.getChildAt(i)).getDrawable()).getCreatedFromResId());
			return res;
		}
		return res;
	}

	/**
	 * buttons is recomputed on each call, so the index refers to the page shown now; the returned
	 * intent is null when the click started no activity.
	 */
	static Intent tap(Activity a, int button) {
		buttons(a).get(button).performClick();
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void pageOneLinkAnchorAndVideo() throws Exception {
		Viewer6Activity v = open("+port");
		draw(v);
		assertEquals(3, buttons(v).size());
		// Three tappable views but only two icons, in the order link then video.
		assertEquals(List.of(R.drawable.bottone_multimedia_open_link, R.drawable.bottone_multimedia_play_video), icons(v));

		Intent web = tap(v, 0);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		assertEquals("http://www.example.com/venezia?lang=it", shadowOf((WebView) w.findViewById(R.id.webView1)).getLastLoadedUrl());

		Intent video = tap(v, 2);
		VideoActivity va = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
		String played = shadowOf((VideoView) va.findViewById(R.id.videoView)).getVideoURIString();
		// The video plays from the installed content's folder, and that file must exist on disk.
		assertEquals(P2IProp.getInstance().getApplicationsPath() + "/free1/video.mp4", played);
		assertTrue(new File(played).exists());

		// The anchor is tapped last because it moves the pager to item 2, after which buttons
		// would read a different page.
		tap(v, 1);
		assertEquals(2, pager(v).getCurrentItem());
	}

	@Test
	public void pageTwoGalleryAndYouTubeWithoutTheApp() throws Exception {
		Viewer6Activity v = open("+port");
		// false jumps without a smooth scroll, so the page is current as soon as the looper idles.
		pager(v).setCurrentItem(1, false);
		idle();
		draw(v);
		assertEquals(2, buttons(v).size());

		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, tap(v, 0)).setup().get();
		ViewPager images = g.findViewById(R.id.gallery_pager);
		assertEquals(2, images.getAdapter().getCount());
		assertEquals(45, ((ImageView) images.getChildAt(0)).getDrawable().getIntrinsicWidth());

		Intent yt = tap(v, 1);
		// The link's query part is kept in the uriVideo extra handed to the YouTube screen.
		assertEquals("https://youtu.be/abcDEF12345?t=10", yt.getStringExtra("uriVideo"));
		YouTubeVideoActivity y = Robolectric.buildActivity(YouTubeVideoActivity.class, yt).setup().get();
		idle();
		// The YouTube screen is expected to offer installing the app; the positive button opens
		// the store page and the screen finishes.
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.string_you_tube_install), shadowOf(install).getMessage().toString());
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.google.android.youtube", shadowOf(y).getNextStartedActivity().getDataString());
		assertTrue(y.isFinishing());

		// A second screen from the same intent checks the negative button: it finishes and starts
		// nothing.
		y = Robolectric.buildActivity(YouTubeVideoActivity.class, yt).setup().get();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(y.isFinishing());
		assertNull(shadowOf(y).getNextStartedActivity());

		// An intent with content_id but no uriVideo extra makes the screen finish during setup.
		Intent noLink = new Intent(v, YouTubeVideoActivity.class).putExtra("content_id", "free1");
		assertTrue(Robolectric.buildActivity(YouTubeVideoActivity.class, noLink).setup().get().isFinishing());
	}

	@Test
	public void landscapeSpreadsShowTheirPagesButtons() throws Exception {
		// In landscape the pager holds spreads: item 0 is page 1 alone, item 1 pages 2 and 3, item
		// 2 page 4.
		Viewer6Activity v = open("+land");
		draw(v);
		assertEquals(3, buttons(v).size());

		// Button 1 moves the pager to item 1 here, where in portrait the same tap reached item 2,
		// since item 1 is now the spread of pages 2 and 3.
		tap(v, 1);
		assertEquals(1, pager(v).getCurrentItem());
		pager(v).setCurrentItem(1, false); // ends the scroll
		idle();
		draw(v);
		assertEquals(3, buttons(v).size()); // pages 2 and 3

		pager(v).setCurrentItem(2, false);
		idle();
		draw(v);
		assertEquals(0, buttons(v).size()); // page 4 alone has none
	}
}
