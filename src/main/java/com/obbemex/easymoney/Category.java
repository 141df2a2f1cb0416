package com.obbemex.easymoney;

import android.database.Cursor;

/**
 * One category row; the KEY_ constants are its column names.
 */
public class Category {
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_COLOR = "color";
	public static final String KEY_TYPE = "type";
	public static final String KEY_PARENT_ID = "parent_id";

	protected long id;
	protected String name = "";
	protected String description = "";
	protected String color = "";	// hex digits without the leading '#'
	protected String type = "";	// the income or expense string
	protected long parentId;	// 0 for a top-level category

	public String getType() {
		return type;
	}

	public String getColor() {
		return color;
	}

	public void load(Cursor c) {
		// An empty cursor (no such category) leaves every field at its default.
		if (c == null || c.getCount() == 0)
			return;
		if (c.isBeforeFirst() || c.isAfterLast())
			c.moveToFirst();

		// A column absent from the cursor leaves its field unchanged.
		int columnIndex = c.getColumnIndex(KEY_ID);
		if (columnIndex != -1)
			this.id = c.getLong(columnIndex);

		columnIndex = c.getColumnIndex(KEY_NAME);
		if (columnIndex != -1 && !c.isNull(columnIndex))
			this.name = c.getString(columnIndex);

		columnIndex = c.getColumnIndex(KEY_DESCRIPTION);
		if (columnIndex != -1 && !c.isNull(columnIndex))
			this.description = c.getString(columnIndex);

		columnIndex = c.getColumnIndex(KEY_COLOR);
		if (columnIndex != -1 && !c.isNull(columnIndex))
			this.color = c.getString(columnIndex);

		columnIndex = c.getColumnIndex(KEY_TYPE);
		if (columnIndex != -1 && !c.isNull(columnIndex))
			this.type = c.getString(columnIndex);

		columnIndex = c.getColumnIndex(KEY_PARENT_ID);
		if (columnIndex != -1)
			this.parentId = c.getLong(columnIndex);
	}
}
