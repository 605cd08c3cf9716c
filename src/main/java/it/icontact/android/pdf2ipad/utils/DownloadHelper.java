/*
 * Installs a content in two stages: AQuery downloads the archive into downloadPath/<id>/, then a
 * background task unpacks it into applicationsPath/<id>/. The callback hears stateInstalling
 * between the stages, and at the end it hears stateInstalled or stateUninstalled through finish,
 * which also clears the content's downloading flag. The download folder is removed in every
 * outcome, and a failed unpack removes the half-written target. The id enters the installed set
 * only after a full unpack.
 */
package it.icontact.android.pdf2ipad.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.beans.AppDataSet;

/**
 * Downloads a content's archive from url_content into the download path, unpacks it under the
 * applications path and records it as installed. A failed download or unpack leaves nothing
 * installed.
 */
public class DownloadHelper {
	private static final String TAG = "DownloadHelper";

	public interface DownloadHelperCB {
		void stateInstalled();

		void stateUninstalled();

		void stateInstalling();
	}

	private Context mContext;
	private P2IProp props;
	private DownloadHelperCB cb;

	public DownloadHelper(Context context, P2IProp props, DownloadHelperCB cb) {
		this.mContext = context;
		this.props = props;
		this.cb = cb;
	}

	public void startDownloadContent(final AppDataSet.Content content) {
		final String contentId = content.getIapId();
		String url = mContext.getString(R.string.url_content, props.getIdApp(), contentId);
		final File downloadDir = new File(props.getDownloadPath(), contentId);
		final File zip = new File(downloadDir, mContext.getString(R.string.filename_zip_core));
		final File target = new File(props.getApplicationsPath(), contentId);
		// The archive's folder must exist before AQuery can write the file into it.
		downloadDir.mkdirs();
		Log.d(TAG, "Download " + url + " -> " + zip);
		new AQuery(mContext).download(url, zip, new AjaxCallback<File>() {
			@Override
			public void callback(String url, File file, AjaxStatus status) {
				// A null file means the download failed; status gives the code and message for the
				// log.
				if (file == null) {
					Log.d(TAG, "Download failed: " + status.getCode() + " " + status.getMessage());
					Utils.deleteDirectory(downloadDir);
					finish(content, false);
					return;
				}
				cb.stateInstalling();
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							unzip(zip, target);
							return true;
						} catch (IOException e) {
							Log.e(TAG, "Unzip failed", e);
							Utils.deleteDirectory(target);
							return false;
						} finally {
							// Runs after both the success and the failure branch, so the
							// downloaded archive never stays behind.
							Utils.deleteDirectory(downloadDir);
						}
					}

					@Override
					protected void onPostExecute(Boolean installed) {
						if (installed) {
							props.addDownloadedContent(contentId);
						}
						finish(content, installed);
					}
				}.execute();
			}
		});
	}

	private void finish(AppDataSet.Content content, boolean installed) {
		content.setDownloading(false);
		if (installed) {
			cb.stateInstalled();
		} else {
			cb.stateUninstalled();
		}
	}

	private static void unzip(File zip, File targetDir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			// Entry names are paths relative to the target folder. Parent folders are created for
			// each file, because an archive may list a file before its folder entry, or without
			// one.
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int read;
					// read returns -1 at the end of the current entry, so each output file gets
					// only its own bytes.
					while ((read = in.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
