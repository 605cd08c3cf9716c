/*
 * Shows a document as a swipeable pager of page images above a horizontal strip of thumbnails.
 * onCreate takes the app id from the intent, and startLayout parses that app's PList, named in
 * string resources, into a PDFDocument. It then builds one SinglePageFragment per image for the
 * pager and one thumbnail name per image for the strip. Tapping a thumbnail moves the pager to the
 * same index. The menu and hide buttons slide the bottom panel in or out with ShowAnim.
 */
package it.icontact.android.pdf2ipad.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.beans.PDFDocument;
import it.icontact.android.pdf2ipad.fragments.SinglePageFragment;
import it.icontact.android.pdf2ipad.fragments.SinglePageFragmentAdapter;
import it.icontact.android.pdf2ipad.utils.HorizontalListView;
import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.P2IProp;
import it.icontact.android.pdf2ipad.utils.ShowAnim;
import it.icontact.android.pdf2ipad.xml.PListParse;

import java.util.List;
import java.util.Vector;

public class ViewerActivity extends FragmentActivity {

	private static final String TAG = "ViewerActivity";

	// Ref to object
	private PDFDocument myPDF;

	// Where to find elements
	private String idApp;

	// Fragment manager
	private List<Fragment> fragments = new Vector<Fragment>();
	/**
	 * Shares the fragments list with this activity, so pages added to the list later become
	 * visible after notifyDataSetChanged.
	 */
	private SinglePageFragmentAdapter mPagerAdapter;
	private PdfImagePager mPager;

	// Data content of horizontal view
	private static String[] dataObjects;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_viewer);

		// get params
		Bundle extras = getIntent().getExtras();

		// If found filename
		if (extras != null) {
			// If "id_app" is missing, idApp keeps its previous value, null on a fresh start, but
			// startLayout still runs.
			String value = extras.getString("id_app");

			if (value != null) {
				idApp = value;
			}

			// Without extras startLayout never runs, so the pager and the thumbnail strip stay
			// empty.
			startLayout();
		}

	}

	private void startLayout() {
		// Create PList parser. PList Name is specified into app string
		// resources
		PListParse parsingProps = new PListParse(idApp, getResources().getString(R.string.plist_name), this);

		// Set the properties parsed from the PList into PDF object
		myPDF = new PDFDocument(parsingProps.parse());

		// Set horizontal data obj
		dataObjects = new String[myPDF.getImageCount()];

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (PdfImagePager) findViewById(R.id.pdf_pager);

		// Set the adapter for main ViewPager
		mPagerAdapter = new SinglePageFragmentAdapter(getSupportFragmentManager(), fragments);
		// The adapter is attached while the list is still empty; the notifyDataSetChanged call
		// after the loop makes the pager pick up the pages.
		mPager.setAdapter(mPagerAdapter);

		// With applications path "/d" and idApp "5", every page path starts with "/d/5/".
		String basePath = P2IProp.getInstance().getApplicationsPath() + "/" + idApp + "/";
		
		// File numbers are 1-based: i = 0 gives prefix + "1" + suffix + extension. Thumbnail names
		// stay relative, and ThumbAdapter adds the base path later.
		for (int i = 0; i < myPDF.getImageCount(); i++) {

			/** Generate Array Needed to Horizontal Thumb List */
			dataObjects[i] = myPDF.getImagePrefix() + (i + 1) + getResources().getString(R.string.filename_suffix_thumbs)
					+ getResources().getString(R.string.filename_extension_thumbs);

			// Each page fragment gets the full path of the file with the placeholder suffix and
			// the thumbnail extension.
			SinglePageFragment newFrag = new SinglePageFragment();

			Bundle args = new Bundle();
			// Pass the filename string to fragment
			args.putString("pathString", basePath + myPDF.getImagePrefix() + (i + 1) + getResources().getString(R.string.filename_suffix_placeh) + getResources().getString(R.string.filename_extension_thumbs));
			newFrag.setArguments(args);

			/** Add new one to Collection Manager */
			fragments.add(newFrag);

			Log.d(TAG, "add fragment " + i);

		}
		mPagerAdapter.notifyDataSetChanged();

		
		HorizontalListView listView = (HorizontalListView) findViewById(R.id.pdf_list_index);
		listView.setAdapter(new ThumbAdapter(dataObjects));

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.pdf_transparentPanelBottom);
		// The bottom panel slides in as soon as the layout is built.
		startLayoutAnimation3In(mainLayout);

		// Click event for single list row
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				// List positions match page indexes because both were filled by the same loop.
				mPager.setCurrentItem(position);

			}
		});
	}

	// Menu functions

	public void onBtnHide(View v) {
		// Hiding the panel brings back the menu button, and onBtnMenu does the reverse.
		ImageButton btnMenu = (ImageButton) findViewById(R.id.pdf_btn_menu);
		btnMenu.setVisibility(View.VISIBLE);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.pdf_transparentPanelBottom);
		startLayoutAnimation3Out(mainLayout);

	}

	public void onBtnMenu(View v) {
		ImageButton btnMenu = (ImageButton) findViewById(R.id.pdf_btn_menu);
		btnMenu.setVisibility(View.GONE);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.pdf_transparentPanelBottom);
		startLayoutAnimation3In(mainLayout);

	}

	// Animation
	public void startLayoutAnimation3In(View v) {
		// The In and Out animations differ only in ShowAnim's second argument, 200 versus 0.
		// setFillAfter keeps the view where the 500 ms animation ends.
		ShowAnim anim = new ShowAnim(v, 200, 0);
		anim.setDuration(500);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	public void startLayoutAnimation3Out(View v) {
		ShowAnim anim = new ShowAnim(v, 0, 0);
		anim.setDuration(500);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	/***********************************************************************
	 * Poor Man's Adapter. This simply loops through the array and spawns some
	 * {@link ImageView}.
	 ***********************************************************************/
	private class ThumbAdapter extends BaseAdapter {
		/**
		 * holder and bmThumb are shared fields and are overwritten by each getView call.
		 */
		LayoutInflater inflater = ViewerActivity.this.getLayoutInflater();
		String[] data;
		ImageView holder = null;
		Bitmap bmThumb;

		/**
		 * Padding in pixels, converted from the thumbs_space dimension for this screen.
		 */
		Integer thumbsSpace = getResources().getDimensionPixelSize(R.dimen.thumbs_space);

		public ThumbAdapter(String[] data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row stores its ImageView as the tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.singleitem_hlistview, parent, false);
				holder = (ImageView) convertView.findViewById(R.id.hlist_image);
				// Save the ViewHolder
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the ImageView.
				holder = (ImageView) convertView.getTag();
			}

			// The thumbnail is decoded from disk on every call; if the file can't be decoded,
			// decodeFile returns null and the image is cleared.
			bmThumb = BitmapFactory.decodeFile(P2IProp.getInstance().getApplicationsPath() + "/" + idApp + "/" + data[position]);
			holder.setImageBitmap(bmThumb);

			// Even positions get right padding and odd positions get left padding. Items 0 and 1
			// are therefore twice thumbsSpace apart, while items 1 and 2 touch.
			if (position % 2 == 0) {
				convertView.setPadding(0, 0, thumbsSpace, 0);
			} else {
				convertView.setPadding(thumbsSpace, 0, 0, 0);
			}
			// Lastly return the convertView object.
			return convertView;
		}
	}

}
