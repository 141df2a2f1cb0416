package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Validation alerts. Each is returned unshown with a single OK button; the caller shows it.
 */
public class DialogMgr {

	/**
	 * "<field> cannot be blank". OK puts the focus back on the field.
	 */
	public static Dialog RequiredFieldDialog(Context context, EditText editText, String field) {
		return fieldDialog(context, editText, context.getString(R.string.field_cannot_be_blank, field));
	}

	/**
	 * "<field> already exists". OK puts the focus back on the field.
	 */
	public static Dialog UniqueFieldDialog(Context context, EditText editText, String field) {
		return fieldDialog(context, editText, context.getString(R.string.field_already_exists, field));
	}

	private static Dialog fieldDialog(Context context, final EditText editText, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.error_with_exclamation));
		builder.setIcon(R.drawable.ic_info);
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				editText.requestFocus();
			}
		});
		return builder.create();
	}
}
