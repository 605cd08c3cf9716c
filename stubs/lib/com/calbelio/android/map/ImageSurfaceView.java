package com.calbelio.android.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Calbelio's ImageSurfaceView (not served), the large-image view: shows the image read
 * from the stream, centred.
 */
public class ImageSurfaceView extends ImageView {

	public ImageSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInputStream(InputStream is) throws IOException {
		setImageBitmap(BitmapFactory.decodeStream(is));
	}

	public void setViewportCenter() {
		setScaleType(ScaleType.CENTER);
	}
}
