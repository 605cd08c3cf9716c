/*
 * Opens the sample publication in two viewers and checks what they draw: Viewer6Activity renders
 * PDF pages into bitmaps, Viewer4Activity shows page images with a thumbnail strip, hideable bars,
 * landscape spreads and a search box. Most helpers read the page the pager currently shows, found
 * by matching a child's left edge to the pager's scroll, and every interaction is followed by
 * frames so scrolls settle and pages decode before a check. rotate changes the qualifiers and
 * recreates the activity through its controller, so the position kept across a rotation can be
 * asserted.
 */
package it.icontact.android.pdf2ipad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import it.icontact.android.pdf2ipad.activities.MainActivity;
import it.icontact.android.pdf2ipad.activities.Viewer4Activity;
import it.icontact.android.pdf2ipad.activities.Viewer6Activity;

/** Reading an installed content in the viewers (PDF pages and page images), and searching it. */
public class ReaderTest extends HostedTestBase {

	/** Lets the app's time run and draws the screen, as frames do (a pager's scroll ends on one). */
	static void frames(Activity a) {
		View screen = a.getWindow().getDecorView();
		// Three rounds of 600 ms of looper time, each followed by a full draw into a throwaway
		// bitmap sized like the window.
		for (int f = 0; f < 3; f++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	static ViewPager pager(Activity a) {
		return a.findViewById(R.id.pdf_pager4);
	}

	/** The page (or spread) view the pager shows. */
	static View shown(Activity a) {
		ViewGroup pager = pager(a);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		return null;
	}

	/** Where the image viewer's shown page was decoded from. */
	static String shownImage(Activity a) {
		ImageView image = shown(a).findViewById(R.id.single_image4);
		// Robolectric's shadow bitmap records a description of where it was decoded from, so the
		// test matches file names in it.
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
	}

	/** A pixel of the PDF viewer's shown page, as drawn. */
	static int shownPixel(Activity a, int x, int y) {
		// Reads the private field named bitmap of the PDF page view by reflection, so it depends
		// on that field's name.
		return ReflectionHelpers.<Bitmap>getField(shown(a).findViewById(R.id.single_image6), "bitmap").getPixel(x, y);
	}

	static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	static void swipeLeft(Activity a) {
		View p = pager(a);
		long t = SystemClock.uptimeMillis();
		// w is the pager width and y its vertical middle, shared by every event of the gesture.
		float w = p.getWidth(), y = p.getHeight() / 2;
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		// Five moves 10 ms apart each step the finger 16% of the width left: 0.74, 0.58, 0.42,
		// 0.26 and 0.10 of w, so the up event lands where the last move ended.
		for (int s = 1; s <= 5; s++)
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 10, MotionEvent.ACTION_MOVE, w * (0.9f - s * 0.16f), y, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		frames(a);
	}

	static void tapThumb(Activity a, int position) {
		((AdapterView<?>) a.findViewById(R.id.pdf_list_index4)).performItemClick(null, position, position);
		frames(a);
	}

	static ActivityController<Viewer4Activity> openImages() throws Exception {
		installSample("free1");
		// Goes straight to the image viewer with the content id, without the launcher.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Viewer4Activity.class).putExtra("content_id", "free1");
		ActivityController<Viewer4Activity> c = Robolectric.buildActivity(Viewer4Activity.class, i).setup();
		frames(c.get());
		return c;
	}

	static void rotate(ActivityController<?> c, String orientation) {
		// The qualifiers must change before recreate, so the new instance is built in the new
		// orientation.
		RuntimeEnvironment.setQualifiers(orientation);
		c.recreate();
		frames(c.get());
	}

	static int openFiles() {
		// Counts this process's open file descriptors through the Linux /proc filesystem.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void launcherOpensThePdfViewerOnItsFirstPage() throws Exception {
		installSample("free1");
		MainActivity main = launchMain();
		((View) findText(main.getWindow().getDecorView(), "Venezia e Firenze").getParent()).performClick();
		ActivityController<Viewer6Activity> c = Robolectric.buildActivity(Viewer6Activity.class, shadowOf(main).getNextStartedActivity()).setup();
		frames(c.get());
		assertEquals(View.GONE, shown(c.get()).findViewById(R.id.single_thumb6).getVisibility());
		assertEquals(0xffcc3333, shownPixel(c.get(), 160, 100)); // pagina1's red band

		// paging back and forth keeps open only the files of the pages shown
		int open = openFiles();
		// Three round trips between items 0 and 1; afterwards the descriptor count may exceed the
		// starting one by at most 2.
		for (int i = 0; i < 3; i++) {
			pager(c.get()).setCurrentItem(1, false);
			frames(c.get());
			pager(c.get()).setCurrentItem(0, false);
			frames(c.get());
		}
		assertTrue(openFiles() <= open + 2);

		rotate(c, "+land");
		// In landscape one swipe reaches the spread of pages 2 and 3, so a left and a right pixel
		// come from different pages.
		swipeLeft(c.get());
		assertEquals(0xff339933, shownPixel(c.get(), 150, 50)); // pagina2 | pagina3
		assertEquals(0xff334dcc, shownPixel(c.get(), 320, 50));
		// The library button is expected to finish the viewer.
		c.get().findViewById(R.id.pdf_btn_toLibrary4).performClick();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void imageViewerPagesThumbnailsBarsAndSpreads() throws Exception {
		ActivityController<Viewer4Activity> c = openImages();
		Viewer4Activity v = c.get();
		assertTrue(shownImage(v).contains("pagina1_placeholder"));
		swipeLeft(v);
		assertTrue(shownImage(v).contains("pagina2_placeholder"));

		// Hide removes both bars; menu brings the top bar back together with the thumbnail list.
		v.findViewById(R.id.pdf_btn_hide4).performClick();
		assertEquals(View.GONE, visibility(v, R.id.pdf_transparentPanelTop4));
		assertEquals(View.GONE, visibility(v, R.id.pdf_transparentPanelBottom4));
		v.findViewById(R.id.pdf_btn_menu4).performClick();
		assertEquals(View.VISIBLE, visibility(v, R.id.pdf_transparentPanelTop4));
		assertEquals(View.VISIBLE, visibility(v, R.id.pdf_list_index4));
		tapThumb(v, 3);
		assertTrue(shownImage(v).contains("pagina4_placeholder"));

		// Page index 3 lies in the last spread, so the current item becomes 2 of 3 after the
		// rotation.
		rotate(c, "+land"); // spreads 0 | 1,2 | 3
		assertEquals(3, pager(c.get()).getAdapter().getCount());
		assertEquals(2, pager(c.get()).getCurrentItem());
		// Thumb 2 is page 3, which lies in spread 1; the shown image is expected to be page 3's.
		tapThumb(c.get(), 2);
		assertEquals(1, pager(c.get()).getCurrentItem());
		assertTrue(shownImage(c.get()).contains("pagina3_placeholder"));
		rotate(c, "+port"); // back on the spread's right page
		assertEquals(2, pager(c.get()).getCurrentItem());
	}

	@Test
	public void searchListsThePageAndJumpsThere() throws Exception {
		Viewer4Activity v = openImages().get();
		EditText box = v.findViewById(R.id.pdf_search_box);
		AdapterView<?> grid = v.findViewById(R.id.pdf_searchResults4);
		// Typing runs the search with no submit step; Nap yields a single result, whose image is
		// page 4's thumbnail.
		box.setText("Nap");
		assertEquals(View.VISIBLE, visibility(v, R.id.pdf_transparentPanelSearchResults4));
		assertEquals(1, grid.getAdapter().getCount());
		ImageView result = grid.getAdapter().getView(0, null, grid).findViewById(R.id.single_result_image4);
		assertTrue(shadowOf(((BitmapDrawable) result.getDrawable()).getBitmap()).getDescription().contains("pagina4_thumb"));
		// Clicking the result jumps the pager to that page.
		grid.performItemClick(null, 0, 0);
		frames(v);
		assertTrue(shownImage(v).contains("pagina4_placeholder"));

		// For Ve the results panel is expected hidden again.
		box.setText("Ve");
		assertEquals(View.GONE, visibility(v, R.id.pdf_transparentPanelSearchResults4));
	}
}
