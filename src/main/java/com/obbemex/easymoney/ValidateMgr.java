/*
 * Returns false when the field is empty or holds only whitespace, after showing DialogMgr's
 * required-field dialog and moving focus to that field.
 */
package com.obbemex.easymoney;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

public class ValidateMgr 
{
	public static boolean checkRequiredField(Context context, EditText editText, String fieldname)
	{
		boolean result = true;
		Dialog dialog;
		
		if (editText.getText().toString().trim().equals(""))
		{
			result = false;
			
			dialog = DialogMgr.RequiredFieldDialog(context, editText, fieldname);
			
			dialog.show();
			
			editText.requestFocus();
		}
		
		return result;
	}
}
