/*
 * Shows a gallery of images in a ViewPager. The uriGallery extra is split at commas into file
 * names, and content_id picks the folder under the applications path where those files sit. The
 * adapter builds one ImageView per page on demand, decoding its file from disk, and removes that
 * view again when the pager drops the page.
 */
package it.icontact.android.pdf2ipad.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.P2IProp;

/**
 * Slideshow of a gallery annotation: the extra uriGallery lists the images, separated by commas,
 * read from the folder of the content content_id. One image per pager page.
 */
public class GalleryActivity extends Activity {

	private static final String TAG = "GalleryActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		// "a.jpg, b.jpg" gives two names; the space before the second is trimmed later, when its
		// page is built.
		final String[] images = getIntent().getStringExtra("uriGallery").split(",");
		final String folder = P2IProp.getInstance().getApplicationsPath() + "/" + getIntent().getStringExtra("content_id") + "/";
		Log.d(TAG, "Gallery: " + folder + " " + images.length + " images");

		ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return images.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(GalleryActivity.this);
				// If the file can't be decoded, decodeFile returns null and the page stays blank.
				image.setImageBitmap(BitmapFactory.decodeFile(folder + images[position].trim()));
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so the match is by
				// identity.
				return view == object;
			}
		});
	}
}
