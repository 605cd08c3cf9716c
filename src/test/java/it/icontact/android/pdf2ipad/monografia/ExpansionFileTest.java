/*
 * Tests the single-publication edition, where MainActivity looks for the main expansion (.obb)
 * file first. With no file it either alerts about free space and closes, or starts
 * DownloadExpansionActivity; with a readable file it starts Viewer4Activity. writeExpansionFile
 * builds that file from the sample folder, and openViewer goes through the launcher into the
 * viewer. The viewer's extracted configuration, page images, strip, search, annotations and
 * players are then compared with the zip's source files. A zeroed file of the right size checks
 * the unreadable case.
 */
package it.icontact.android.pdf2ipad.monografia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import it.icontact.android.pdf2ipad.HostedTestBase;
import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.activities.AudioActivity;
import it.icontact.android.pdf2ipad.activities.DownloadExpansionActivity;
import it.icontact.android.pdf2ipad.activities.MainActivity;
import it.icontact.android.pdf2ipad.activities.VideoActivity;
import it.icontact.android.pdf2ipad.activities.Viewer4Activity;
import it.icontact.android.pdf2ipad.activities.Viewer6Activity;
import it.icontact.android.pdf2ipad.utils.P2IProp;
import stubs.server.ContentServer;

/** The single-publication edition (app_id "0"): the expansion file, its download, the viewer on it. */
public class ExpansionFileTest extends HostedTestBase {
	/**
	 * The same folder supplies both the zip's entries and the expected bytes the tests compare
	 * against.
	 */
	static final File SAMPLE = new File(ContentServer.DATA, "sample");

	@Test
	public void noExpansionFile_noSpaceAlertClosesApp_elseDownloadEndsUnlicensed() {
		File storage = Environment.getExternalStorageDirectory();
		// The arguments are total, free and available blocks: 100, 0 and 0 leave no room, so the
		// launcher shows the no-free-space alert instead of downloading.
		ShadowStatFs.registerStats(storage, 100, 0, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.txt_no_free_space), shadowOf(alert).getMessage().toString());
		// Confirming the alert finishes the launcher once the looper runs, and no other screen is
		// started.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// With ample space and still no expansion file, the launcher hands over to the download
		// screen.
		ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadExpansionActivity.class.getName(), next.getComponent().getClassName());
		Activity download = Robolectric.buildActivity(DownloadExpansionActivity.class, next).setup().get();
		TextView status = download.findViewById(R.id.statusText);
		// The download ends in the unlicensed failure state, whose string is waited for in the
		// status text.
		waitFor(() -> status.getText().toString().equals(download.getString(R.string.state_failed_unlicensed)));
	}

	@Test
	public void expansionFile_configExtracted_viewerReadsZip_backToBackground() throws Exception {
		Viewer4Activity viewer = openViewer();
		// The configuration files are extracted from the zip into the applications folder under
		// the id "0".
		File dir = new File(P2IProp.getInstance().getApplicationsPath(), "0");
		for (String entry : new String[] { "document.plist", "annotations.plist", "search.sqlite" }) {
			// Each extracted file must be byte-identical to the sample's own.
			assertArrayEquals(entry, bytes(SAMPLE, entry), bytes(dir, entry));
		}

		// page, its thumbnail in the strip, and the search result thumbnail: all from the zip
		assertBitmap(currentPage(viewer).findViewById(R.id.single_image4), 300);
		AdapterView<?> strip = viewer.findViewById(R.id.pdf_list_index4);
		// getView with a null convertView builds a fresh strip row for position 0; its thumbnail
		// must be 45 pixels wide.
		assertBitmap(strip.getAdapter().getView(0, null, strip).findViewById(R.id.hlist_image), 45);
		((EditText) viewer.findViewById(R.id.pdf_search_box)).setText("Roma");
		AdapterView<?> results = viewer.findViewById(R.id.pdf_searchResults4);
		// Typing "Roma" in the search box yields exactly one result.
		assertEquals(1, results.getCount());
		// Width 0 accepts any positive width for the result thumbnail.
		assertBitmap(results.getAdapter().getView(0, null, results).findViewById(R.id.single_result_image4), 0);

		// Back moves the whole task to the background instead of finishing the viewer.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(viewer).isTaskMovedToBack());
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void videoAndAudioAnnotations_playTheirEntriesCopiedOutOfZip_untilTheScreenCloses() throws Exception {
		Viewer4Activity viewer = openViewer();
		// Every clickable view of the page's annotations is clicked, which can start several
		// screens, so the loop drains started intents until it reaches VideoActivity's.
		clickAll(currentPage(viewer).findViewById(R.id.annotation_root));
		Intent video;
		do {
			video = shadowOf(viewer).getNextStartedActivity();
		} while (!video.getComponent().getClassName().equals(VideoActivity.class.getName()));
		ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, video).setup();
		ShadowVideoView view = shadowOf((VideoView) player.get().findViewById(R.id.videoView));
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
		// The player's path names a copy outside the zip, and its bytes must match the sample
		// video.
		assertArrayEquals(bytes(SAMPLE, "video.mp4"), bytes(null, view.getVideoPath()));
		// back from the background the player opens its copy again; closing the screen removes it
		player.pause().stop().restart().start().resume();
		// After the screen returns from the background through restart, start and resume, the
		// copied file exists again.
		assertTrue(new File(view.getVideoPath()).exists());
		player.pause().stop().destroy();
		// Destroying the screen deletes the copy.
		assertFalse(new File(view.getVideoPath()).exists());

		// the audio annotation, as its page starts it: playing until the screen closes
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The media info provider set just before gives every source a 60000 ms duration and no
		// preparation delay, so the shadow player can prepare and start the entry the activity
		// opens.
		Intent audio = new Intent(viewer, AudioActivity.class).putExtra("uriAudio", "audio.mp3").putExtra("content_id", "0");
		ActivityController<AudioActivity> audioPlayer = Robolectric.buildActivity(AudioActivity.class, audio).setup();
		// The activity's player is read from its field mp by reflection.
		ShadowMediaPlayer mp = shadowOf(ReflectionHelpers.<MediaPlayer>getField(audioPlayer.get(), "mp"));
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		audioPlayer.pause().stop().destroy();
		// Destroying the screen released the player, which the shadow reports as END.
		assertEquals(ShadowMediaPlayer.State.END, mp.getState());
	}

	/** A publication without annotations opens all the same. */
	@Test
	public void expansionFileWithoutAnnotations_viewerOpens() throws Exception {
		// The zip lacks annotations.plist, yet the launcher still starts the viewer.
		writeExpansionFile("annotations.plist");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Viewer4Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** An expansion file of the stated size that is no zip: an alert and no viewer; a viewer started on it closes. */
	@Test
	public void unreadableExpansionFile_alertAndNoViewer() throws Exception {
		File obb = writeExpansionFile();
		// The file keeps its length, so a size check alone passes, but every byte is zero and it
		// is no zip.
		Files.write(obb.toPath(), new byte[(int) obb.length()]);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher reports the unreadable file in an alert and starts no screen.
		assertEquals(main.getString(R.string.txt_error_access_expansion_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		P2IProp.getInstance().setIdApp("0"); // as the edition sets it before it opens the viewer
		Intent open = new Intent(main, Viewer4Activity.class).putExtra("content_id", "0").putExtra("monografia", true);
		// Either viewer, started directly with content_id "0" and monografia set, finishes during
		// setup.
		assertTrue(Robolectric.buildActivity(Viewer4Activity.class, open).setup().get().isFinishing());
		open.setClass(main, Viewer6Activity.class);
		assertTrue(Robolectric.buildActivity(Viewer6Activity.class, open).setup().get().isFinishing());
	}

	/** Starts the edition with its expansion file in place: the launcher opens the viewer. */
	static Viewer4Activity openViewer() throws Exception {
		// The expansion file must be in place before the launcher is built, since the launcher's
		// setup already decides which screen to start.
		writeExpansionFile();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Viewer4Activity.class.getName(), next.getComponent().getClassName());
		Viewer4Activity viewer = Robolectric.buildActivity(Viewer4Activity.class, next).setup().get();
		// 200 ms of looper time lets the viewer's posted page loading run before the tests read
		// the pages.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return viewer;
	}

	static void clickAll(View view) {
		// A view is clicked before its children, and the children are visited depth first in index
		// order.
		if (view.hasOnClickListeners()) {
			view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clickAll(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The pager's page that shows its full image. */
	static View currentPage(Activity viewer) {
		ViewGroup pager = viewer.findViewById(R.id.pdf_pager4);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The pager holds neighbouring pages too; the one whose full image is visible is taken
			// as the current page.
			if (pager.getChildAt(i).findViewById(R.id.single_image4).getVisibility() == View.VISIBLE) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	static byte[] bytes(File dir, String name) throws Exception {
		// With a null dir, new File(null, name) takes name as the whole path, which lets the video
		// test read an absolute path.
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	/** The image shows a bitmap of that width (0: any). */
	static void assertBitmap(View image, int width) {
		int shown = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
		// For example, width 45 passes only for a 45-pixel bitmap, while width 0 passes for any
		// bitmap wider than zero.
		assertTrue(width == 0 ? shown > 0 : shown == width);
	}

	/** The sample publication, less the files leftOut, zipped as the edition's main expansion file, padded to its stated size. */
	public static File writeExpansionFile(String... leftOut) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		// The expansion file name carries the installed versionCode, so the file matches the build
		// the test runs.
		int version = app.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + pkg + "/main." + version + "." + pkg + ".obb");
		// The obb folder may not exist yet, so it is created before the stream opens.
		obb.getParentFile().mkdirs();
		byte[] padding = new byte[0];
		// The first pass writes the zip with an empty padding entry and measures it. The second
		// pass rewrites it with exactly the missing bytes, so the file ends at
		// expansion_file_dimension. For example, a stated 50000 and a first pass of 12000 give
		// 38000 padding bytes and 12000 + 38000 = 50000. A stated size below the first pass's
		// length makes the array size negative and throws.
		for (int pass = 0; pass < 2; pass++) {
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
				for (File f : SAMPLE.listFiles()) {
					// Files named in leftOut are skipped, for example annotations.plist.
					if (Arrays.asList(leftOut).contains(f.getName())) {
						continue;
					}
					zip.putNextEntry(new ZipEntry(f.getName()));
					Files.copy(f.toPath(), zip);
				}
				ZipEntry pad = new ZipEntry("padding");
				// A STORED entry adds its bytes unchanged, so the file grows by exactly
				// padding.length. Such an entry needs its size and CRC set before putNextEntry,
				// which is why they are computed first.
				pad.setMethod(ZipEntry.STORED);
				pad.setSize(padding.length);
				CRC32 crc = new CRC32();
				crc.update(padding);
				pad.setCrc(crc.getValue());
				zip.putNextEntry(pad);
				zip.write(padding);
			}
			padding = new byte[(int) (Long.parseLong(app.getString(R.string.expansion_file_dimension)) - obb.length())];
		}
		return obb;
	}
}
