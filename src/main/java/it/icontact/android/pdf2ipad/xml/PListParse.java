/*
 * Reads a property-list file stored in a content's folder and returns its entries as a map. parse
 * builds the path from the configured applications path, the content id and the file name, passes
 * the opened stream to XMLPropertyListConfiguration and closes the stream afterwards.
 */
package it.icontact.android.pdf2ipad.xml;

import android.content.Context;

import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.P2IProp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class PListParse {

	private static final String TAG = "PListParse";
	private String plistName;
	private Context mContext;
	private String contentId;// the name of the directory inside the applications path

	public PListParse(String contentId, String plistName, Context context) {
		this.plistName = plistName;
		this.mContext = context;
		this.contentId = contentId;
	}

	public HashMap<String, Object> parse() {
		// parses a plist file in the content's directory under the applications path
		HashMap<String, Object> plist = null;

		try {

			// The resulting path has the shape applicationsPath/contentId/plistName.
			File plistDir = new File(P2IProp.getInstance().getApplicationsPath() + "/" + contentId + "/" + plistName);
			InputStream is = new FileInputStream(plistDir);
			try {
				XMLPropertyListConfiguration conf = new XMLPropertyListConfiguration(is);
				plist = conf.getPlist();

				int plistSize = (plist != null) ? plist.size() : 0;
				Log.d(TAG, "plist has " + plistSize + " elements");
			} finally {
				is.close();
			}

		} catch (Exception e) {
			// A missing file or any parsing error is printed and swallowed, so the caller gets
			// null instead of an exception.
			e.printStackTrace();
		}

		return plist;
	}

}
