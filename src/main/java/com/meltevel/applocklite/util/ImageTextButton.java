package com.meltevel.applocklite.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with an image beside its text (set through its compound drawables).
 */
public class ImageTextButton extends Button {

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
