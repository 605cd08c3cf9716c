/*
 * Shows a document whose pages are separate one-page PDF files in a horizontal pager, with a
 * thumbnail strip, text search and optional annotations. onCreate reads the content id from the
 * intent. startLayout then parses the plist into a PDFDocument, builds the page and thumbnail file
 * names, and wires up the pager, the search box and the thumbnail list. Each pager item first
 * shows only thumbnails; when a position becomes primary, placeRealImageTask waits 500 ms,
 * releases the neighbouring pages and opens the page's PDF file or files into the ZoomablePdfView.
 * In landscape with double pages, pager position p shows pages 2p-1 and 2p, so currentPage (a page
 * index) and the pager position are converted into each other in several places. When a pan or
 * zoom ends, the annotations are laid out again from the view matrices saved in matrixImage and
 * matrixImageDx.
 */
package it.icontact.android.pdf2ipad.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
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
import it.icontact.android.pdf2ipad.utils.ZoomablePdfView;
import it.icontact.android.pdf2ipad.xml.PListParse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Viewer6Activity extends Activity {
	private final static String TAG="Viewer6Activity";
	private final Boolean DEVELOPER_MODE = false;
	/**
	 * Opened in onCreate only for monografia content, where getThumbAtPage and getBitmapAtPage
	 * read entries from it instead of the content folder; otherwise it stays null.
	 */
	private ZipResourceFile expansionFile = null;
	private PDFDocument myPDF;
	private GestureDetectorCompat mDetector;
	private String contentId;
	/**
	 * Built in onCreate as applications path + "/" + contentId + "/"; each pagesPath entry is
	 * appended to it to get a PDF file.
	 */
	private String basePath;    // base path for PDF slices
	private String docTitle;
	private PdfImagePager mPager;
	private View mCurrentView;
	/**
	 * A 0-based page index. In portrait it equals the pager position; in landscape it is usually 2
	 * × position, the right page of the spread, so (currentPage+1)/2 turns it back into a
	 * position: 6 gives 3.
	 */
	private int currentPage=0;
	private GridView gridSearchResults;

	/**
	 * Entry i is the image prefix followed by i+1, so index 0 names file 1; thumbsPath uses the
	 * same numbering.
	 */
	private String[] pagesPath;    // image path for PDF slices
	private String[] thumbsPath;   // thumb path for PDF slices

	private EditText searchTextBox;
	private Display display;
	private Boolean monografia;
	/**
	 * Starts from the device orientation, but startLayout forces it to true when the document has
	 * no landscape double pages; it then chooses between single-page and spread handling
	 * everywhere.
	 */
	private Boolean portrait;
	private Resources res;
	private Viewer6Activity mContext;
	/**
	 * t holds the pending render task and myHandler the Handler it was posted to, so the next
	 * placeRealImageTask call can remove it.
	 */
	private Thread t;
	private Handler myHandler;
	/**
	 * runningPlaceholder is true from scheduling until the render task ends; runningLastTimeOn
	 * holds the last scheduled position, with -1 after a reset.
	 */
	private Boolean runningPlaceholder=false; // check if the placeholder is running
	private Integer runningLastTimeOn=-1;	  // check the last time the placeholder run
	private MyPageChangeListener mListener = new MyPageChangeListener();
	private ImagePagerAdapter mPagerAdapter;
	
	/**
	 * Starts at -1 so that the first setPrimaryItem call, for position 0, counts as a change and
	 * triggers a render.
	 */
	private int previousPrimaryItem = -1;
	private boolean fullScreenImage = true;
	/**
	 * Set by onResume so that the next setPrimaryItem renders the current page again even though
	 * its position has not changed.
	 */
	private boolean onResumeCall = false;
	
	private AnnotationHelper annotationHelper;
	/**
	 * True only when startLayout finds the annotations file; annotationHelper is created only then
	 * and stays null otherwise.
	 */
	private boolean hasAnnotations = false;
	private Annotations annotations;

	private ZoomablePdfView.ScaleListener lst;
	/**
	 * Latest matrices reported by the zoomable view's endMove; they are handed to AnnotationHelper
	 * so the annotations follow the page's zoom and pan.
	 */
	public Matrix matrixImage;
	private Matrix matrixImageDx;
	
	/**
	 * Lays the annotations over mCurrentView for the current pager position. Posted by endMove;
	 * with no annotations annotationHelper is null, and the resulting exception is caught and
	 * printed here.
	 */
	private Runnable mPlaceAnnotationsTask = new Runnable() {
		@Override
	    public void run() {
			Log.d(TAG, "mPlaceAnnotationsTask.Run");
			try {
				if (portrait) {
					annotationHelper.makeAnnotations(currentPage, mCurrentView, matrixImage, matrixImageDx);
				} else {
					// in landscape current page is x2 so (x2+1)/2 == x
					annotationHelper.makeAnnotations((currentPage+1)/2, mCurrentView, matrixImage, matrixImageDx);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sets a full-screen window with no title and records the orientation. Only when the intent
	 * has extras does it read the id and title, open the expansion file, build the scale listener
	 * and call startLayout; lst is assigned before any delayed render task hands it to a page
	 * view.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// Runs only when DEVELOPER_MODE is true: logs disk and network access on the main thread,
		// and kills the process on leaked SQLite or closable objects.
		if (DEVELOPER_MODE) {
		    // Enable StrictMode
		     StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		             .detectDiskReads()
		             .detectDiskWrites()
		             .detectNetwork()   // or .detectAll() for all detectable problems
		             .penaltyLog()
		             .build());
		     StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
		             .detectLeakedSqlLiteObjects()
		             .detectLeakedClosableObjects()
		             .penaltyLog()
		             .penaltyDeath()
		             .build());
		 }
 		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		res = getResources();
		mContext = this;
		
		// Read before the layout is inflated; startLayout may still override it.
		portrait = Utils.ScreenOrientation.PORTRAIT == Utils.getCurrentOrientation(this);
		Log.d(TAG, "Screen: " + (portrait ? "portrait" : "landscape"));
		
		setContentView(R.layout.activity_viewer6);
		
		final Bundle extras = getIntent().getExtras();
		// Without extras nothing below runs: contentId stays null and the pager is never set up.
		if (extras != null) {
			String value = extras.getString("content_id");
			if (value != null) {
				contentId = value;
			}
			value = extras.getString("content_title");
			if (value != null) {
				docTitle = value;
			}
			
			if (P2IProp.getInstance().isMonografia()) {
				try {
					// Monografia content is read from the APK expansion zip, with the app version
					// used as both the main and the patch version. On failure a toast is shown
					// and the viewer closes: it has no pages to show.
					expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, P2IProp.getAppVersion(), P2IProp.getAppVersion());
				} catch (IOException e1) {
					Log.d(TAG, "Error on getting app data");
					Toast.makeText(mContext, res.getString(R.string.txt_error_access_expansion_file), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}

			mDetector = new GestureDetectorCompat(this,new MyGestureListener());	        
			
	        // Any pan or zoom clears the annotation views; once a move ends, the new matrices are
	        // stored and the annotations are rebuilt.
	        this.lst = new ZoomablePdfView.ScaleListener() {

				@Override
				public void scaleChanged(float newScale, Matrix matrix, Matrix matrixDx) {
					Log.d(TAG, "Scale changed!!! " + newScale);
					if (hasAnnotations) {
						Utils.unbindDrawables(mCurrentView.findViewById(R.id.annotation_root));
					}
				}
				@Override
				public void moveChanged(Matrix matrix, Matrix matrixDx) {
					if (hasAnnotations) {
						Utils.unbindDrawables(mCurrentView.findViewById(R.id.annotation_root));
					}
				}
				@Override
				public void minimumZoom(boolean isMinimumZoom) {
					// Clears the annotation views even when hasAnnotations is false.
					Utils.unbindDrawables(mCurrentView.findViewById(R.id.annotation_root));
				}
				@Override
				public void endMove(Matrix matrix, Matrix matrixDx) {
					matrixImage = matrix;
					matrixImageDx = matrixDx;
					// postAtTime with the current uptime queues the task on the main looper, so it
					// runs after the current touch handling returns.
					Handler mHandler = new Handler();
					mHandler.postAtTime(mPlaceAnnotationsTask, SystemClock.uptimeMillis());
				}
	        	
	        };
			
			basePath = P2IProp.getInstance().getApplicationsPath() + "/" + contentId + "/";
			startLayout();

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		if(P2IProp.getInstance().hasStatisticsEnabled()){
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		if(P2IProp.getInstance().hasStatisticsEnabled()){
		}
	}

	@Override 
	protected void onDestroy(){
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// the pages still shown close with their renderers and files
		for (int i = 0; mPager != null && i < mPager.getChildCount(); i++) {
			((ZoomablePdfView) mPager.getChildAt(i).findViewById(R.id.single_image6)).destroy();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		onResumeCall = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState");
		// Saves the page index, not the pager position; onRestoreInstanceState converts it back.
		savedInstanceState.putInt("currentPage", currentPage);
		Log.d(TAG, "Save state -> page " + currentPage);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");
		currentPage = savedInstanceState.getInt("currentPage", 0);
		Log.d(TAG, "Restore state -> page " + currentPage);
		
		// Landscape example: saved page 6 gives position (6+1)/2 = 3, the spread of pages 5 and 6.
		if (portrait) {
			mPager.setCurrentItem(currentPage);
			Log.d(TAG, "Go to page: " + currentPage);
		} else {
			mPager.setCurrentItem((currentPage+1)/2);
			Log.d(TAG, "Go to page: " + (currentPage+1)/2);
		}
		// Where the text watcher is installed, clearing the box fires afterTextChanged with empty
		// text, which hides the search results panel.
		searchTextBox.setText("");
	}

    /**
     * Passes touches that reach the activity to the gesture detector, then lets the default
     * handling decide the return value.
     */
    @Override 
    public boolean onTouchEvent(MotionEvent event){ 
		Log.d(TAG, "onTouchEvent");
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

	/**
	 * Everything here depends on contentId and the plist; any exception removes the downloaded
	 * content and closes the activity.
	 */
	private void startLayout() {
		Log.d(TAG, "startLayout");
		
		try {
			// PLIST PARSING
			PListParse parsingProps = new PListParse(contentId, res.getString(R.string.plist_name), mContext);
			myPDF = new PDFDocument(parsingProps.parse());
			
			// Only documents with landscape double pages keep the spread layout. This must run
			// before the adapter and AnnotationHelper are built, because both read portrait.
			if (myPDF.getLandscapeDoppiaPagina().equals(Boolean.FALSE)) {
				portrait = true;
			}
			
			// check for annotations		
			File annotationsFile = new File(P2IProp.getInstance().getApplicationsPath() + "/" + contentId + "/" + res.getString(R.string.plist_annotations_name));
			if (annotationsFile.exists()) {
				hasAnnotations = true;
				annotations = new Annotations(annotationsFile);
				Log.d(TAG, "Annotations: " + annotations);
			} else {
				Log.d(TAG, "Annotations: NOT FOUND!!! ");
			}
			
			// Example with prefix "p": index 0 gets "p1.pdf", and a thumbnail name made of "p1"
			// plus the suffix and extension resources.
			pagesPath = new String[myPDF.getImageCount().intValue()];
			thumbsPath = new String[myPDF.getImageCount().intValue()];
			for (int i = 0; i < myPDF.getImageCount().intValue(); i++) {
				pagesPath[i] = myPDF.getImagePrefix() + (i + 1) + ".pdf";
				thumbsPath[i] = myPDF.getImagePrefix() + (i+1) + res.getString(R.string.filename_suffix_thumbs) + res.getString(R.string.filename_extension_thumbs);
			}
			
			mPager = (PdfImagePager) findViewById(R.id.pdf_pager4);
			// The adapter receives the thumbnail names and sizes itself from their count and the
			// orientation.
			mPagerAdapter=new ImagePagerAdapter(thumbsPath);
			mPager.setAdapter(mPagerAdapter);
			mPager.setOnPageChangeListener(mListener);

			
			// SEARCH BOX
			final DBManager dbMan = new DBManager(mContext, contentId);
			searchTextBox = (EditText) findViewById(R.id.pdf_search_box);
			// Search works only above API 10; on older versions the box and its label are hidden.
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
				// 200 ms later the soft keyboard is shown, but only if the box has focus by then.
				searchTextBox.postDelayed(new Runnable() {
			        public void run() {
			            InputMethodManager keyboard = (InputMethodManager) Viewer6Activity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			            if(searchTextBox.isFocused()){
			            	keyboard.showSoftInput(searchTextBox, 0);
			            }
			    	}
				}, 200);
							
				searchTextBox.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						// Rebuilt on every change; the click listener below captures this list, so
						// each result set keeps its own.
						final ArrayList<MatrixPage> pages = new ArrayList<MatrixPage>();
						Cursor c;
						SearchPanel sp;
						sp = (SearchPanel) findViewById(R.id.pdf_transparentPanelSearchResults4);
						TransparentPanel mb = (TransparentPanel) findViewById(R.id.pdf_transparentPanelTop4); 
						// Sizes the results panel to half the screen height, aligned right, below
						// the top bar, with a 10 dp right margin.
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sp.getLayoutParams());
						lp.height = Utils.getDimensions(Viewer6Activity.this).y / 2;
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				        lp.addRule(RelativeLayout.BELOW, mb.getId());
				        lp.setMargins(0,10,(int) Utils.convertDpToPixel(10, Viewer6Activity.this.mContext),0);
				        sp.setLayoutParams(lp);
						// The database is queried only for more than 2 characters; shorter text
						// hides the panel.
						if (s.length() > 2) {
							c = dbMan.getPagesLike(s.toString());
							c.moveToFirst();
							if (c.getCount() > 0) {
								while (!c.isAfterLast()) {
									// Column 0 is the 1-based page number, so xPos 1 uses
									// thumbsPath[0]; column 1 becomes the y of the MatrixPage.
									int xPos= c.getInt(0);
									int yPos = c.getInt(1);
									pages.add(new MatrixPage(xPos, yPos, thumbsPath[xPos - 1]));
									c.moveToNext();
								}
							}
							c.close();
						}
						if (s.length() > 2) {
							sp.setVisibility(View.VISIBLE);
							SearchGridViewAdapter gridAdapter = new SearchGridViewAdapter(mContext, contentId, pages);
							gridAdapter.notifyDataSetChanged();
							gridSearchResults = (GridView) findViewById(R.id.pdf_searchResults4);
							gridSearchResults.setAdapter(gridAdapter);
							gridSearchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
									// The result's page number is 1-based, so subtracting 1 gives
									// the index. In landscape, index 3 goes to position (3+1)/2 =
									// 2, the spread of pages 3 and 4, while currentPage keeps the
									// index itself.
									int page=pages.get(position).getX()-1;
									
									if (portrait) {
										mPager.setCurrentItem(page);
										currentPage = page;
										hideAllBars();
										Log.d(TAG, "Selected page: "+ page);
									} else {
										mPager.setCurrentItem((page+1)/2);
										currentPage = page;
										hideAllBars();
										Log.d(TAG, "Selected page: "+ (page+1)/2);
									}
								}
							});
						} else {
							sp.setVisibility(View.GONE);
						}
					}
	
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
	
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
			} else {
				TextView searchTextBoxLabel = (TextView) findViewById(R.id.pdf_search_box_description);
				searchTextBoxLabel.setVisibility(View.INVISIBLE);
				searchTextBox.setVisibility(View.INVISIBLE);
			}
	
			// LIST VIEW
			final TwoWayView listView = (TwoWayView) findViewById(R.id.pdf_list_index4);
			listView.setAdapter(new ThumbAdapter(mContext,thumbsPath));
			// Scrolls the strip to currentPage 100 ms later, after the current setup has run.
			listView.postDelayed(new Runnable() {
	            public void run() {
	            	listView.setSelection(currentPage);
	            }
	    	}, 100);
			
	
				// The thumbnail position is a page index. In landscape, position 3 goes to pager
				// position 2 and currentPage becomes 4, the right page of that spread.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {
						if (portrait) {
							mPager.setCurrentItem(position);
							if (hasAnnotations) {
								annotationHelper.makeAnnotations(currentPage, mCurrentView, matrixImage, matrixImageDx);
							}
							currentPage = position;
							Log.d(TAG, "Selected page: "+position);
						} else {
							mPager.setCurrentItem((position+1)/2);
							if (hasAnnotations) {
								annotationHelper.makeAnnotations((position+1)/2, mCurrentView, matrixImage, matrixImageDx);
							}
							currentPage = (position+1)/2*2;
							Log.d(TAG, "Selected page: "+ (position+1)/2);
						}
					}
				});
			
			// ANNOTATIONS HELPER
			if (hasAnnotations) {
				// Built last, after mPager exists, and only when annotations exist; this is why
				// other calls check it for null or catch the exception.
				annotationHelper = new AnnotationHelper(mContext, myPDF, annotations, contentId, portrait, mPager); 
			}
		} catch (Exception e) {
			e.printStackTrace();
			P2IProp.getInstance().removeDownloadedContent(contentId);
			finish();
		}
	}
	
	public void onBtnHide(View v){
		Log.d(TAG, "onBtnHide");
		hideAllBars();
	}
	
	/**
	 * Returns to reading mode: only the menu button stays visible, the panels and search results
	 * are hidden, and the keyboard is dismissed from the search box's window.
	 */
	private void hideAllBars(){
		Log.d(TAG, "hideAllBars");
		
		ImageButton btnMenu = (ImageButton) findViewById(R.id.pdf_btn_menu4);
		btnMenu.setVisibility(View.VISIBLE);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.pdf_transparentPanelBottom4);
		mainLayout.setVisibility(View.GONE);
		mainLayout.destroyDrawingCache();
		LinearLayout menuBar = (LinearLayout) findViewById(R.id.pdf_transparentPanelTop4);
		menuBar.setVisibility(View.GONE);
		SearchPanel sp = (SearchPanel) findViewById(R.id.pdf_transparentPanelSearchResults4);
		sp.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		EditText searchTextBox = (EditText) findViewById(R.id.pdf_search_box);
		imm.hideSoftInputFromWindow(searchTextBox.getWindowToken(), 0);
	}
	
	/**
	 * Opposite of hideAllBars: shows both panels and hides the menu button; for monografia content
	 * it also hides the button back to the library.
	 */
	public void onBtnMenu(View v){
		Log.d(TAG, "onBtnMenu");
		LinearLayout menuThumbs = (LinearLayout) findViewById(R.id.pdf_transparentPanelBottom4);
		menuThumbs.setVisibility(View.VISIBLE);
		if(P2IProp.getInstance().isMonografia()){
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
	
	public void onBtnLibrary(View v){
		Log.d(TAG, "onBtnLibrary");
		finish();
	}
	
	/**
	 * Start the "in" animation on layout 3
	 */
	public void startLayoutAnimation3In(View view) {
		Log.d(TAG, "startLayoutAnimation3In");
		// Both animations last 300 ms and keep their end state through setFillAfter; they differ
		// only in the first ShowAnim value, 200 here and 0 for the out animation.
		ShowAnim startAnim = new ShowAnim(view, 200, 0);
		startAnim.setDuration(300);
		startAnim.setFillAfter(true);
		view.startAnimation(startAnim);
	}
	
	/**
	 * Start the "out" animation on layout 3
	 */
	public void startLayoutAnimation3Out(View view) {
		Log.d(TAG, "startLayoutAnimation3Out");
		ShowAnim stopAnim = new ShowAnim(view, 0, 0);
		stopAnim.setDuration(300);
		stopAnim.setFillAfter(true);
		view.startAnimation(stopAnim);
	}
	
	/**
	 * Feeds the horizontal thumbnail strip. Thumbnails read from the content folder are decoded at
	 * half width and height (inSampleSize 2) in RGB_565, two bytes per pixel.
	 */
	private class ThumbAdapter extends ArrayAdapter<String> {
		private final String[] images;
		Integer thumbsSpace = res.getDimensionPixelSize(R.dimen.thumbs_space);
		LayoutInflater mInflater;
		BitmapFactory.Options options = new BitmapFactory.Options();
		public ThumbAdapter(Activity context, String[] images) {
			super(context, R.layout.singleitem_hlistview, images);
			Log.d(TAG, "ThumbAdapter.ThumbAdapter");
			this.images = images;
			mInflater=context.getLayoutInflater();
			options.inSampleSize = 2;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565; 
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "ThumbAdapter.getView");
			ViewHolder viewHolder;
			// View reuse: a new row is inflated and its ImageView cached in the tag, and a
			// recycled row reuses it; in both cases the bitmap is decoded again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.singleitem_hlistview,  null);
				viewHolder = new ViewHolder();	
				viewHolder.image = (ImageView) convertView.findViewById(R.id.hlist_image);
				convertView.setTag(viewHolder);		
			} else {
				// view already defined, retrieve view holder
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Bitmap bmThumb = getThumbAtPage(position, options);
			viewHolder.image.setImageBitmap(bmThumb);
	
			// Even pages get space on the right and odd pages on the left. So page 0 stands alone,
			// pages 1 and 2 touch, and 2 and 3 are separated by twice thumbsSpace, matching the
			// landscape spreads.
			if(position % 2 == 0){
				convertView.setPadding(0,0,thumbsSpace,0);
			} else {
				convertView.setPadding(thumbsSpace,0,0,0);
			}
			return convertView;
		}
		private class ViewHolder {
			public ImageView image;
		}
	}
	
	/**
	 * Keeps currentPage in step with the pager; rendering is driven by
	 * ImagePagerAdapter.setPrimaryItem, not by this listener.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener{
		BitmapFactory.Options options = new BitmapFactory.Options();
		Handler myHandler = new Handler();
		public MyPageChangeListener() {
			Log.d(TAG, "MyPageChangeListener.MyPageChangeListener");
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565; 
		}
		@Override
		public void onPageSelected(int position) {
			Log.d(TAG, "MyPageChangeListener.onPageSelected");
			if (portrait) {
				currentPage = position;
			} else {
				// Landscape position 3 becomes page 6, the right page of spread 5–6; position 0
				// becomes page 0, the lone first page.
				currentPage = position*2;
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			Log.d(TAG, "MyPageChangeListener.onPageScrolled");
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			Log.d(TAG, "MyPageChangeListener.onPageScrollStateChanged");
		}
	}
	
	/**
	 * Each pager item is a layout holding a thumbnail ImageView and a ZoomablePdfView; the
	 * thumbnail shows until placeRealImageTask swaps in the rendered page.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class ImagePagerAdapter extends PagerAdapter {
		private String[] images;
		private LayoutInflater inflater;
		
		private int length;
		public ImagePagerAdapter(String[] images) {
			Log.d(TAG, "ImagePagerAdapter.ImagePagerAdapter");
			this.images = images;
			if (portrait) {
				length = images.length;
			}
			else {
				// Spreads are page 0 alone, then (1,2), (3,4) and so on. 10 pages give 10/2+1 = 6
				// positions, the last holding page 9 alone; 9 pages give 5 positions, the last
				// holding pages 7 and 8.
				length = images.length/2 + 1;
			}
			inflater = getLayoutInflater();
			Log.d(TAG, "total pages: " + length);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(TAG, "destroy page position: " + position);
			View rootView=(View) object;
			
			ZoomablePdfView imageView = (ZoomablePdfView)rootView.findViewById(R.id.single_image6);
			imageView.destroy();
			container.removeView(rootView);
		}
		@Override
		public int getCount() {
			Log.d(TAG, "ImagePagerAdapter.getCount");
			return length;
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			Log.d(TAG, "ImagePagerAdapter.setPrimaryItem:" + position);
			if (position != previousPrimaryItem) {
				previousPrimaryItem = position;
				mCurrentView=(View) object;
				placeRealImageTask(position);
				onResumeCall = false;
			} else {
				if (onResumeCall) {
					runningLastTimeOn=-1;
					placeRealImageTask(position);
					onResumeCall = false;
				}
			}
			
		}
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			Log.d(TAG, "ImagePagerAdapter.instantiateItem");
			View imageLayout = inflater.inflate(R.layout.singleitem_page6, view, false);
			ImageView mThumbView = (ImageView) imageLayout.findViewById(R.id.single_thumb6);
			// Pager thumbnails from the content folder are decoded at full size (inSampleSize 1).
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			if (portrait) {
				// set thumbnail
				Log.d(TAG, "Pagina: "+position+" | " + images[position]);
				Bitmap bm = getThumbAtPage(position, options);
				mThumbView.setImageBitmap(bm);
			} else {
				// in realta' il numero di pagina arriva /2
				int sxPage = position*2-1;
				// Position 2 gives pages 3 and 4; position 0 gives -1 and 0, so only page 0 is
				// shown.
				int dxPage = position*2;
				
				Log.d(TAG, "Pagine: "+sxPage+" e "+dxPage+" di "+pagesPath.length);
				
				if (sxPage >= 0 && dxPage < pagesPath.length) {
					Bitmap bm1 = getThumbAtPage(sxPage, options);
					Bitmap bm2 = getThumbAtPage(dxPage, options);
	
					// A spread with a thumbnail missing shows none.
					if (bm1 != null && bm2 != null) {
						int height = bm1.getHeight();
						int width = bm1.getWidth();
						
						// The combined image is twice the left thumbnail's width and has its
						// height; the right thumbnail is drawn starting at x = width.
						Bitmap cs = Bitmap.createBitmap(width*2, height, Bitmap.Config.RGB_565);
						Canvas comboImage = new Canvas(cs);
						comboImage.drawBitmap(bm1, 0f, 0f, null);
						comboImage.drawBitmap(bm2, width, 0f, null);
						mThumbView.setImageBitmap(cs);
					}
				} else if (sxPage < 0) {
					Bitmap bm = getThumbAtPage(dxPage, options);
					mThumbView.setImageBitmap(bm);
				} else {
					Bitmap bm = getThumbAtPage(sxPage, options);
					mThumbView.setImageBitmap(bm);
				}
			}

			// The tag is the pager position; PlaceRealImageTask finds the neighbouring items with
			// findViewWithTag(position ± 1).
			imageLayout.setTag(position);
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			Log.d(TAG, "ImagePagerAdapter.isViewFromObject");
			// instantiateItem returns the page layout itself as the key, so the view and the key
			// are compared directly.
			return view.equals(object);
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			Log.d(TAG, "ImagePagerAdapter.restoreState");
		}
		@Override
		public Parcelable saveState() {
			Log.d(TAG, "ImagePagerAdapter.saveState");
			// No adapter state is kept; the page comes back through currentPage in
			// onRestoreInstanceState.
			return null;
		}
		@Override
		public void startUpdate(View container) {
			Log.d(TAG, "ImagePagerAdapter.startUpdate");
		}
	}

	/**
	 * Replace the thumbnail placeholder of the current page with the
	 * rendered PDF page after 500 ms
	 * @param pagina
	 */
	private void placeRealImageTask(Integer pagina) {
		// Only the latest request survives: a render still pending from an earlier call is removed
		// from the Handler it was posted on before a new one is queued.
		try{
			if(myHandler!=null && t!=null){
				myHandler.removeCallbacks(t);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		myHandler = new Handler();
		runningPlaceholder = true;
		runningLastTimeOn = pagina;
		// Runs on the main thread: the Thread object is only posted to the Handler as a Runnable
		// and is never started, so its run simply calls this task's run.
		class PlaceRealImageTask implements Runnable {
			BitmapFactory.Options options= new BitmapFactory.Options();
			Integer pagina;
			PlaceRealImageTask(Integer pagina){
				Log.d(TAG, "PlaceRealImageTask.PlaceRealImageTask");
				this.pagina=pagina;
				options.inJustDecodeBounds = false;
				options.inSampleSize = 2;
				options.inPurgeable = true;
				options.inPreferredConfig = Bitmap.Config.RGB_565; 
			}
	        public void run() {
	        	Log.d(TAG, "PlaceRealImageTask.run");
	        	// release the rendered previous and next pages, showing their thumbnails again;
	        	// each page view is tagged with its position
        		View prevView = mPager.findViewWithTag(pagina - 1);	
        		if(prevView != null) {
    	        	ZoomablePdfView imgPre=(ZoomablePdfView)prevView.findViewById(R.id.single_image6);
    	        	imgPre.setFirstDraw(true);
    	        	ImageView thumbPre=(ImageView)prevView.findViewById(R.id.single_thumb6);
    	        	thumbPre.setVisibility(View.VISIBLE);
    	        	imgPre.setVisibility(View.GONE);
    	        	imgPre.destroy();
	        	}
        		View nextView = mPager.findViewWithTag(pagina + 1);	
        		if(nextView != null) {
    	        	ZoomablePdfView imgNext=(ZoomablePdfView)nextView.findViewById(R.id.single_image6);
    	        	imgNext.setFirstDraw(true);
    	        	ImageView thumbNext=(ImageView)nextView.findViewById(R.id.single_thumb6);
    	        	thumbNext.setVisibility(View.VISIBLE);
    	        	imgNext.setVisibility(View.GONE);
    	        	imgNext.destroy();
	        	}
	        	// mCurrentView is the primary item that setPrimaryItem stored just before
	        	// scheduling this task.
	        	ZoomablePdfView img=(ZoomablePdfView)mCurrentView.findViewById(R.id.single_image6);
	        	// the pages it showed before close with their renderers and files
	        	img.closePages();
	        	// The shared listener lets pan and zoom on this page clear and rebuild the
	        	// annotations.
	        	img.setScaleListener(lst);
	        	img.setFirstDraw(true);
	        	ImageView thumb=(ImageView)mCurrentView.findViewById(R.id.single_thumb6);
	        	
	        		if (portrait) {
						Log.d(TAG, "portrait page: "+pagina);
						options.inSampleSize = 1;
						// set real image
						try {
							// Portrait opens the file for page pagina and shows its first PDF
							// page; the renderer is registered with the view through addRenderer.
							File f = new File(basePath+pagesPath[pagina]);  
							ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
							PdfRenderer renderer = new PdfRenderer(pfd);
							img.addRenderer(renderer);
							PdfRenderer.Page pdfPage = renderer.openPage(0);
							img.setPdfPage(pdfPage);
							PdfDocument.PageInfo pdfPageInfo = new PdfDocument.PageInfo.Builder(pdfPage.getWidth(), pdfPage.getHeight(), 0).create();
							Log.d(TAG, "### page rect" + pdfPageInfo);
							thumb.setVisibility(View.GONE);
							img.setVisibility(View.VISIBLE);
						} catch (Exception e1) {
							e1.printStackTrace();
							// In portrait, a page file that cannot be opened removes the
							// downloaded content and closes the viewer; the landscape branches
							// below only log the error.
							P2IProp.getInstance().removeDownloadedContent(contentId);
							finish();
						}
						try {
							// With no annotations annotationHelper is null; the exception is
							// caught so the page still shows.
							annotationHelper.resetMatrix();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						int sxPage = pagina*2-1;
						int dxPage = pagina*2;
						
						Log.d(TAG, "landscape page: "+pagina);
						options.inSampleSize = 2;
						// Same split as in instantiateItem: a full spread opens two files in
						// DOUBLE mode, while position 0 (left index -1) and a last position with
						// no right page open one file in SINGLE mode.
						if (sxPage >= 0 && dxPage < pagesPath.length) {
							try {
								File fsx = new File(basePath+pagesPath[sxPage]);  
								File fdx = new File(basePath+pagesPath[dxPage]);
								img.setView_mode(ZoomablePdfView.View_mode.DOUBLE);
								ParcelFileDescriptor pfd_sx = ParcelFileDescriptor.open(fsx, ParcelFileDescriptor.MODE_READ_ONLY);
								PdfRenderer renderer_sx = new PdfRenderer(pfd_sx);
								img.addRenderer(renderer_sx);
								PdfRenderer.Page pdfPage_sx = renderer_sx.openPage(0);
								img.setPdfPageSx(pdfPage_sx);
								ParcelFileDescriptor pfd_dx = ParcelFileDescriptor.open(fdx, ParcelFileDescriptor.MODE_READ_ONLY);
								PdfRenderer renderer_dx = new PdfRenderer(pfd_dx);
								img.addRenderer(renderer_dx);
								PdfRenderer.Page pdfPage_dx = renderer_dx.openPage(0);
								img.setPdfPageDx(pdfPage_dx);
								if (annotationHelper != null) {
									annotationHelper.resetMatrix();
								}
								img.setVisibility(View.VISIBLE);
								thumb.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (sxPage < 0) {
							// set real image
							options.inSampleSize = 1;
								try {
								File f = new File(basePath+pagesPath[dxPage]);  
								ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
								PdfRenderer renderer = new PdfRenderer(pfd);
								img.addRenderer(renderer);
								PdfRenderer.Page pdfPage = renderer.openPage(0);
								img.setView_mode(ZoomablePdfView.View_mode.SINGLE);
								img.setPdfPage(pdfPage);
								if (annotationHelper != null) {
									annotationHelper.resetMatrix();
								}
								img.setVisibility(View.VISIBLE);
								thumb.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// set real image
							options.inSampleSize = 1;
								try {
								File f = new File(basePath+pagesPath[sxPage]);  
								ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
								PdfRenderer renderer = new PdfRenderer(pfd);
								img.addRenderer(renderer);
								PdfRenderer.Page pdfPage = renderer.openPage(0);
								img.setView_mode(ZoomablePdfView.View_mode.SINGLE);
								img.setPdfPage(pdfPage);
								if (annotationHelper != null) {
									annotationHelper.resetMatrix();
								}
								img.setVisibility(View.VISIBLE);
								thumb.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						img.setFirstDraw(true);
					}
					tracePageForAnalytics(pagina);
					runningPlaceholder = false;
					img.setCurrentScale(img.getCurrentScale());
	        }

		}
		// The page is rendered 500 ms after selection, so swiping quickly through several pages
		// renders only the one the user stops on.
		t= new Thread(new PlaceRealImageTask(pagina));
		myHandler.postDelayed(t, 500);
	}
	
	/**
	 * Returns a bitmap for a 0-based page index, or null on failure. Monografia content decodes
	 * the page entry from the expansion zip with the given options; otherwise the page's PDF is
	 * opened, set on img and rendered into an ARGB_8888 bitmap.
	 */
	private Bitmap getBitmapAtPage(int page, BitmapFactory.Options options, ZoomablePdfView img){
		Log.d(TAG, "getBitmapAtPage");
		Bitmap bm = null;
		if(P2IProp.getInstance().isMonografia()){
			try (InputStream is = expansionFile.getInputStream(pagesPath[page])) {
				bm = BitmapFactory.decodeStream(is, null, options);
			} catch (IOException e) {
				Log.d(TAG, "Error decode Bitmap at Page " + page);
			} 
		} else {
			String basePath = P2IProp.getInstance().getApplicationsPath() + "/" + contentId + "/";
			try{
				File f = new File(basePath+pagesPath[page]);  
				ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
				PdfRenderer renderer = new PdfRenderer(pfd);
				PdfRenderer.Page pdfPage = renderer.openPage(0);
				img.setPdfPage(pdfPage);
				// The size comes from img's grandparent view; a view not yet laid out gives 0,
				// createBitmap then throws, and the method returns null.
				int h = ((View)(img.getParent().getParent())).getHeight();
				int w = ((View)(img.getParent().getParent())).getWidth();
				Log.d(TAG, "## view width:" + w + " height:" + h);
				bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				pdfPage.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
		return bm;
	}
	
	/**
	 * Returns the thumbnail for a 0-based page index, or null when it cannot be read; the spread
	 * branch of instantiateItem checks for null. The options apply only to files in the content
	 * folder, because the expansion zip entry is decoded with defaults.
	 */
	private Bitmap getThumbAtPage(int page, BitmapFactory.Options options){
		Log.d(TAG, "getThumbAtPage");
		Bitmap bm = null;
		if(P2IProp.getInstance().isMonografia()){
			try (InputStream is = expansionFile.getInputStream(thumbsPath[page])) {
				bm = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				Log.d(TAG, "Error decode Bitmap at Page " + page);
			} 
		} else {
			String basePath = P2IProp.getInstance().getApplicationsPath() + "/" + contentId + "/";
			bm = BitmapFactory.decodeFile(basePath+thumbsPath[page], options);
		}
		return bm;
	}

	/**
	 * For monografia content, Back sends the whole task to the background instead of closing the
	 * viewer and reports the key as handled; other keys and other content use the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown");
		boolean result = true;
		if(P2IProp.getInstance().isMonografia()){
		    if(keyCode == KeyEvent.KEYCODE_BACK){
		    	moveTaskToBack(true);
		    } else {
		    	result = super.onKeyDown(keyCode, event);
		    }
		}else{
		    result = super.onKeyDown(keyCode, event);
		}
	    return result;
	}
	
	/**
	 * Only single tap is overridden; the other gestures keep the defaults of
	 * SimpleOnGestureListener.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG, "MyGestureListener.onSingleTapUp");
			Toast.makeText(mContext, "TAP!!!", Toast.LENGTH_LONG).show();
			return true;
        }
    }

	/**
	 * Called after each page render with the pager position; it only logs.
	 */
	private void tracePageForAnalytics(int pageNum) {
		Log.d(TAG, "tracePageForAnalytics");
		Log.d(TAG, "No Google analitics enabled!");
	}

}
