package com.obbemex.easymoney;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.obbemex.easymoney.AppDriver.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

	private static String columns(DbAdapter db, String table) {
		// table_info gives one row per column in declaration order; only the name field is used.
		Cursor c = db.mDb.rawQuery("PRAGMA table_info(" + table + ")", null);
		StringBuilder names = new StringBuilder();
		while (c.moveToNext()) {
			names.append(c.getString(c.getColumnIndexOrThrow("name"))).append(' ');
		}
		c.close();
		return names.toString();
	}

	@Test
	public void freshDatabaseHasVersion25SchemaAndSeedRows() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();

		// getVersion reads the schema version the helper set when creating the database.
		assertEquals(25, db.mDb.getVersion());
		// Columns and tables that only the upgrade steps add
		assertTrue(columns(db, "tran").contains("photo_id split_id transfer_account_id"));
		assertTrue(columns(db, "category").contains("parent_id"));
		assertTrue(columns(db, "category_tag").contains("amount last_amount transfer_account_id"));
		assertTrue(columns(db, "account").contains("currency position default_tran_status exclude_from_total"));
		assertTrue(columns(db, "user_settings").contains("sound_fx_enabled"));
		assertTrue(columns(db, "budget").contains("currency"));
		assertTrue(columns(db, "project").contains("name description"));

		// Seed data: one Others category, Transfer Inward as Income, some payee tags, USD as
		// default currency, skins, one settings row, passcode off and licence not agreed.
		assertEquals(1, number("SELECT COUNT(*) FROM category WHERE name = 'Others'"));
		assertEquals(1, number("SELECT COUNT(*) FROM category WHERE name = 'Transfer Inward' AND type = 'Income'"));
		assertTrue(number("SELECT COUNT(*) FROM category_tag") > 0);
		assertEquals(1, number("SELECT COUNT(*) FROM currency WHERE currency_code = 'USD' AND is_default = 'Y'"));
		assertTrue(number("SELECT COUNT(*) FROM skin") > 0);
		assertEquals(1, number("SELECT COUNT(*) FROM user_settings"));
		assertEquals(1, number("SELECT COUNT(*) FROM passcode WHERE enabled = 'No'"));
		assertEquals(1, number("SELECT COUNT(*) FROM license WHERE eula_agreed = 'No'"));
		// No accounts exist until the first run seeds them.
		assertEquals(0, number("SELECT COUNT(*) FROM account"));
		db.close();
	}
}
