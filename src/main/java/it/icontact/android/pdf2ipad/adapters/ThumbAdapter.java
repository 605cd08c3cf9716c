/*
 * Binds the catalogue list. Each row shows one content item through a ContentViewHolder stored as
 * the row view's tag, and its state comes from P2IProp's installed-apps set and the item's
 * downloading flag. Tapping a row opens the reader for an installed item, starts a download
 * through DownloadHelper, or begins a purchase. The delete button asks for confirmation, then
 * removes the content's record and its directory. The Context must be a MainActivity, because the
 * handlers cast it to reach the target path, alerts and purchase support.
 */
package it.icontact.android.pdf2ipad.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.androidquery.AQuery;

import it.icontact.android.pdf2ipad.Pdf2iPadApp;
import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.activities.MainActivity;
import it.icontact.android.pdf2ipad.activities.Viewer4Activity;
import it.icontact.android.pdf2ipad.activities.Viewer6Activity;
import it.icontact.android.pdf2ipad.beans.AppDataSet;
import it.icontact.android.pdf2ipad.utils.DownloadHelper;
import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.P2IProp;
import it.icontact.android.pdf2ipad.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class ThumbAdapter extends BaseAdapter {
	private static final String TAG = "ThumbAdapter";

	/**
	 * This list is shared with the caller, and positions index straight into it. getItemId returns
	 * the position itself as the id.
	 */
	private ArrayList<AppDataSet.Content> data;
	private P2IProp props;
	private Context mContext;
	private Resources res;
	private AQuery aq;

	public ThumbAdapter(Context ctx,
			ArrayList<AppDataSet.Content> data, P2IProp props, AQuery aq) {
		this.data = data;
		this.props = props;
		this.mContext = ctx;
		this.res = mContext.getResources();
		this.aq = aq;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
    	View v = view;

    	// The IAP id serves both as the key in the installed set and as the name of the content's
    	// directory.
    	final String contentId = data.get(position).getIapId();

	    final AppDataSet.Content content = data.get(position);
	    ContentViewHolder viewHolder;

	    // On first use the row is inflated and a new holder is attached as its tag. A recycled row
	    // gets its holder back from the tag and is rebound to this position's item before any
	    // state is set.
	    if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.singleitem_hlistcontent, null);
            viewHolder = new ContentViewHolder(mContext, v, content);
            v.setTag(viewHolder);
	    } else {
	    	viewHolder = (ContentViewHolder) v.getTag();
	    	viewHolder.update(content);
	    }
	    
	    // The installed check runs first. The downloading check comes after it, so an item being
	    // downloaded shows the downloading state even if it is already in the installed set.
	    if(props.getInstalledApps().contains(content.getIapId())){
	    	viewHolder.setStateInstalled();
	    } else {
	    	viewHolder.setStateUninstalled();
	    }

	    if(content.isDownloading()) {
	    	viewHolder.setStateDownloading();
	    }

    	// The cover is downsampled for a 60 dp target width, with no fallback resource, and keeps
    	// its aspect ratio. It fades in only when fetched from the network, and it uses the shared
    	// memory and file caches. An empty or null cover URL shows the blank cover.
    	Integer width = (int) Utils.convertDpToPixel(60, mContext);
	    if( content.getCover() != null && !content.getCover().equals("")) {
		    aq.id(viewHolder.getImage()).image(content.getCover(), P2IProp.memCache, P2IProp.fileCache, width, 0, null, AQuery.FADE_IN_NETWORK, AQuery.RATIO_PRESERVE);
	    } else {
	    	viewHolder.getImage().setImageDrawable(res.getDrawable(R.drawable.cover_blank));
	    }

	    // A final copy lets the anonymous listeners capture the holder. Both listeners are
	    // replaced on every bind, so they act on this position's content.
	    final ContentViewHolder holder = viewHolder;
	    viewHolder.getButton().setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
                ad.setMessage(res.getString(R.string.string_delete_content));
                ad.setCancelable(true);
                ad.setPositiveButton(res.getString(R.string.string_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The downloaded-content record is removed and the row reset before the
                        // files are deleted. The directory comes from
                        // MainActivity.getTargetContentPath.
                        props.removeDownloadedContent(content.getIapId());
                		holder.setStateUninstalled();

                		Utils.deleteDirectory(new File( ((MainActivity)mContext).getTargetContentPath(contentId) ));
	    	    		Log.d(TAG, "Contenuto eliminato " + ((MainActivity)mContext).getTargetContentPath(contentId) );
	        	    		
                        dialog.cancel();
                    }
                });
                ad.setNegativeButton(res.getString(R.string.string_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = ad.create();
                dialog.show();
	        }
		});
	    
	    v.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// An installed item whose plist file is missing is dropped from the installed
	    		// record; this check is skipped when isMonografia is set. The viewer is still
	    		// launched on this same tap.
	    		if (props.getInstalledApps().contains(contentId)) {
	    	       Log.d(TAG, "Contenuto presente: " + contentId + " verifico se esiste plist");
	    	       if(!P2IProp.getInstance().isMonografia()) {
	    	      File plistFile = new File(P2IProp.getInstance().getApplicationsPath() + File.separator + contentId + File.separator + res.getString(R.string.plist_name));
                  if (!plistFile.exists()) {
                    props.removeDownloadedContent(contentId);
                    Log.d(TAG, "plist non trovato!");
                  }
	    	       }

	        	    // The app-wide isNativePDF flag decides which viewer opens. Either viewer
	        	    // receives the content id and title as extras.
	        	    Intent i = new Intent(mContext, Pdf2iPadApp.isNativePDF ? Viewer6Activity.class : Viewer4Activity.class);
	        	    i.putExtra("content_id", contentId);
	        	    i.putExtra("content_title", content.getDescription());
	    	        mContext.startActivity(i);
	        	} else if(content.isDownloading()) {
	       	       	((MainActivity)mContext).alert(R.string.string_downloading);
	        	} else if(Utils.isOnline(mContext)) {
	    	       	// Free, purchased or subscribed items download directly. The downloading flag
	    	       	// is set first, so a rebind during the download keeps showing progress. Any
	    	       	// other item goes to the purchase flow with MainActivity's purchase listener.
	    	       	if(content.isFreeDownloadable() || content.isPurchased() || content.hasValidSubscription()) {
	    	       		Log.d(TAG, "Contenuto NON presente: " + contentId + " -> download");
		    			content.setDownloading(true);
		    			holder.setStateDownloading();

		    			// The callbacks update the holder captured at tap time while it still shows this
		    			// content; a row recycled for another one gets its state on the next bind.
		    			DownloadHelper h = new DownloadHelper(mContext, props, new DownloadHelper.DownloadHelperCB() {
							@Override public void stateInstalled() {
								if (holder.getContent() == content)
									holder.setStateInstalled();
							}
							@Override public void stateUninstalled() {
								if (holder.getContent() == content)
									holder.setStateUninstalled();
							}
							@Override public void stateInstalling() {
								if (holder.getContent() == content)
									holder.setStateInstalling();
							}
		    			});
		    			h.startDownloadContent(content);
		    		} else {
		    	       	((MainActivity)mContext).getPlaySupport().startBuyItem(content.getIapId(), ((MainActivity)mContext).getItemPurchaseListener());
		    		}
				}  else {
	    	       // This branch is reached only for items that are neither installed nor
	    	       // downloading, when the device is offline.
	    	       Log.e(TAG, "No Internet connection");
	               Toast.makeText(mContext, res.getString(R.string.string_no_internet_connection), Toast.LENGTH_LONG).show();
	        	}
	    			
	         }
	       }); 
        return v;
    }
    
}
