/*
 * Adds nothing to TextView and offers only the Context constructor.
 */
package com.quaderia.kwote.views;

import android.content.Context;
import android.widget.TextView;

/**
 * The label of the controller's text items.
 */
public class KwoteTextView extends TextView {
	public KwoteTextView(Context context) {
		super(context);
	}
}
