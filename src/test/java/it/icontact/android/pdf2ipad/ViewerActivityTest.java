/*
 * Opens ViewerActivity on the installed sample content free1 and checks, in order, the first
 * page's placeholder image, the thumbnail strip, moving the pager by tapping a thumbnail, and
 * hiding then restoring the bottom panel. settle advances the main looper by one second between
 * steps, so posted work and animations have ended before each check.
 */
package it.icontact.android.pdf2ipad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.icontact.android.pdf2ipad.activities.ViewerActivity;
import it.icontact.android.pdf2ipad.fragments.SinglePageFragmentAdapter;
import it.icontact.android.pdf2ipad.utils.HorizontalListView;

/** The fragment viewer: page images, thumbnail strip, hide and menu. */
public class ViewerActivityTest extends HostedTestBase {

	static void settle() {
		// Runs every main-looper task that falls due within one second of the looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static BitmapDrawable image(View v, int id) {
		return (BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable();
	}

	@Test
	public void showsPagesAndStripAndMovesToTheTappedThumbnail() throws Exception {
		File dir = installSample("free1");
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
				new Intent().putExtra("id_app", "free1")).setup().get();
		settle();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pdf_pager);
		View page1 = ((SinglePageFragmentAdapter) pager.getAdapter()).getItem(0).getView();
		// The placeholder shown on page 1 must equal, pixel for pixel, the PNG decoded from the
		// installed content's folder.
		assertTrue(BitmapFactory.decodeFile(dir + "/pagina1_placeholder.png")
				.sameAs(image(page1, R.id.pdf_placeholder).getBitmap()));

		HorizontalListView strip = (HorizontalListView) viewer.findViewById(R.id.pdf_list_index);
		assertEquals(4, strip.getChildCount());
		// The strip holds four thumbnails, and the fourth is drawn from a bitmap 45 pixels wide.
		assertEquals(45, image(strip.getChildAt(3), R.id.hlist_image).getBitmap().getWidth());
		View thumb = strip.getChildAt(2);
		// The touch point is the centre of the third thumbnail in the strip's own coordinates:
		// child left and right are relative to the strip, and y is half the child's height.
		float x = (thumb.getLeft() + thumb.getRight()) / 2f, y = thumb.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap, which moves the pager to
		// index 2, the tapped thumbnail's position.
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(2, pager.getCurrentItem());

		View panel = viewer.findViewById(R.id.pdf_transparentPanelBottom);
		View menu = viewer.findViewById(R.id.pdf_btn_menu);
		assertEquals(200, panel.getHeight());
		// Hiding collapses the panel from 200 to 0 and shows the menu button; clicking the menu
		// restores 200 and makes the button gone again.
		viewer.findViewById(R.id.pdf_btn_hide).performClick();
		settle();
		assertEquals(0, panel.getHeight());
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.performClick();
		settle();
		assertEquals(200, panel.getHeight());
		assertEquals(View.GONE, menu.getVisibility());
	}
}
