/*
 * Displays a single page image. The path is stored from the "pathString" fragment argument in
 * onCreate. onCreateView then inflates the page layout, streams that file into the
 * ImageSurfaceView through a RandomAccessFileInputStream and centres the viewport. If the file
 * cannot be opened, the error is only printed as a stack trace and the bare layout is returned.
 */
package it.icontact.android.pdf2ipad.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbelio.android.io.RandomAccessFileInputStream;
import com.calbelio.android.map.ImageSurfaceView;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class SinglePageFragment extends Fragment {

    private View view;
    private String pageImgPath;
    private static final String TAG = "SinglePageFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must succeed before onCreateView runs, because that method reads pageImgPath; a
        // fragment created without arguments throws here.
        pageImgPath = getArguments().getString("pathString");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container the fragment shows nothing, so inflation is skipped.
        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.singleitem_page, null);

        Log.d(TAG, "Page: " + pageImgPath);
        ImageSurfaceView img = (ImageSurfaceView) view.findViewById(R.id.pdf_placeholder);

        try {
            // The stream is handed to the view and is not closed anywhere in this class.
            RandomAccessFileInputStream raf = new RandomAccessFileInputStream(pageImgPath);
            img.setInputStream(raf);
            img.setViewportCenter();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return view;
    }
}
