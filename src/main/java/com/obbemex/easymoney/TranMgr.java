/*
 * Subclass of DbAdapter that only passes the context to its constructor.
 */
package com.obbemex.easymoney;

import android.content.Context;

public class TranMgr extends DbAdapter
{
	public TranMgr(Context ctx)
	{
		super(ctx);
	}
}
