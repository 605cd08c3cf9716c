/*
 * Shows a document as a ViewPager of page images, read from an APK expansion zip in monografia
 * mode or else from files under the content's folder. It also offers a horizontal thumbnail index,
 * a search panel and optional annotation overlays. In portrait each pager item holds one page; in
 * landscape item p joins pages 2p-1 and 2p side by side, with item 0 holding page 0 alone. Items
 * are first built from thumbnails; when the pager makes an item primary, a task posted through a
 * Handler swaps in the full-size image and puts the two neighbours back on thumbnails. currentPage
 * holds the 0-based page index shared by the pager, index and search handlers, and is saved across
 * restarts.
 */
package it.icontact.android.pdf2ipad.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.adapters.SearchGridViewAdapter;
import it.icontact.android.pdf2ipad.beans.Annotations;
import it.icontact.android.pdf2ipad.beans.MatrixPage;
import it.icontact.android.pdf2ipad.beans.PDFDocument;
import it.icontact.android.pdf2ipad.utils.AnnotationHelper;
import it.icontact.android.pdf2ipad.utils.DBManager;
import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.P2IProp;
import it.icontact.android.pdf2ipad.utils.SearchPanel;
import it.icontact.android.pdf2ipad.utils.ShowAnim;
import it.icontact.android.pdf2ipad.utils.TransparentPanel;
import it.icontact.android.pdf2ipad.utils.Utils;
import it.icontact.android.pdf2ipad.utils.ZoomableImageView;
import it.icontact.android.pdf2ipad.xml.PListParse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

/**
 * Uses PagerView and multiple image resources. Decodes and places
 * ZoomableImageView replacing its simple ImageView placeholder.
 */
public class Viewer4Activity extends Activity {

	private final static String TAG = "Viewer4Activity";
	/**
	 * When true, onCreate turns on StrictMode logging for disk and network access on the main
	 * thread, and for leaked SQLite and closable objects, with the process ended on such a leak.
	 */
	private final Boolean DEVELOPER_MODE = false;

	// Pager elements
	private Annotations annotations;
	/**
	 * Opened only in monografia mode, and read only in that mode, by getBitmapAtPage and
	 * getThumbAtPage using the entry names in pagesPath and thumbsPath.
	 */
	private ZipResourceFile expansionFile;
	private PdfImagePager mPager;
	private PDFDocument myPDF;
	private ImagePagerAdapter mPagerAdapter;
	/**
	 * 0-based index into pagesPath. In landscape it maps to pager item (currentPage + 1) / 2, so
	 * pages 3 and 4 both land on item 2, the spread of those two pages.
	 */
	private int currentPage = 0;
	/**
	 * Rebuilds the annotation overlay on mCurrentView for the pager item showing currentPage; it
	 * is posted only when zoom returns to its minimum.
	 */
	private Runnable mPlaceAnnotationsTask = new Runnable() {
		public void run() {
			if (portrait)
				annotationHelper.makeAnnotations(currentPage, mCurrentView, null, null);
			else
				annotationHelper.makeAnnotations((currentPage + 1) / 2, mCurrentView, null, null);
		}
	};
	/**
	 * Set while a PlaceRealImageTask is queued or running, so placeRealImageTask drops new
	 * requests until that task's run ends.
	 */
	private Boolean runningPlaceholder = false;
	private Integer runningLastTimeOn = -1;// Avoid executing twice the task
	private MyPageChangeListener mListener = new MyPageChangeListener();
	
	// Imposta la pagina su -1 d'iniziale, per distinguere il primo caricamento
	// da menu a pagine
	private int previousPrimaryItem = -1;
	/**
	 * Tracks whether the current image sits at minimum zoom, and thus whether annotations are
	 * shown; starts true.
	 */
	private boolean fullScreenImage = true;

	// Grid elements
	private String contentId;
	private String docTitle;

	// Display metrics and Params Variables
	private Display display;
	private Resources res;
	/**
	 * True when each pager item holds one page. It starts from the screen orientation, and
	 * startLayout forces it true for documents without double-page landscape; the adapter length
	 * and every page-to-item mapping read it.
	 */
	private Boolean portrait;

	// Context of the Activity
	private Viewer4Activity mContext;
	/**
	 * Root view of the pager's primary item, set in setPrimaryItem and used by the image task and
	 * the annotation calls.
	 */
	private View mCurrentView;
	// Search Elements
	private EditText searchTextBox;
	private GridView gridSearchResults;
	
	// Gesture Elements
	private GestureDetectorCompat mDetector;
	private ZoomableImageView.ScaleListener lst;
	
	/**
	 * Relative names of full page images and thumbnails, indexed by 0-based page, while the
	 * numbers in the file names count from 1.
	 */
	private String[] pagesPath;
	private String[] thumbsPath;
	private Boolean monografia;

	/**
	 * Set on each resume so the next setPrimaryItem call reloads the full image of the same item
	 * once.
	 */
	private boolean onResumeCall = false;
	private boolean hasAnnotations = false;
	private AnnotationHelper	annotationHelper;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (DEVELOPER_MODE) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork() // or
																			// .detectAll()
																			// for
																			// all
																			// detectable
																			// problems
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
					.penaltyLog().penaltyDeath().build());
		} 
		// The no-title feature has to be requested before setContentView, which comes below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		res = getResources();
		mContext = Viewer4Activity.this;
		
		portrait = Utils.ScreenOrientation.PORTRAIT == Utils
				.getCurrentOrientation(this);
		Log.d(TAG,"Screen: " + ((portrait) ? "portrait" : "landscape"));

		setContentView(R.layout.activity_viewer4);

		Bundle extras = getIntent().getExtras();
		// content_id and content_title are each optional; a missing one leaves its field null.
		if (extras != null) {
			String value = extras.getString("content_id");
			if (value != null) {
				contentId = value;
			}
			value = extras.getString("content_title");
			if (value != null) {
				docTitle = value;
			}
			
			// Opened before startLayout because the adapters set there decode thumbnails from this
			// zip.
			if (P2IProp.getInstance().isMonografia()) {
				try {
					// The same version number is passed for both the main and the patch expansion
					// files. If opening fails, the viewer closes: it has no pages to show.
					expansionFile = APKExpansionSupport.getAPKExpansionZipFile(
							mContext, P2IProp.getAppVersion(),
							P2IProp.getAppVersion());
				} catch (IOException e) {
					Log.d(TAG,"Error on getting app data");
					Toast.makeText(mContext,res.getString(R.string.txt_error_access_expansion_file),Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
			
			// Instantiate the gesture detector with the
	        // activity context and an implementation of
	        // GestureDetector.OnGestureListener
	        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

	        // Only logs, on each layout pass, how much taller the window root is than the activity
	        // root, a gap the soft keyboard would widen.
	        final View activityRootView = findViewById(R.id.pdf_root4);
	        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
	                new ViewTreeObserver.OnGlobalLayoutListener() {
	                    @Override
	                    public void onGlobalLayout() {
	                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
	                        Log.d(TAG,"Keyboard?: " + heightDiff);
	                    }
	                });
	        
	        
	        // Given to each full-size image in PlaceRealImageTask. Leaving the minimum zoom clears
	        // the drawables under annotation_root; returning to it re-places annotations 500 ms
	        // later, and fullScreenImage makes that happen once per return.
	        lst = new ZoomableImageView.ScaleListener() {
				
				@Override
				public void scaleChanged(float newScale) {
					Log.d(TAG,"Scale changed!!! " + newScale);
				}
				
				@Override
				public void minimumZoom(boolean isMinimumZoom) {
					if (hasAnnotations) {
						if (!fullScreenImage && isMinimumZoom) {
							fullScreenImage = true;
			                //place annotations
							Handler mHandler = new Handler();
							// postAtTime uses the uptimeMillis time base, so the task runs about
							// 500 ms from now on this Handler's thread.
							mHandler.postAtTime(mPlaceAnnotationsTask,SystemClock.uptimeMillis() + 500);
						}
						else if (fullScreenImage && !isMinimumZoom) {
			                //hide annotations
							fullScreenImage = false;
							Utils.unbindDrawables(mCurrentView.findViewById(R.id.annotation_root));
						}
						else if (!isMinimumZoom) {
			                //hide annotations
							Utils.unbindDrawables(mCurrentView.findViewById(R.id.annotation_root));
						}
					}
				}
			};
			
			startLayout();
		}

	}

	

	@Override
	protected void onStart() {
		super.onStart();
		if (P2IProp.getInstance().hasStatisticsEnabled()) {
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (P2IProp.getInstance().hasStatisticsEnabled()) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		onResumeCall = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		outState.putInt("currentPage", currentPage);
		Log.d(TAG,"Save state -> page " + currentPage);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance
		currentPage = savedInstanceState.getInt("currentPage",0);
		Log.d(TAG, "Restore state -> page " + currentPage);
		// The saved page index maps to a pager item, for example index 5 to item 3 in landscape,
		// the spread of pages 5 and 6. Clearing the search box afterwards fires the watcher, where
		// one is attached, which hides the results panel since the text is under three characters.
		if (portrait) {
			mPager.setCurrentItem(currentPage);
			Log.d(TAG, "Go to page: " + currentPage);
		} else {
			mPager.setCurrentItem((currentPage + 1) / 2);
			Log.d(TAG, "Go to page: " + (currentPage + 1) / 2);
		}

		// Rimuove cerca
		searchTextBox.setText("");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { 
		// The detector sees each event first; the return value comes only from the Activity's
		// default handling.
		this.mDetector.onTouchEvent(event);
	    return super.onTouchEvent(event);
	}

	/**
	 * Imposta i pezzi del layout
	 */
	private void startLayout() {
		
		// PList parser
		PListParse parsingProps = new PListParse(contentId,res.getString(R.string.plist_name),mContext);
		// Built from the content's plist; its landscape flag, image count and image prefix drive
		// everything below.
		myPDF = new PDFDocument(parsingProps.parse());

		// PDF portrait/landscape check property
		if (myPDF.getLandscapeDoppiaPagina().equals(Boolean.FALSE)) {
			// Set before the pager adapter and AnnotationHelper are built, since both read
			// portrait to size and map pages.
			portrait = true;
		}

		// Check if we have annotations to show
		File annotationsFile = new File(P2IProp.getInstance().getApplicationsPath() + "/" + contentId + "/" + res.getString(R.string.plist_annotations_name));
		// The annotation file under the content folder decides hasAnnotations, which guards all
		// overlay work.
		if (annotationsFile.exists())
		{
			hasAnnotations = true;
			annotations = new Annotations(annotationsFile);
			Log.d(TAG,"Annotations: " + annotations);
		}
		else
		{
			Log.d(TAG,"NO Annotations !!!!");
		}

		// Path Immagini Pagine
		pagesPath = new String[myPDF.getImageCount()];
		thumbsPath = new String[myPDF.getImageCount()];

		for (int i = 0; i < myPDF.getImageCount(); i++) {
			// For prefix P and i = 0 the names are P + 1 + suffix + extension, so file numbering
			// starts at 1. Both names use the thumbnail extension resource.
			pagesPath[i] = myPDF.getImagePrefix() + (i + 1)
					+ res.getString(R.string.filename_suffix_placeh)
					+ res.getString(R.string.filename_extension_thumbs);
			
			thumbsPath[i] = myPDF.getImagePrefix() + (i + 1)
					+ res.getString(R.string.filename_suffix_thumbs)
					+ res.getString(R.string.filename_extension_thumbs);
		}

		// Imposta il View Pager per il viewer delle immagini
		mPager = (PdfImagePager) findViewById(R.id.pdf_pager4);
		// The adapter builds items from thumbnails; full images come later, through
		// setPrimaryItem.
		mPagerAdapter = new ImagePagerAdapter(thumbsPath);
		mPager.setAdapter(mPagerAdapter);
		// Cambia pagina con il change Pag Listener
		mPager.setOnPageChangeListener(mListener);

		// Imposta la ricerca SQLite -- Disable search if less than 11 Sdk
		final DBManager dbMan = new DBManager(mContext, contentId);
		searchTextBox = (EditText) findViewById(R.id.pdf_search_box);
		// Search runs only on API level 11 and above; on older devices the box and its label are
		// hidden instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// After 200 ms, opens the soft keyboard only if the box has focus by then.
			searchTextBox.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (searchTextBox.isFocused()) {
						keyboard.showSoftInput(searchTextBox, 0);
					}
				}
			}, 200);
			searchTextBox.addTextChangedListener(new TextWatcher() {

				// Runs after every edit. It sizes the results panel to half the screen height,
				// right aligned below the top bar, then queries the database only for three or
				// more characters; shorter text hides the panel.
				public void afterTextChanged(Editable s) {
					final ArrayList<MatrixPage> pages = new ArrayList<MatrixPage>();
					SearchPanel sp = (SearchPanel) findViewById(R.id.pdf_transparentPanelSearchResults4);
					TransparentPanel mb = (TransparentPanel) findViewById(R.id.pdf_transparentPanelTop4);
					{
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								sp.getLayoutParams());
						lp.height = (Utils.getDimensions(Viewer4Activity.this).y / 2);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						lp.addRule(RelativeLayout.BELOW, mb.getId());
						lp.setMargins(0, 10, (int) Utils.convertDpToPixel(10,
								mContext), 0);
						sp.setLayoutParams(lp);

						if (s.length() > 2) {
							Cursor c = dbMan.getPagesLike(s.toString());
							c.moveToFirst();
							if (c.getCount() > 0) {
								while (!c.isAfterLast()) {
									// Column 0 is a 1-based page number, so page 1 takes
									// thumbsPath[0]; column 1 is kept in MatrixPage as its second
									// value.
									int xPos = c.getInt(0);
									int yPos = c.getInt(1);
									pages.add(new MatrixPage(xPos, yPos,
											thumbsPath[xPos - 1]));
									c.moveToNext();
								}
							}
							c.close();
						}
						// A new adapter and click listener replace the old ones on each edit, and
						// the listener reads this edit's pages list.
						if (s.length() > 2) {
							sp.setVisibility(View.VISIBLE);
							SearchGridViewAdapter gridAdapter = new SearchGridViewAdapter(
									mContext, contentId, pages);
							gridAdapter.notifyDataSetChanged();

							gridSearchResults = (GridView) findViewById(R.id.pdf_searchResults4);
							gridSearchResults.setAdapter(gridAdapter);
							gridSearchResults
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent, View v,
												int position, long id) {
											// Converts to a 0-based index; in landscape index 4
											// opens item 2, whose spread holds pages 3 and 4.
											int page = pages.get(position).getX()-1;							
											if (portrait) {
												mPager.setCurrentItem(page);
												currentPage = page;
												hideAllBars();
												Log.d(TAG,
														"Selected page: " + page);
											} else {
												mPager.setCurrentItem((page + 1) / 2);
												currentPage = page;
												hideAllBars();
												Log.d(TAG,
														"Selected page: " + (page + 1) / 2);

											}
										}
									});
						} else {
							sp.setVisibility(View.GONE);
						}
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
		} else {
			TextView searchTextBoxLabel = (TextView) findViewById(R.id.pdf_search_box_description);
			searchTextBoxLabel.setVisibility(View.INVISIBLE);
			searchTextBox.setVisibility(View.INVISIBLE);
		}

	
		// Imposta Index
		final TwoWayView listView = (TwoWayView) findViewById(R.id.pdf_list_index4);
		// The horizontal index lists one thumbnail per page, whatever the orientation.
		listView.setAdapter(new ThumbAdapter(mContext, thumbsPath));
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(currentPage);
			}
		}, 100);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (portrait) {
					mPager.setCurrentItem(position);
					if (hasAnnotations)
						annotationHelper.makeAnnotations(currentPage, mCurrentView, null, null);
					currentPage = position;

					Log.d(TAG,"Selected page: " + position);
				} else {
					// A thumbnail index maps to its spread, and currentPage becomes the spread's
					// right-hand index: index 3 gives item 2 and currentPage 4.
					mPager.setCurrentItem((position + 1) / 2);
					if (hasAnnotations)
							annotationHelper.makeAnnotations((position + 1) / 2, mCurrentView, null, null);
					currentPage = (position + 1) / 2 * 2;

					Log.d(TAG,"Selected page: " + (position + 1) / 2);
				}
			}
		});
		
		// Created last, once portrait has its final value; each call site of annotationHelper is
		// guarded by hasAnnotations, as it stays null otherwise.
		if (hasAnnotations)
			annotationHelper = new AnnotationHelper(mContext,myPDF,annotations,contentId,portrait,mPager);
	}
	
	public void onBtnHide(View view) {
		hideAllBars();
	}
	
	/**
	 * Returns to reading mode: shows the menu button, hides both panels and the search results,
	 * and closes the soft keyboard for the search box's window.
	 */
	private void hideAllBars() {

		// View visibility handling
		ImageButton btnMenu = (ImageButton) findViewById(R.id.pdf_btn_menu4);
		btnMenu.setVisibility(View.VISIBLE);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.pdf_transparentPanelBottom4);
		mainLayout.setVisibility(View.GONE);
		mainLayout.destroyDrawingCache();
		// Top menu hide
		LinearLayout menuBar = (LinearLayout) findViewById(R.id.pdf_transparentPanelTop4);
		menuBar.setVisibility(View.GONE);
		// Search result hide
		SearchPanel sp = (SearchPanel) findViewById(R.id.pdf_transparentPanelSearchResults4);
		sp.setVisibility(View.GONE);
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		EditText searchTextBox = (EditText) findViewById(R.id.pdf_search_box);
		imm.hideSoftInputFromWindow(searchTextBox.getWindowToken(), 0);
	}
	

	/**
	 * Reverses hideAllBars except for the search results, and in monografia mode also hides the
	 * button that leads back to the library.
	 */
	public void onBtnMenu(View view) {

		// View visibility handling
		LinearLayout menuThumbs = (LinearLayout) findViewById(R.id.pdf_transparentPanelBottom4);
		menuThumbs.setVisibility(View.VISIBLE);
		if (P2IProp.getInstance().isMonografia()) {
			ImageButton btnLib = (ImageButton) findViewById(R.id.pdf_btn_toLibrary4);
			btnLib.setVisibility(View.GONE);
		}
		ImageButton btnMenu = (ImageButton) findViewById(R.id.pdf_btn_menu4);
		btnMenu.setVisibility(View.GONE);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.pdf_transparentPanelBottom4);
		mainLayout.setVisibility(View.VISIBLE);
		LinearLayout menuBar = (LinearLayout) findViewById(R.id.pdf_transparentPanelTop4);
		menuBar.setVisibility(View.VISIBLE);
	}

	public void onBtnLibrary(View view) {
		finish();
	}

	/**
	 * Anima la transparent panel type2 all'ingresso
	 */
	public void startLayoutAnimation3In(View view) {
		// fillAfter keeps the view in the animation's end state once the 300 ms run ends.
		ShowAnim anim = new ShowAnim(view, 200, 0);
		anim.setDuration(300);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	/**
	 * Anima la transparent panel type2 all'uscita
	 */
	public void startLayoutAnimation3Out(View view) {
		ShowAnim anim = new ShowAnim(view, 0, 0);
		anim.setDuration(300);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	// ----------------------------------------------------
	// Pager classes
	// ---------------------------------------------------
	/** Places the decoded image of the current page and puts the neighbouring
	 *  pages back to their thumbnails. */

	class PlaceRealImageTask implements Runnable {
		/**
		 * Shared by every decode in run; inSampleSize is set again for each case, 2 for a spread
		 * and 1 for a single page.
		 */
		BitmapFactory.Options options = new BitmapFactory.Options();
		Integer pagina;

		PlaceRealImageTask(Integer page) {
			pagina = page;

			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;
			options.inPurgeable = true;// Tell to gc that whether it needs free
										// memory, the Bitmap can be cleared
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}

		/**
		 * Runs through the Handler in placeRealImageTask. The neighbours are reverted before the
		 * current item loads, so of the current item and its two neighbours only the current one
		 * keeps a full-size bitmap.
		 */
		public void run() {
			// Each page view is tagged with its position; the first and last pages, and pages
			// the pager holds no more, find no view and are skipped.
			View prevView = mPager.findViewWithTag(pagina - 1);
			if (prevView != null)
			{
				ZoomableImageView imgPre = (ZoomableImageView) prevView.findViewById(R.id.single_image4);
				ImageView thumbPre = (ImageView) prevView.findViewById(R.id.single_thumb4);
				thumbPre.setVisibility(View.VISIBLE);
				imgPre.setVisibility(View.GONE);
				imgPre.destroy();
			}

			View nextView = mPager.findViewWithTag(pagina + 1);
			if (nextView != null)
			{
				ZoomableImageView imgNext = (ZoomableImageView) nextView.findViewById(R.id.single_image4);
				ImageView thumbNext = (ImageView) nextView.findViewById(R.id.single_thumb4);
				thumbNext.setVisibility(View.VISIBLE);
				imgNext.setVisibility(View.GONE);
				imgNext.destroy();
			}

			ZoomableImageView img = (ZoomableImageView) mCurrentView.findViewById(R.id.single_image4);
			// Attaching the scale listener here lets zoom changes on the full image drive the
			// annotation overlay.
			img.setScaleListener(lst);
			ImageView thumb = (ImageView) mCurrentView
					.findViewById(R.id.single_thumb4);

			// Carica immagini in relative width/scaled ad altezza per ogni
			// layout
			if (portrait) {
				Log.d(TAG,"portrait page: " + pagina);
				options.inSampleSize = 1;

				Bitmap bm = getBitmapAtPage(pagina,options,img);

				img.setImageBitmap(bm);
				thumb.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);
			} else {
				// Item p shows indexes 2p-1 and 2p: item 3 joins 5 and 6, item 0 has index 0
				// alone, and the last item may hold only its left page.
				int sxPage = (pagina * 2) - 1;
				int dxPage = pagina * 2;
				Log.d(TAG,"landscape page: " + pagina);

				options.inSampleSize = 2;
				
				if (sxPage>=0 && dxPage < pagesPath.length) {
				
					Bitmap bm1 = getBitmapAtPage(sxPage,options,img);
					Bitmap bm2 = getBitmapAtPage(dxPage,options,img);
	
					// options now holds the size of the last decode, the right page, and the
					// halves are drawn that width apart: a 1536x2048 page at sample size 2 gives
					// 768x1024 halves and a 1536x1024 spread.
					int height = options.outHeight;
					int width = options.outWidth;
					
					Bitmap cs = Bitmap.createBitmap(width*2, height, Bitmap.Config.RGB_565);
					Canvas comboImage = new Canvas(cs);
	
					comboImage.drawBitmap(bm1, 0f, 0f, null);
					comboImage.drawBitmap(bm2, width, 0f, null);
	
					img.setImageBitmap(cs);
					
					img.setVisibility(View.VISIBLE);
					thumb.setVisibility(View.GONE);
					
				} else if (sxPage<0) {
					options.inSampleSize = 1;
					
					Bitmap bm = getBitmapAtPage(dxPage,options,img);
					
					img.setImageBitmap(bm);
					img.setVisibility(View.VISIBLE);
					thumb.setVisibility(View.GONE);
				}
				else {
					options.inSampleSize = 1;
					
					Bitmap bm = getBitmapAtPage(sxPage,options,img);
					
					img.setImageBitmap(bm);
					img.setVisibility(View.VISIBLE);
					thumb.setVisibility(View.GONE);
				}
			}
			tracePageForAnalytics(pagina);
			// Cleared last, so the next placeRealImageTask request can queue a new task.
			runningPlaceholder = false;
		}
	}
	
	/**
	 * Queues the image swap 50 ms later unless a task is pending or this page was the last one
	 * handled. The Thread is only used as a Runnable, so its run executes on the Handler's thread,
	 * not on a new thread.
	 */
	private void placeRealImageTask(Integer page) {
		Handler myHandler = new Handler();
		if (!runningPlaceholder && !runningLastTimeOn.equals(page)) {
			runningPlaceholder = true;
			runningLastTimeOn = page;

			Thread t = new Thread(new PlaceRealImageTask(page));
			myHandler.postDelayed(t, 50);
		}
	}
	
	/**
	 * Decodes pagesPath[page] from the expansion zip in monografia mode, else from the content
	 * folder; a failed read or decode returns null.
	 */
	private Bitmap getBitmapAtPage(int page, BitmapFactory.Options options, ZoomableImageView img) {
		Bitmap bm = null;
		if (P2IProp.getInstance().isMonografia()){
			// try-with-resources closes the entry stream even when decoding throws.
			try (InputStream is = expansionFile.getInputStream(pagesPath[page])) {
				bm = BitmapFactory.decodeStream(is,null,options);
			} catch (IOException e) {
				Log.d(TAG,"Error decode Bitmap at Page " + page);
			}
		} else {
			String basePath = P2IProp.getInstance().getApplicationsPath() + "/" + contentId + "/";
			bm = BitmapFactory.decodeFile(basePath + pagesPath[page], options);
		}
		return bm;		
	}
	
	/**
	 * Same lookup as getBitmapAtPage, over thumbsPath.
	 */
	private Bitmap getThumbAtPage(int page, BitmapFactory.Options options) {
		Bitmap bm = null;
		if (P2IProp.getInstance().isMonografia()){
			try (InputStream is = expansionFile.getInputStream(thumbsPath[page])) {
				bm = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				Log.d(TAG,"Error decode Bitmap at Page " + page);
			}
		} else {
			String basePath = P2IProp.getInstance().getApplicationsPath() + "/" + contentId + "/";
			bm = BitmapFactory.decodeFile(basePath + thumbsPath[page], options);
		}
		return bm;		
	}
	

	// ----------------------------------------------------
	// Nested classes
	// ---------------------------------------------------

	private class ImagePagerAdapter extends PagerAdapter {
		private String[] images;
		private LayoutInflater inflater;
		private int length;

		/**
		 * The landscape count is images.length / 2 + 1: 10 pages give 6 items, the last holding
		 * index 9 alone; 9 pages give 5 items, the last joining 7 and 8.
		 */
		public ImagePagerAdapter(String[] images) {
			this.images = images;
			if (portrait) {
				length = images.length;
			} else {
				length = (images.length / 2) + 1;
			}
			inflater = getLayoutInflater();
			Log.d(TAG,"total pages: " + length);

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(TAG,"destroy page position: " + position);
			View rootView = (View) object;
			ZoomableImageView imageView = (ZoomableImageView) rootView
					.findViewById(R.id.single_image4);
			BitmapDrawable drawable = (BitmapDrawable) imageView.getBackground();
			if (drawable != null) {
				Bitmap bitmap = drawable.getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			container.removeView(rootView);
		}

		@Override
		public int getCount() {
			return length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Builds an item from thumbnails only, decoded at full size; the full image is placed
			// later by PlaceRealImageTask.
			View imageLayout = inflater.inflate(
					R.layout.singleitem_page4, view, false);
			ImageView mThumbView = (ImageView) imageLayout.findViewById(R.id.single_thumb4);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			if (portrait) {
				Log.d(TAG,"Pagina: " + position + " | " + images[position]);
				
				Bitmap bm = getThumbAtPage(position,options);
				mThumbView.setImageBitmap(bm);
			} else {
				int sxPage = (position * 2) - 1;
				int dxPage = position * 2;
				Log.d(TAG,"Pagine: " + sxPage + " e " + dxPage + " di " + pagesPath.length);
				if (sxPage>=0 && dxPage < pagesPath.length) {
					
					Bitmap bm1 = getThumbAtPage(sxPage,options);
					Bitmap bm2 = getThumbAtPage(dxPage,options);
	
					// The canvas is sized from the left thumbnail, and the right one is drawn at
					// that width offset. A spread with a thumbnail missing shows none.
					if (bm1 != null && bm2 != null) {
						int height = bm1.getHeight();
						int width = bm1.getWidth();
						
						Bitmap cs = Bitmap.createBitmap(width*2, height, Bitmap.Config.RGB_565);
						Canvas comboImage = new Canvas(cs);
	
						comboImage.drawBitmap(bm1, 0f, 0f, null);
						comboImage.drawBitmap(bm2, width, 0f, null);
	
						mThumbView.setImageBitmap(cs);
					}
					
				} else if (sxPage<0) {
					Bitmap bm = getThumbAtPage(dxPage,options);
					mThumbView.setImageBitmap(bm);
				}
				else {
					Bitmap bm = getThumbAtPage(sxPage,options);
					mThumbView.setImageBitmap(bm);
				}
			}

			// An Integer tag, so PlaceRealImageTask finds neighbours by equal Integer values
			// through findViewWithTag.
			imageLayout.setTag(position);
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the root view itself as the item key.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved here; the activity stores currentPage itself.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
		
		 @Override
	        public void setPrimaryItem(ViewGroup container, int position, Object object) {
			 // The pager calls this repeatedly, so the first branch acts only when the primary
			 // item changes, and previousPrimaryItem starts at -1 so the first call acts. After a
			 // resume the same item is reloaded once, runningLastTimeOn being cleared so the
			 // repeat is not dropped.
			 if (position!=previousPrimaryItem) {
				previousPrimaryItem = position;
				mCurrentView = (View)object;
				placeRealImageTask(position);
				if (hasAnnotations)
                    annotationHelper.makeAnnotations(position,mCurrentView,null,null);
				
				onResumeCall = false;
			 } else if (onResumeCall) {
				 runningLastTimeOn = -1;
				 placeRealImageTask(position);
				 if (hasAnnotations)
	                    annotationHelper.makeAnnotations(position,mCurrentView,null,null);
				 onResumeCall = false;
			 }
			
	        }
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Handler myHandler = new Handler();

		public MyPageChangeListener() {

		}

		// Inizialize Listener Values
		{
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;
			options.inPurgeable = true;// Tell to gc that whether it needs free
										// memory, the Bitmap can be cleared
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * In landscape stores the spread's right-hand index: item 3 gives currentPage 6, which
		 * maps back to item 3 through (6 + 1) / 2.
		 */
		public void onPageSelected(int position) {
			if (portrait) {
				currentPage = position;
			} else {
				currentPage = (position * 2);
			}
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  boolean consumed = false;
		  
		// In monografia mode Back sends the task to the background instead of finishing the
		// viewer; other keys get default handling.
		if (P2IProp.getInstance().isMonografia() && keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		
		  return consumed;
	}
	
	/**
	 * Only logs; called after each full image is placed.
	 */
	private void tracePageForAnalytics(int pageNum) {
		Log.d(TAG,"tracePageForAnalytics");
		Log.d(TAG,"No Google analitics enabled!");
	}
	
	// Adapter class
	
	private class ThumbAdapter extends ArrayAdapter<String> {
		private final String[] images;
		LayoutInflater mInflater;
		BitmapFactory.Options options = new BitmapFactory.Options();
		/**
		 * Pixel gap set between thumbnails of neighbouring spreads in getView.
		 */
		Integer thumbsSpace = res.getDimensionPixelSize(R.dimen.thumbs_space);

		public ThumbAdapter(Activity context, String[] images) {
			super(context, R.layout.singleitem_hlistview, images);

			this.images = images;
			mInflater = context.getLayoutInflater();
			// Inizialize Decodeing Values
			options.inSampleSize = 2;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView through ViewHolder, but decodes the thumbnail again on every
			// call, at half size.
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.singleitem_hlistview, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.hlist_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Bitmap bmThumb = getThumbAtPage(position,options);
			viewHolder.image.setImageBitmap(bmThumb);
			
			// Even indexes get right padding and odd ones left, so gaps fall between 0 and 1, 2
			// and 3, while 1 and 2, 3 and 4 touch, matching the landscape spreads.
			if (position%2 == 0) {
				convertView.setPadding(0, 0, thumbsSpace, 0);
			} else {
				convertView.setPadding(thumbsSpace, 0, 0, 0);
			}
			
			return convertView;
		}

		private class ViewHolder {
			public ImageView image;
		}
	}
	
	/**
	 * Fed from onTouchEvent; a single tap shows a toast and reports the event as handled.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            Toast.makeText(mContext, "TAP!!!", Toast.LENGTH_LONG).show();
            return true;
        }
    }

}
