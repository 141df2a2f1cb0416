/*
 * Static helpers that show short toasts; the created, updated and deleted variants append a space
 * and a localized suffix to the item name.
 */
package com.obbemex.easymoney;

import android.content.Context;
import android.widget.Toast;

public class Messages {

	public static void showDeletedMsg(Context context, String item){
		showMsg(context, item + " " + context.getString(R.string.deleted));
	}

	public static void showCreatedMsg(Context context, String item){
		showMsg(context, item + " " + context.getString(R.string.created));
	}

	public static void showUpdatedMsg(Context context, String item){
		showMsg(context, item + " " + context.getString(R.string.updated));
	}

	public static void showMsg(Context context, String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

}
