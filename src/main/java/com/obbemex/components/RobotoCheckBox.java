/*
 * Check box that applies a typeface chosen through RobotoTypefaceManager. All three constructors
 * pass their context, attributes and style to onInitTypeface. That method reads one integer
 * attribute from the RobotoTextView styleable, keeps 4 when no attribute set is given, and sets
 * the typeface returned for that value.
 */
package com.obbemex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.obbemex.promotionboard.R;

public class RobotoCheckBox extends CheckBox {
	public RobotoCheckBox(Context context) {
		super(context);
		onInitTypeface(context, null, 0);
	}

	public RobotoCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInitTypeface(context, attrs, 0);
	}

	public RobotoCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onInitTypeface(context, attrs, defStyle);
	}

	private void onInitTypeface(Context context, AttributeSet attrs,
			int defStyle) {
		// don't set Typeface in the layout editor.
		if (isInEditMode()) {
			// Returning here leaves the platform's default typeface in the layout editor.
			return;
		}

		// setting default font
		int typefaceValue = 4;

		// loading font from XML attrs
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs,
					R.styleable.RobotoTextView, defStyle, 0);
			if (array != null) {
				// Index 0 is the first attribute of the styleable; the current value is the
				// fallback when the attribute is unset.
				typefaceValue = array
						.getInt(0,
								typefaceValue);

				// The TypedArray must be recycled once read, and is not used again after this.
				array.recycle();
			}
		}

		Typeface typeface = RobotoTypefaceManager.obtainTypeface(context,
				typefaceValue);
		this.setTypeface(typeface);
	}
}
