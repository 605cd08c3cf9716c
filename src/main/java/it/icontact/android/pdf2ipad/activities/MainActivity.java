/*
 * Runs one of two start-up flows, picked by comparing the configured app id with
 * Globals.ID_MONOGRAFIA. The single-publication flow checks for the APK expansion file, which it
 * either sends off to download or unpacks three config entries from, and then opens
 * Viewer4Activity. The kiosk flow posts device and subscription data to the catalogue URL and
 * saves the reply to the app.xml file held in target; go then parses that file into dataParsed and
 * fills the category list. Play billing results come back through PlaySupport listeners, which
 * call initState or go again. The offline-subscription panel moves between a login button, a code
 * form and a subscribed view. initState and onAbbonamentiClicked read dataParsed and
 * mSlidingLayer, which go sets, so go must have succeeded first.
 */
package it.icontact.android.pdf2ipad.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.vending.expansion.downloader.Helpers;
import com.wunderlist.slidinglayer.SlidingLayer;

import it.apph.android.billing.util.Purchase;
import it.icontact.android.pdf2ipad.Pdf2iPadApp;
import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.adapters.ThumbAdapter;
import it.icontact.android.pdf2ipad.beans.AppDataSet;
import it.icontact.android.pdf2ipad.beans.OfflineSubscriptionResponse;
import it.icontact.android.pdf2ipad.globals.Globals;
import it.icontact.android.pdf2ipad.utils.AlertActivity;
import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.P2IProp;
import it.icontact.android.pdf2ipad.utils.PlaySupport;
import it.icontact.android.pdf2ipad.utils.Utils;
import it.icontact.android.pdf2ipad.xml.OfflineSubsResponseSaxHandler;
import it.icontact.android.pdf2ipad.xml.PDFAppSaxHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.lucasr.twowayview.TwoWayView;

public class MainActivity extends Activity implements AlertActivity {
	private static final String TAG = "MainActivity";
	/**
	 * The activity's own application object, cast to Pdf2iPadApp in onCreate.
	 */
	private Pdf2iPadApp app;
	private Context mContext;
	/**
	 * File that the kiosk catalogue download is written to and read back from; onCreate fixes it
	 * to app.xml under the base path.
	 */
	private File target;
	private P2IProp props;
	private CategoriesArrayAdapter mainAdapter;
	private Resources res;
	private HashMap<String, AQuery> activeDownloads = new HashMap<String, AQuery>();
	private SlidingLayer mSlidingLayer;
	/**
	 * Last catalogue that parsed without error; it stays null until go succeeds, and initState,
	 * the purchase listener and the restore query all read it.
	 */
	private AppDataSet dataParsed;
	private PlaySupport playSupport;
	private AlertDialog alertDialog;
	/**
	 * A new receiver is created on every onResume and unregistered in onPause, so it only listens
	 * while the activity is in the foreground.
	 */
	private BroadcastReceiver receiver;
	static final int RC_REQUEST = 10001;
	
	
	
	/**
	 * Shared AQuery instance; each ajax call here first sets it a progress dialog, which AQuery
	 * shows during that request.
	 */
	private AQuery aq;
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Masking screenLayout leaves only the size class; a SMALL screen falls below NORMAL and
		// is locked to portrait, while NORMAL, LARGE and XLARGE follow the sensor.
		int screenSize = getResources().getConfiguration().screenLayout &
		    Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean onlyPortraitMode = screenSize < Configuration.SCREENLAYOUT_SIZE_NORMAL;  
		
		if(onlyPortraitMode){
			Log.d(TAG, "###Only orientation Portrait");
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			Log.d(TAG, "###Orientation Auto");
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		// requestWindowFeature must come before setContentView, otherwise Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		this.mContext = this;
		this.app = (Pdf2iPadApp) this.getApplication();
		res = this.getResources();
		aq = new AQuery(this);
		playSupport = new PlaySupport(this);
		
		props = P2IProp.getInstance();
		// Computed once here; the download and purchase callbacks later reuse this same file.
		target = new File(props.getBasePath(), "app.xml");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Runs on every return to the foreground, so each resume re-checks the expansion file or
		// downloads the catalogue again.
		if(getString(R.string.app_id).equals(Globals.ID_MONOGRAFIA) ) {
			startLayoutMonografia();
		}else{
			startLayoutChiosco();
		}
		
		Log.d(TAG, "No Google analitics enabled!");
		// Refresh the app
		receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	Log.d(TAG, "onReceive");
		    	startLayoutChiosco();
		    }
		};
		this.registerReceiver(this.receiver, new IntentFilter("REFRESH"));
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		try{
			// unregisterReceiver throws when the receiver is not registered; the catch only logs
			// that, so onPause always reaches super.onPause.
			if ( this.receiver != null ) {
				this.unregisterReceiver(this.receiver);
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.d(TAG, "Error on unregister reciver");
		}
		super.onPause();
		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Pass on the activity result to the helper for handling
    	if (this.playSupport.getHelper() != null && !this.playSupport.getHelper().handleActivityResult(requestCode, resultCode, data)) {
    		// not handled, so handle it ourselves
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    	
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }


	/**
	 * Settles the expansion version first, because both the expected file name and the zip lookup
	 * depend on P2IProp's app version.
	 */
	private void startLayoutMonografia() {
		// The resource must hold a plain decimal byte count, or parseLong throws.
		long fileSize = Long.parseLong(res.getString(R.string.expansion_file_dimension));
		// A positive forced version overrides the package versionCode; with the resource at 0 and
		// a versionCode of 12, version 12 is used.
		if (getResources().getInteger(R.integer.force_expansion_file_version) > 0) {
			P2IProp.setAppVersion(getResources().getInteger(R.integer.force_expansion_file_version));
		} else {
			try {
				P2IProp.setAppVersion(this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG,"Error to get package info version ", e);
			}
		}
		String expansionFile =  Helpers.getExpansionAPKFileName(this, true, P2IProp.getAppVersion());
		Log.d(TAG, "Expansion file: " + expansionFile);
		// With the last argument true, the downloader helper also deletes a file whose size
		// differs from fileSize, so a partial file counts as missing.
		boolean exist = Helpers.doesFileExist(this, expansionFile, fileSize, true);
		Log.d(TAG, "Expansion file: " + expansionFile + "| exist: "+exist);
		if (!exist) {
			// If the expansion would not fit in free space, a non-cancelable dialog appears and
			// its button closes the activity; otherwise the download activity takes over.
			if (fileSize > Utils.getFreeSpaceinBytes()) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				// Setting Dialog Title
				alertDialog.setTitle(R.string.title_dialog_alert);
				// Setting Dialog Message
				alertDialog.setMessage(R.string.txt_no_free_space);
				// Setting Cancelable false (the dialog must be closed with its button)
				alertDialog.setCancelable(false);
				// Setting Close Button
				
				alertDialog.setPositiveButton(R.string.string_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// calling finish() will close the app
								dialog.dismiss();
								((Activity) mContext).finish();
							}
						});
				// Showing Alert Message
				alertDialog.show();
			} else {
				Intent i = new Intent(mContext, DownloadExpansionActivity.class);
				this.startActivity(i);
				
			}
		} else {
			// The three names are looked up as entry paths inside the expansion zip and copied
			// under the same names into the publication's content folder.
			String[] configEntries = { res.getString(R.string.plist_name),
					res.getString(R.string.plist_annotations_name),
					res.getString(R.string.sql_name) };
			InputStream in = null;
			OutputStream out = null;
			
			
			try {
				ZipResourceFile zipExpansionFile;

				// The same version is passed as both main and patch version.
				zipExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, P2IProp.getAppVersion(), P2IProp.getAppVersion());
				File targetFolder = new File(getTargetContentPath(Globals.ID_MONOGRAFIA));
				// An IOException on any entry shows an error and returns before the viewer starts;
				// entries already copied stay on disk.
				for (String entry : configEntries) {
					Log.d(TAG, "Try to extract "+entry+" on "+targetFolder);
					try {
					if (!targetFolder.exists()) {
					    targetFolder.mkdirs();
					}
					File target = new File(targetFolder, entry);
					in = zipExpansionFile.getInputStream(entry);
					// an entry the publication lacks (its annotations are optional) is not extracted
					if (in == null) {
						continue;
					}
					out = new FileOutputStream(target);
					// Copies in 1 KB chunks until read returns -1 at end of stream.
					byte[] buffer = new byte[1024];
					int read;
					while((read = in.read(buffer)) != -1){
						out.write(buffer, 0, read);
					}
				} catch (IOException e) {
					e.printStackTrace();
					alert(R.string.txt_error_access_expansion_file);
					return;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							Log.e(TAG,"Error get config files");
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							Log.e(TAG,"Error create config files");
						}
					}
				}
				}
			} catch (IOException e) {
				Log.e(TAG,"Error access app files") ;
				
				alert(R.string.txt_error_access_expansion_file);
				return;
			}
			
			
			// The app id is set before the viewer starts, so the viewer sees the configured id.
			P2IProp.getInstance().setIdApp(res.getString(R.string.app_id));
			Log.d(TAG, "Start monografia");
			Intent i = new Intent(mContext, Viewer4Activity.class);
			i.putExtra("content_id", Globals.ID_MONOGRAFIA);
			i.putExtra("monografia",true);
			// This local shadows the target field; it only ensures the base path folder exists
			// before the viewer opens.
			File target = new File(props.getBasePath());
			target.mkdirs();
			Log.d(TAG, "Target file: "+target);
			
			this.startActivity(i);
		}
	}
	
	/**
	 * Posts device id and stored offline code to the catalogue URL and writes the reply into
	 * target; success and fallback both end in go(target).
	 */
	private void startLayoutChiosco() {
		P2IProp.getInstance().setIdApp(res.getString(R.string.app_id));

		final String url = this.res.getString(R.string.url_app, this.props.getIdApp());
		Log.d(TAG, "Download:" + url);
		
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setInverseBackgroundForced(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle("Download...");
		// AQuery shows this dialog for the request that follows and closes it when the request
		// ends.
		aq.progress(dialog);
		AjaxCallback<File> ajCB = new AjaxCallback<File>() {
			@Override
			public void callback(String url, File xml, AjaxStatus status) {
				if (xml != null) {
					Log.d(TAG, "### xml: " + xml.length() + ":" + xml);
					
					go(target);
				} else {
					Log.d(TAG, "### Failed, status: " + status.getMessage());
					Toast.makeText(mContext, status.getMessage(), Toast.LENGTH_LONG).show();
					// On a failed request, a catalogue file saved earlier is reparsed when
					// installed apps exist; otherwise the user only sees the no-content alert.
					if (props.getInstalledApps().size() > 0) {
						go(target);
					}else{
						alert(R.string.string_no_content_available);
					}
				}
			}
		};
		// AQuery timeouts are in milliseconds, so the request gives up after 15 seconds.
		ajCB.timeout(15000);
		Map<String, String> post = new HashMap<String, String>();
		post.put("udid", props.getAndroidId());
		// Username and password both carry the stored offline code, which is the empty string
		// after a logout or a rejected code.
		post.put("username", props.getOfflineSubscription());
		post.put("password", props.getOfflineSubscription());
		// targetFile makes AQuery save the response body into target and pass that file to the
		// callback.
		aq.ajax(url, post, File.class, ajCB.targetFile(target));
	}
	
	/**
	 * Restore one subscritpion 
	 * @param sPurchase the purchase of the market subscription to restore
	 * @param progressDialogText	the title of the progress dialog
	 */
	private void restoreSingleSubscription(Purchase sPurchase, String progressDialogText) {
		// The server reply is saved here but not parsed; a non-null file alone counts as success
		// and triggers a catalogue reload.
		File myTargetFile = new File(props.getBasePath(), "response.xml");
		Log.d(TAG, "### target file: " + myTargetFile);
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setInverseBackgroundForced(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle(progressDialogText);
		aq.progress(dialog);
		AjaxCallback<File> ajCB = new AjaxCallback<File>() {
			@Override
			public void callback(String url, File xml, AjaxStatus status) {
				if (xml != null) {
					Log.d(TAG, "### xml: " + xml.length() + ":" + xml);
					startLayoutChiosco();
					initState();
				} else {
					Log.d(TAG, "### Failed, status: " + status.getMessage());
					Toast.makeText(mContext, status.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		};
		ajCB.timeout(15000);
		String idApp = P2IProp.getInstance().getIdApp();
		String udid = P2IProp.getInstance().getAndroidId();
		String purchaseToken = sPurchase.getToken();
		// The URL carries app id, device id and product id; the purchase token goes in the POST
		// body.
		String url = this.res.getString(R.string.url_subscription, idApp, udid, sPurchase.getSku());
		Log.d(TAG, "Download:" + url);
		Map<String, String> post = new HashMap<String, String>();
		post.put("token", purchaseToken);
		aq.ajax(url, post, File.class, ajCB.targetFile(myTargetFile));
	}
	
	/**
	 * Parsing returns null on any failure; returning early keeps the previous dataParsed and the
	 * list already shown.
	 */
	private void go(File xml) {
		
		AppDataSet parsed = this.parse(xml);
		// a missing or broken catalogue leaves the one shown, if any
		if (parsed == null) {
			alert(R.string.string_no_content_available);
			return;
		}
		this.dataParsed = parsed;
		// se esistono abbonamenti googleplay o il codice abbonamento offline read enable il livello scorrevole
		if(this.dataParsed.getMarketSubscriptions().size()>0 || this.dataParsed.isOfflineSubscriptionEnabled() ){
			findViewById(R.id.main_btn_abbonamenti).setVisibility(View.VISIBLE);
			findViewById(R.id.main_btn_ripristina_abbonamenti).setVisibility(View.VISIBLE);
			this.mSlidingLayer = (SlidingLayer) findViewById(R.id.main_slidingLayer);
			initState();
		}
		
		// Statistics are enabled only for a non-null, non-empty analytics id.
		if (dataParsed.getGoogleAnalyticsId()!=null && !dataParsed.getGoogleAnalyticsId().equals("") ){
				P2IProp.getInstance().setStatsEnabled(dataParsed.getGoogleAnalyticsId());
		}
		
		final ImageView square = (ImageView) findViewById(R.id.main_image_single_category);
		// se è presente una sola cat e siamo in portrait faccio uscire un slash
		if( this.dataParsed.getCategories().size()==1 && Utils.getCurrentOrientation(this).equals(Utils.ScreenOrientation.PORTRAIT) ){
			square.setImageResource(R.drawable.splash);
			square.setVisibility(View.VISIBLE);
		}else{
			square.setVisibility(View.GONE);
		}

		final ListView listview = (ListView) findViewById(R.id.main_list_categories);

		// A new adapter is built on each go, so every reparsed catalogue replaces the list
		// contents.
		mainAdapter = new CategoriesArrayAdapter(this,
				android.R.layout.simple_list_item_1, this.dataParsed.getCategories());
		listview.setAdapter(mainAdapter);
		//query play services
		if(dataParsed.getMarketSubscriptions().size()>0){
			queryPlayServices(dataParsed);
		}
	}
	
	/**
	 * Builds the subscription panel in three cases: active online subscriptions are listed with
	 * their dates, otherwise market subscriptions become buy buttons, otherwise both online
	 * sections are hidden.
	 */
	private void initState(){
		
		if(this.dataParsed.getMarketSubscriptions().size()>0 || this.dataParsed.isOfflineSubscriptionEnabled() ){
			// The layer's existing layout params are changed in place so it sticks to the bottom
			// and wraps its content.
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mSlidingLayer.getLayoutParams ();  
			mSlidingLayer.setStickTo( SlidingLayer.STICK_TO_BOTTOM);
			// Align the layer to the bottom of its parent
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			rlp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			
			
			
			if(this.dataParsed.isOfflineSubscriptionEnabled()){
				// show offline subscription section con
				LinearLayout ll = (LinearLayout) findViewById(R.id.abb_overlay_offline_subscription_layout);
				ll.setVisibility(View.VISIBLE);
				
				// A valid stored offline code shows the subscribed view; otherwise the login
				// button.
				if(this.props.hasValidOfflineSubscription()){
					//redirigere su schermata sub attiva
					this.offlineSubscriptionOK();
				}else{
					// redirigere su bottone accedi
					this.offlineSubscriptionBtn();
				}			
			}else{
				//hide offline subscription section
				LinearLayout ll = (LinearLayout) findViewById(R.id.abb_overlay_offline_subscription_layout);
				ll.setVisibility(View.GONE);
			}
			LinearLayout llOnlineSubsContents = (LinearLayout) findViewById(R.id.abb_overlay_online_subscription_inside_contents);
			// Clearing first keeps repeated calls, such as after a Play query or a restore, from
			// piling up duplicate rows.
			llOnlineSubsContents.removeAllViews();
			TextView abbDescr = (TextView) findViewById(R.id.abb_overlay_online_title);
			LinearLayout llSubs1 = (LinearLayout) findViewById(R.id.abb_overlay_online_subscription_layout);
			LinearLayout llSubs2 = (LinearLayout) findViewById(R.id.abb_overlay_restore_subscription_layout);
			// When any online subscription is active, no buy buttons are created at all.
			if(this.dataParsed.getOnlineSubscription().size()> 0){
				// A start on the fifth of March is printed as 05/03 followed by the four-digit
				// year.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
				List<AppDataSet.OnlineSubscription> subscriptions 	= dataParsed.getOnlineSubscription();
				abbDescr.setText(R.string.string_abbonamenti_online_txt);
				for (final AppDataSet.OnlineSubscription s : subscriptions) {
					TextView abbDate = new TextView(mContext);
					abbDate.setText(	"dal " + df.format(s.getStartDate())+
										" al " + df.format(s.getEndDate()));
					llOnlineSubsContents.addView(abbDate);
				}				
			}else{
				if(this.dataParsed.getMarketSubscriptions().size()>0){
					abbDescr.setText(R.string.string_abbonamenti_online_title);
					
					List<AppDataSet.MarketSubscription> marketSubs 	= dataParsed.getMarketSubscriptions();
					for (final AppDataSet.MarketSubscription subscription : marketSubs) {
					
					String btnText;
					// With no price the label is only the description; with one it reads
					// description, " - ", price.
					if(subscription.getPrice() == null){
						btnText = subscription.getDescription();
					}else{
						btnText = subscription.getDescription() +" - "+ subscription.getPrice();
					}
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// A 5 dp margin, turned into pixels for this screen's density, is applied on
					// all four sides.
					int margin = (int) Utils.convertDpToPixel(5, mContext);
					params.setMargins(margin, margin, margin, margin);
					
					// create the button
					Button newSubscriptionBtn = new Button(mContext);
					newSubscriptionBtn.setBackgroundResource(R.drawable.btn_shape);
					newSubscriptionBtn.setTextSize(Utils.convertDpToPixel(10, mContext));
					newSubscriptionBtn.setTextColor(res.getColor(R.color.white));
					newSubscriptionBtn.setTypeface( null, Typeface.BOLD);
					newSubscriptionBtn.setText(btnText);
					newSubscriptionBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					newSubscriptionBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d(TAG, "Start Buy");
							// The purchase result arrives later in itemPurchaseListener.
							playSupport.startBuySubscription(subscription.getSid(), itemPurchaseListener );
						}
					});
					
					newSubscriptionBtn.setLayoutParams(params);
					llOnlineSubsContents.addView(newSubscriptionBtn);
					}
					
				}else{
					llSubs1.setVisibility(View.GONE);
					llSubs2.setVisibility(View.GONE);
				}
				
			}
			
			
		}
	}
	
	
	/**
	 * After the Play query, the list is redrawn so its thumbnails show the query results, and the
	 * panel is rebuilt.
	 */
	PlaySupport.OnPlayQueryFinishedListener playListener = new PlaySupport.OnPlayQueryFinishedListener() {
		
		@Override
		public void onPlayQueryFinished() {
			
			Log.d(TAG,"### Play Query Finished");
			mainAdapter.notifyDataSetChanged();
			initState();
		}

	};
	
	private void queryPlayServices (AppDataSet dataParsed){
		this.playSupport.queryForContents(dataParsed, this.playListener);
	}
	
	/**
	 * Each valid subscription gets its own restore request, and every success reloads the
	 * catalogue; when none are valid only an alert is shown.
	 */
	PlaySupport.OnPlayRefreshSubscriptionsFinishedListener playRefreshSubscriptionsListener = new PlaySupport.OnPlayRefreshSubscriptionsFinishedListener() {
		
		@Override
		public void onPlayRefreshSubscriptionsFinished (ArrayList<Purchase> validSubscriptions) {	
			if (validSubscriptions.size() > 0) {
				// esistono sottoscrizioni valide: le ripristino una per una
				for (Purchase purchase : validSubscriptions) {
					restoreSingleSubscription(purchase,"Ripristino...");
				}
			} else { // non esistono sottoscrizioni valide quindi dico all'utente di non avere sottocrizioni valide
				alert(R.string.string_nessun_abbonamento_da_ripristinare);
			}
		}
		
	};
	
	PlaySupport.OnPlayPurchaseItemFinishedListener itemPurchaseListener = new PlaySupport.OnPlayPurchaseItemFinishedListener () {

		@Override
		public void onPlayPurchaseItemFinished(Purchase purchase, Boolean isSubscriptionPurchase) {		
				// A one-off item purchase stores its token on the content whose id matches the
				// product; a subscription purchase is registered with the server.
				if (!isSubscriptionPurchase) { // gestione per i purchase item
					AppDataSet.Content c = dataParsed.getContent(purchase.getSku());
					if (c != null) {
						c.setPurchaseToken(purchase.getToken());
						Log.d(TAG, "Token settato: " + dataParsed.getContent(purchase.getSku()).getPurchaseToken());
					} else {
						Log.d(TAG, "Purchase null");
					}
				} else { // gestione sottoscrizioni
					Log.d(TAG, "Registrazione Abbonamento");
					restoreSingleSubscription(purchase,res.getString(R.string.string_download));
				}

			// Runs right after either case, reparsing the saved catalogue before any server
			// registration has answered.
			go(target);
		}	
	};
	
	
	
	/**
	 * Any error, a missing file included, is logged and gives null, which go checks for.
	 */
	public AppDataSet parse(File xml) {
		
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		AppDataSet dataParsed = null;
		try {
			SAXParser parser = parserFactory.newSAXParser();
			PDFAppSaxHandler xmlSaxHandler = new PDFAppSaxHandler();
			parser.parse(xml, xmlSaxHandler);
			
			dataParsed = xmlSaxHandler.getParsedData();
			
		} catch (Exception e) {
			Log.e(TAG,"### parsing error ", e);
		}

		return dataParsed;
	}
	
	/**
	 * Returns null on a missing or malformed response; the offline-code callback swaps that for a
	 * default response.
	 */
	public OfflineSubscriptionResponse parseOfflineSubscriptionResponse(File xml) {
			
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		OfflineSubscriptionResponse dataParsed = null;
		try {
			SAXParser parser = parserFactory.newSAXParser();
			OfflineSubsResponseSaxHandler xmlSaxHandler = new OfflineSubsResponseSaxHandler();
			parser.parse(xml, xmlSaxHandler);
			
			dataParsed = xmlSaxHandler.getResponse();
			
		} catch (Exception e) {
			Log.e(TAG,"### parsing error ", e);
		}

		return dataParsed;
	}
	
    /**
     * Each row is one category whose contents scroll sideways in a TwoWayView fed by ThumbAdapter.
     */
    private  class CategoriesArrayAdapter extends ArrayAdapter<AppDataSet.Category> {

	public CategoriesArrayAdapter(Context context, int textViewResourceId,
			List<AppDataSet.Category> objects) {
		super(context, textViewResourceId, objects);
	}

	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows reuse the holder stored in their tag, so the lookups run only when a row
		// is first inflated.
		View v = convertView;
		ViewHolder viewHolder;

		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.singleitem_category, null);

			viewHolder = new ViewHolder();
			viewHolder.container = v.findViewById(R.id.category_cover);
			viewHolder.name = (TextView) v.findViewById(R.id.category_name);			
			viewHolder.list = (TwoWayView) v.findViewById(R.id.category_contents_list);
			viewHolder.image = (ImageView) v.findViewById(R.id.category_image);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)v.getTag();
		}
		
		AppDataSet.Category categoria = getItem(position);

		viewHolder.name.setText(categoria.getTitle());
		// The title is hidden by default and shown again only when the category has no cover
		// image.
		viewHolder.name.setVisibility(View.GONE);
		viewHolder.list
				.setAdapter(new ThumbAdapter(MainActivity.this, categoria
						.getContents(), props, aq));
		if(getCount()==1){
			viewHolder.container.setVisibility(View.GONE);
		}
		// AQuery downsamples the cover to about 60 dp wide, and RATIO_PRESERVE keeps its aspect
		// ratio.
		Integer width = (int) Utils.convertDpToPixel(60, mContext);
		// set the cat cover
		if (categoria.getImage() != null && !categoria.getImage().equals("") ) {
			
			aq.id(viewHolder.image).image(categoria.getImage(), P2IProp.memCache,
					P2IProp.fileCache, width, 0, null,
					AQuery.FADE_IN_NETWORK, AQuery.RATIO_PRESERVE);
			
			viewHolder.image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.container.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.container.setPadding(0,Utils.calculatePixelsFromDip(10, mContext),0,0 ) ;
		} else {
			// With no cover, a blank image only 10 px high is shown and the title text takes its
			// place.
			viewHolder.image.setImageResource(R.drawable.cover_blank);
			viewHolder.image.getLayoutParams().height = 10;

			viewHolder.name.setVisibility(View.VISIBLE);
		}
		
		
		return v;
	}
	
	private class ViewHolder {
		public View container;
		public TextView name;
		public TwoWayView list;
		public ImageView image;

	}
	}


	public void onAbbonamentiClicked (View v) {
		// Opens the layer only when it is closed; mSlidingLayer is assigned in go.
		if ( !this.mSlidingLayer.isOpened() ) {
			this.mSlidingLayer.openLayer(true);
		}
	}

	@Override
	public void alert(int res) {
		alert(getString(res));
	}
	
	public void onRipristinaAbbonamentiClicked (View v) {
		// Asks Play for the user's subscriptions; playRefreshSubscriptionsListener restores or
		// reports none.
		this.playSupport.queryForSubscriptions(this.dataParsed, this.playRefreshSubscriptionsListener );
	}
	
	
	public void alert (String message) {
		// Any dialog still showing is dismissed first, so only one alert is ever open; the field
		// keeps the newest for getAlert.
		if (this.alertDialog != null && this.alertDialog.isShowing() ){
			this.alertDialog.dismiss();
		}
		AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);		
		this.alertDialog = bld.create();
		this.alertDialog.show();
		
	}

	public AlertDialog getAlert() {
		return this.alertDialog;
	}
	
	/**
	 * Swaps the panel for the code form, and on submit checks the code with the server.
	 */
	private void offlineSubscriptionInsertCode(){
		LinearLayout llOfflineSubscription = (LinearLayout) findViewById(R.id.abb_overlay_offline_subscription_inside_contents);
		llOfflineSubscription.removeAllViews();
		
		//resetto il file
		final File response = new File(props.getBasePath(), "offlineSubs.xml");
		if (response.exists()) {
			response.delete();
		}
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = R.layout.include_offline_subs_insert_code;
		View insideLayout = inflater.inflate(layoutId, null);
		llOfflineSubscription.addView(insideLayout);
		// These lookups find the views of the form added just above.
		TextView description = (TextView) findViewById(R.id.offline_subs_description);
		final EditText username = (EditText) findViewById(R.id.offline_subs_username_edittext);
		final EditText text = (EditText) findViewById(R.id.offline_subs_password_edittext);
		Button offlineSubscriptionBtn 	= (Button) findViewById(R.id.offline_subs_btn);
		description.setText(this.dataParsed.getOfflineSubscriptionDescription());
		// ajax call back result catch
		final AjaxCallback<File> ajCB = new AjaxCallback<File>() {
			@Override
			public void callback(String url, File xml, AjaxStatus status) {
				//faccio il parsing del file
				OfflineSubscriptionResponse subscriptionResponse = parseOfflineSubscriptionResponse(response);
				// no answer (request failed): a response without result, the generic error
				if (subscriptionResponse == null) {
					subscriptionResponse = new OfflineSubscriptionResponse();
				}
				if (subscriptionResponse.isValidSubscription()) {
					// setto nelle properties lo username/codice inserito
					props.setOfflineSubscription(username.getText().toString());
					// schermata di subscription ok
					offlineSubscriptionOK();
					// chiudo lo slide se aperto
					if (mSlidingLayer.isOpened()) {
						mSlidingLayer.closeLayer(true);
					}
					// richiamo lo startLayoutChiosco() per far partire il discorso
					startLayoutChiosco();
				} else {
					// A rejected code is cleared from the properties and the panel goes back to
					// the login button.
					alert(subscriptionResponse.getMessageResource());
					// setto nelle proprietis che non ce un codice offline
					props.setOfflineSubscription("");
					// inserisco il tasto per l'inserimento del codice
					offlineSubscriptionBtn();
				}
			}
		};
		
		offlineSubscriptionBtn.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				//nascondo la tastiera
				InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
				String url = MainActivity.this.res.getString(R.string.url_offline_subscription, MainActivity.this.props.getIdApp());
				Map<String, String> post = new HashMap<String, String>();
				post.put("code", username.getText().toString());
				post.put("udid", props.getAndroidId());
				// The platform field joins manufacturer, model and OS release with "|".
				post.put("platform", Build.MANUFACTURER +"|" + Build.MODEL+"|"+Build.VERSION.RELEASE);
				MainActivity.this.aq.ajax(url, post, File.class, ajCB.targetFile(response));
			}
		});
	
	}
	/**
	 * Shows the stored code as the active subscription; its exit button clears the code, restores
	 * the login button and reloads the catalogue with no code.
	 */
	private void offlineSubscriptionOK(){
	LinearLayout llOfflineSubscription = (LinearLayout) findViewById(R.id.abb_overlay_offline_subscription_inside_contents);
	llOfflineSubscription.removeAllViews();
	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	int layoutId = R.layout.include_offline_subs_subscribed;
	View insideLayout = inflater.inflate(layoutId, (ViewGroup)findViewById(layoutId));
	llOfflineSubscription.addView(insideLayout);
	TextView description = (TextView) findViewById(R.id.offline_subs_description);
	String textSubscribed = res.getString(R.string.string_offline_subscription_text_subscribed)+" "+props.getOfflineSubscription();
	description.setText(textSubscribed);
	Button exit 	= (Button) findViewById(R.id.offline_subs_btn_exit);
	exit.setText(R.string.string_exit);
	exit.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			props.setOfflineSubscription("");
			offlineSubscriptionBtn();
			startLayoutChiosco();
		}
	});

}
	
	/**
	 * Puts a single login button in the offline panel; tapping it opens the code form.
	 */
	private void offlineSubscriptionBtn(){
	LinearLayout llOfflineSubscription = (LinearLayout) findViewById(R.id.abb_overlay_offline_subscription_inside_contents);
	llOfflineSubscription.removeAllViews();
	
	Button offlineSubscriptionBtn 	= new  Button (mContext);
	offlineSubscriptionBtn.setBackgroundResource(R.drawable.btn_shape);
	offlineSubscriptionBtn.setTextSize(Utils.calculatePixelsFromResourcesDimension(R.dimen.text_size_btn, mContext));
	offlineSubscriptionBtn.setTextColor(res.getColor(R.color.white));
	offlineSubscriptionBtn.setTypeface( null, Typeface.BOLD);
	offlineSubscriptionBtn.setText(R.string.string_accedi);
	offlineSubscriptionBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	offlineSubscriptionBtn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			offlineSubscriptionInsertCode();
		}
	});
	llOfflineSubscription.addView(offlineSubscriptionBtn);
}
	
	/**
	 * Joins the applications path and id with "/"; a path P and the id "7" give "P/7".
	 */
	public String getTargetContentPath(String contentId) {
		return this.props.getApplicationsPath() + "/" + contentId;
	}
	
	public PlaySupport getPlaySupport() {
		return this.playSupport;
	}
	
	public PlaySupport.OnPlayPurchaseItemFinishedListener getItemPurchaseListener () {
		return this.itemPurchaseListener;
	}
	
}
