package com.obbemex.components;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Maps the RobotoTextView typeface attribute values to the system's Roboto family (Android's
 * sans-serif): 0 thin, 2 light, 4 regular, 6 medium, 8 bold. Any other value gives regular.
 */
public class RobotoTypefaceManager {
	public static final int ROBOTO_THIN = 0;
	public static final int ROBOTO_LIGHT = 2;
	public static final int ROBOTO_REGULAR = 4;
	public static final int ROBOTO_MEDIUM = 6;
	public static final int ROBOTO_BOLD = 8;

	public static Typeface obtainTypeface(Context context, int typefaceValue) {
		switch (typefaceValue) {
		case ROBOTO_THIN:
			return Typeface.create("sans-serif-thin", Typeface.NORMAL);
		case ROBOTO_LIGHT:
			return Typeface.create("sans-serif-light", Typeface.NORMAL);
		case ROBOTO_MEDIUM:
			return Typeface.create("sans-serif-medium", Typeface.NORMAL);
		case ROBOTO_BOLD:
			return Typeface.create("sans-serif", Typeface.BOLD);
		default:
			return Typeface.create("sans-serif", Typeface.NORMAL);
		}
	}
}
