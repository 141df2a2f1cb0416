/*
 * Category queries built on DbAdapter, using its database handle and context.
 * getParentCategorySpinnerList returns sorted top-level category names for the parent chooser,
 * leaves out three reserved names and adds the others name last. getSubCategoryIdList returns the
 * ids of a category's direct children. Each method walks a raw-query cursor into a list and closes
 * the cursor.
 */
package com.obbemex.easymoney;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class CategoryMgr extends DbAdapter 
{	
	public CategoryMgr(Context ctx)
	{
		super(ctx);
	}
	
	public String [] getParentCategorySpinnerList(long cat_id)
	{
		String query, tags[];
		// A category is top level when its parent_id is 0 or NULL.
		query = "SELECT parent_id, name FROM category WHERE (parent_id = 0 OR parent_id IS NULL) ";
		// When a category is being edited, it is left out so it cannot be chosen as its own
		// parent.
		if (cat_id != 0)
		{
			/*
			 * Other than the category itself particularly while editing 
			 */
			query +=" AND  _id <> " + cat_id; 
		}
		query +=" AND name NOT IN ('" +
					  mCtx.getString(R.string.others) + "','" + 
					  mCtx.getString(R.string.transfer_inward) + "','" +
					  mCtx.getString(R.string.transfer_outward) +
				"') ORDER BY name ASC"; 
		Cursor mCursor = mDb.rawQuery(query,null);
		ArrayList<String> list = new ArrayList<String>();
		if (mCursor!=null)
		{
			if (mCursor.getCount() > 0)
			{
				mCursor.moveToFirst();
				list.add((mCursor.getString(mCursor.getColumnIndex("name"))));
				while (!mCursor.isLast())
				{
					mCursor.moveToNext();
					list.add((mCursor.getString(mCursor.getColumnIndex("name"))));
				}
			}
			mCursor.close();
		}
		tags  = new String [list.size()+1];
		for (int i=0; i < tags.length-1; i++)
		{
			tags[i] = list.get(i);
		}
		// The others name is always the last entry, so if no rows match, the array holds only that
		// name.
		tags[tags.length-1] = mCtx.getString(R.string.others);
		return tags;
	}
	
	
	public Long[] getSubCategoryIdList(long category_id) 
	{
		// Only direct children are returned; the array is empty when there are none.
		String query = "SELECT _id FROM category WHERE parent_id = " + category_id;
		Cursor mCursor = mDb.rawQuery(query,null);
		ArrayList<Long> list = new ArrayList<Long>();
		if (mCursor != null)
		{
			if (mCursor.getCount() > 0)
			{
				mCursor.moveToFirst();
				list.add((mCursor.getLong(mCursor.getColumnIndex("_id"))));
				while (!mCursor.isLast())
				{
					mCursor.moveToNext();
					list.add((mCursor.getLong(mCursor.getColumnIndex("_id"))));
				}
			}
			mCursor.close();
		}
		Long tags[] = new Long [list.size()];
		for (int i=0; i < tags.length; i++)
		{
			tags[i] = list.get(i);
		}
		return tags;
	}
}
