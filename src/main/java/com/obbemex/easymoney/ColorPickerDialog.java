/*
 * Builds a grid of fixed colour swatches when the dialog is created and hands the tapped colour to
 * the listener given at construction. The grid is rebuilt in onCreate from COLORS, breaking rows
 * every COLUMNS items. The initial colour only picks which swatch gets a frame.
 */
package com.obbemex.easymoney;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain colour picker: a grid of colour swatches. Tapping one reports its colour to the listener
 * and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	// 4 rows of 4 swatches
	protected static final int[] COLORS = {
		Color.parseColor("#cc0000"), Color.parseColor("#ff6600"), Color.parseColor("#ffcc00"), Color.parseColor("#99cc33"),
		Color.parseColor("#339933"), Color.parseColor("#009999"), Color.parseColor("#33ccff"), Color.parseColor("#3366cc"),
		Color.parseColor("#000099"), Color.parseColor("#663399"), Color.parseColor("#cc66cc"), Color.parseColor("#ff6699"),
		Color.parseColor("#996633"), Color.parseColor("#999999"), Color.parseColor("#333333"), Color.parseColor("#ffffff")
	};
	protected static final int COLUMNS = 4;

	/**
	 * Called on every swatch tap; it is not checked for null.
	 */
	private OnColorChangedListener mListener;
	private int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getContext().getString(R.string.pick_a_color));
		setContentView(makeSwatches());
	}

	/**
	 * One square view per colour, tagged with its colour; the current colour has a grey frame.
	 */
	private View makeSwatches() {
		Context context = getContext();
		// 48dp in pixels; at density 2.0 this gives 96 px swatches with an 8 px margin.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		int margin = size / 12;
		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setPadding(margin, margin, margin, margin);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// Starts a new row at i = 0, 4, 8 and 12, giving four rows; row is never null when
			// used, since i = 0 creates the first.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				grid.addView(row);
			}
			// Final so the click listener below can capture this swatch's own colour.
			final int color = COLORS[i];
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			swatch.setTag(Integer.valueOf(color));
			// Exact int match, alpha included; parseColor of a six-digit code gives full alpha, so
			// an initial colour without it frames no swatch.
			if (color == mInitialColor) {
				GradientDrawable frame = new GradientDrawable();
				frame.setColor(color);
				// The grey stroke is as wide as the margin, drawn inside the swatch.
				frame.setStroke(margin, Color.GRAY);
				swatch.setBackgroundDrawable(frame);
			}
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mListener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			row.addView(swatch, params);
		}
		return grid;
	}
}
