/*
 * Feeds a grid of page thumbnails for search results, one cell per MatrixPage in the list passed
 * in. Each cell's bitmap is decoded on every getView call. When isMonografia is set, it is read
 * from the APK expansion zip opened once in the constructor; otherwise it is read from a file
 * under the applications path for the given content id. No bitmap is cached between calls.
 */
package it.icontact.android.pdf2ipad.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.beans.MatrixPage;
import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.P2IProp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SearchGridViewAdapter extends BaseAdapter {
  private static final String TAG = SearchGridViewAdapter.class.getSimpleName();
	private Context context;
	private ArrayList<MatrixPage> pagesValues;
	private ZipResourceFile expansionFile;
	private String contentId;
	/**
	 * These decode options are shared by every cell, so changing them affects all thumbnails.
	 */
	private BitmapFactory.Options options = new BitmapFactory.Options();

	public SearchGridViewAdapter(Context context, String contentId, ArrayList<MatrixPage> outputPages) {
		super();
		this.context = context;
		this.pagesValues = outputPages;
		this.contentId = contentId;

		// A sample size of 2 halves both width and height: a 1000x1400 page decodes to 500x700, a
		// quarter of the pixels. RGB_565 stores 2 bytes per pixel instead of 4.
		options.inSampleSize = 2;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		if(P2IProp.getInstance().isMonografia()) {
		  try {
		    // Both the main and patch expansion versions are taken from the app version. On
		    // IOException only a log entry is written and the field is left unset.
		    expansionFile = APKExpansionSupport.getAPKExpansionZipFile(
	              context,
	              P2IProp.getAppVersion(),
	              P2IProp.getAppVersion());
      } catch (IOException e) {
        Log.d(TAG, "Error on getting app data");
      }
		}
	}

	@Override
	public int getCount() {
		return pagesValues.size();
	}

	@Override
	public Object getItem(int position) {
		return pagesValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View gv;
		// A recycled cell is reused as is; a new one is inflated without a parent view.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gv = inflater.inflate(R.layout.singleittem_results4, null);
		} else {
			gv = convertView;
		}
		final ImageView thumb = (ImageView) gv.findViewById(R.id.single_result_image4);
		Bitmap bmThumb = null;

    if(P2IProp.getInstance().isMonografia()) {
      // try-with-resources closes the zip entry stream even when decoding fails. On an
      // IOException, bmThumb stays null, which clears any image left in a recycled cell.
      try (InputStream is = expansionFile.getInputStream(pagesValues.get(position).getImage())) {
        bmThumb = BitmapFactory.decodeStream(is, null, options);
      } catch (IOException e) {
        Log.d(TAG, "Error decode Bitmap at Page " + position);
      }
    } else {
      // The file path is built as applications path, then contentId, then the page's image name,
      // separated by slashes.
      String basePath = P2IProp.getInstance().getApplicationsPath() + "/" + this.contentId + "/";
		  bmThumb = BitmapFactory.decodeFile(basePath + pagesValues.get(position).getImage(), options);
		}

		thumb.setImageBitmap(bmThumb);
		return gv;
	}
}
