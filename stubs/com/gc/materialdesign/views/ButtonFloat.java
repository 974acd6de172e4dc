/*
 * Stand-in for the material-design library's floating button (no registry serves it): a plain
 * button showing "+".
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFloat extends Button {

	public ButtonFloat(Context context) {
		this(context, null);
	}

	/** Used when inflated from XML. */
	public ButtonFloat(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+");
	}
}
