package it.icontact.android.pdf2ipad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import it.icontact.android.pdf2ipad.activities.MainActivity;
import it.icontact.android.pdf2ipad.activities.Viewer4Activity;
import it.icontact.android.pdf2ipad.monografia.ExpansionFileTest;

/**
 * The app's start in its host: launches MainActivity (the launcher) against the content server
 * stand-in, waits for the catalogue, prints what the screen shows and writes a screenshot
 * (target/start.png). Run it as the README says.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends HostedTestBase {

	@Test
	public void start() throws Exception {
		if (RuntimeEnvironment.getApplication().getString(R.string.app_id).equals("0")) {
			// the single-publication edition, installed with its expansion file: the launcher opens
			// the publication
			ExpansionFileTest.writeExpansionFile();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Activity viewer = Robolectric.buildActivity(Viewer4Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			waitFor(() -> true);
			show(viewer.getWindow().getDecorView());
		} else {
			show(launchMain().getWindow().getDecorView());
		}
	}

	static void show(View screen) throws Exception {
		System.out.println("=== The screen shows:\n" + screenText(screen) + "===");
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
