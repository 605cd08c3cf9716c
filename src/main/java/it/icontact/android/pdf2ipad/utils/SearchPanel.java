package it.icontact.android.pdf2ipad.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pannello semitrasparente dei risultati della ricerca.
 */
public class SearchPanel extends TransparentPanel {

	public SearchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
