package com.obbemex.easymoney;

import android.content.Context;
import android.view.Window;

/**
 * The colour picker with its own listener type and a choice of title; the swatch grid is
 * ColorPickerDialog's.
 */
public class UberColorPickerDialog extends ColorPickerDialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * showTitle false drops the dialog's title bar.
	 */
	public UberColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor, boolean showTitle) {
		super(context, new ColorPickerDialog.OnColorChangedListener() {
			public void colorChanged(int color) {
				listener.colorChanged(color);
			}
		}, initialColor);
		if (!showTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}
}
