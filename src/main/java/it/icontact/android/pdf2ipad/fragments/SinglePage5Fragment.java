/*
 * Shows one page image file in an ImageSurfaceView. onCreate reads the file path from the
 * "pathString" argument. onCreateView then inflates the page layout, opens that file as a
 * RandomAccessFileInputStream, hands the stream to the view and centres its viewport. A missing or
 * unreadable file only prints a stack trace, and the view is returned without an image.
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

public final class SinglePage5Fragment extends Fragment {

    private View view;
    private String pageImgPath;
    private static final String TAG = "SinglePage5Fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null when the fragment was built without arguments, so this line
        // then throws.
        pageImgPath = getArguments().getString("pathString");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A null container means there is no parent to show the page in, so no view is built at
        // all.
        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.singleitem_page, null);

        Log.d(TAG, "Page: " + pageImgPath);
        ImageSurfaceView img = (ImageSurfaceView) view.findViewById(R.id.pdf_placeholder);

        try {
            // Nothing in this fragment closes the stream once it has been passed to the view.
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
