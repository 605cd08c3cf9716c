/*
 * Holds the views of one content row and switches them among four display states for a catalogue
 * item. The constructor looks up the title, price, image, progress bar and delete button in an
 * inflated row, optionally sizes the image, and starts in the uninstalled state. Callers rebind it
 * with update and then pick a state from the item's install and download status. Every state
 * method reads the content currently held, so update must run on a recycled row before a state is
 * applied to it.
 */
package it.icontact.android.pdf2ipad.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.beans.AppDataSet;
import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.Utils;

public class ContentViewHolder {
	private static final String TAG = "ContentViewHolder";

	int hDefault = 150;
	/**
	 * The default width is derived from the height: (int)(150 * 0.71) = (int)106.5 = 106 dp.
	 */
	int wDefault = (int)(hDefault * 0.71);
	
	private Resources res;
	private TextView title;
	private ImageView image;
	private TextView price;
	private ProgressBar progress;
	private ImageButton button;
	private AppDataSet.Content contenuto;
	
	/**
	 * With resizeImage false, the image keeps the size from the layout. Otherwise both dimensions
	 * are converted from dp to pixels through Utils.
	 */
	public ContentViewHolder(Context mContext, View v, AppDataSet.Content contenuto, boolean resizeImage) {
		res = mContext.getResources();
		title = (TextView) v.findViewById(R.id.hlistcontent_text);
		price = (TextView) v.findViewById(R.id.hlistcontent_price);
		image = (ImageView) v.findViewById(R.id.hlistcontent_image);
		progress = (ProgressBar) v.findViewById(R.id.hlistcontent_progress);
		button = (ImageButton) v.findViewById(R.id.hlistcontent_delete);
		
		this.contenuto = contenuto;
		if(resizeImage) {
            image.getLayoutParams().height = (int) Utils.convertDpToPixel(hDefault, mContext);
            image.getLayoutParams().width = (int) Utils.convertDpToPixel(wDefault, mContext);
		}
		setStateUninstalled();
	}
	
	public ContentViewHolder(Context mContext, View v, AppDataSet.Content contenuto) {
		this(mContext, v, contenuto, true);
	}
	
	public ImageButton getButton() {
		return button;
	}

	public ImageView getImage() {
		return image;
	}
	
	public TextView getTitle() {
		return title;
	}

	public AppDataSet.Content getContent() {
		return contenuto;
	}
	
	public void update(AppDataSet.Content contenuto) {
		this.contenuto = contenuto;
		setStateUninstalled();
	}
	
	/**
	 * The downloading and installing states show the progress bar and hide the delete button. They
	 * differ only in the price text.
	 */
	public void setStateDownloading() {
		Log.d(TAG, "set Downloading " + contenuto.getDescription());
		title.setText(contenuto.getDescription());
	    price.setText(R.string.string_download);
	    progress.setVisibility(View.VISIBLE);
	    button.setVisibility(View.GONE);
	}

	public void setStateInstalling() {
		Log.d(TAG, "set Installing " + contenuto.getDescription());
		title.setText(contenuto.getDescription());
	    price.setText("INSTALLAZIONE");
	    progress.setVisibility(View.VISIBLE);
	    button.setVisibility(View.GONE);
	}
	
	/**
	 * Only this state makes the delete button visible; ThumbAdapter attaches its click handler.
	 */
	public void setStateInstalled() {
		Log.d(TAG, "set Installed " + contenuto.getDescription());
		title.setText(contenuto.getDescription());
	    price.setText(res.getString(R.string.string_read));
	    progress.setVisibility(View.GONE);
	    button.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Purchased or subscribed items get the subscribed-download label, free items get the
	 * free-download label, and any other item shows its own price string. The progress bar and
	 * delete button are both hidden.
	 */
	public void setStateUninstalled() {
		title.setText(contenuto.getDescription());
		if(contenuto.isPurchased() || contenuto.hasValidSubscription()){
			if(contenuto.hasValidSubscription() || contenuto.isPurchased()) {
				price.setText(res.getString(R.string.string_subscribed_download));
			} else {
				price.setText(res.getString(R.string.string_free_download));
			}
		} else {
			if(contenuto.isFreeDownloadable()) {
				price.setText(res.getString(R.string.string_free_download));
			} else {
				price.setText(contenuto.getPrice());
			}
		}
	    progress.setVisibility(View.GONE);
	    button.setVisibility(View.GONE);
	}
	
}
