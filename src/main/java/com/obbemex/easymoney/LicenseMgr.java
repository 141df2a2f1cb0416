package com.obbemex.easymoney;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Licence and trial state, kept in a table that is treated as a single row.
 */
public class LicenseMgr {
	
	public static final boolean KINDLE_FIRE = false;
	public static final String MARKET = "ads"; // paid or ads version
	public static final String REG_URL = "http://shop.example/order-form.aspx";
		
	// Table 
	public static final String TABLE_NAME = "license";	
	public static final String KEY_INSTALL_DATE ="install_date";
	public static final String KEY_LICENSE_KEY ="license_key";
	public static final String KEY_EULA_AGREED ="eula_agreed";
	
	// If we can't get IMEI, use Android ID instead. However, not every 
	// phone support Android ID. Together with a general known device ID (for testing), 
	// we should get something unique to return.
	// Please update your test device ID here for testing purpose.
	public static final String TEST_DEVICE_ID = "test device 1";
	
	// Shared Key to use.
    // Please update your project name here, and use the same key as in your key generator.
	public static final String SHARED_KEY = "SHARED_KEY_PLACEHOLDER";
			
	public static final int SECRET_KEY_LENGTH = 6;
	public static final long TRIAL_PERIOD = 30;
	
	protected String mKey = new String("");
	protected DbAdapter mDbHelper;
	protected Context mCtx;
	
	protected long mInstallDate;
	protected String mIMEI = "";
	protected String mIMSI = "";
	protected boolean mEulaAgreed = false;
			
	public LicenseMgr(Context ctx, DbAdapter dbAdapter) {
		mCtx = ctx;
		mDbHelper = dbAdapter;
		load();
	}
	
	protected void load() {
		// Reads only the first row. A null licence key is stored as null in mKey.
		Cursor cursor = mDbHelper.mDb.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    	if(cursor != null) 
    	{
    		cursor.moveToFirst();
    		
    		mInstallDate = cursor.getLong(cursor.getColumnIndex(KEY_INSTALL_DATE));
    		mKey =  cursor.getString(cursor.getColumnIndex(KEY_LICENSE_KEY));
    		if (cursor.getString(cursor.getColumnIndex(KEY_EULA_AGREED)).equals("Yes")) {
    			mEulaAgreed = true;
    		} else {
    			mEulaAgreed = false;
    		}
    		cursor.close();
    	}		
	}
	
	protected void registerProduct(String key) {
		// There is no WHERE clause, so every row in the table is updated.
		mDbHelper.mDb.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_LICENSE_KEY + " = ?", new Object[] { key });
		mKey = key;	
	}
	
	protected void unregisterProduct() {
		mDbHelper.mDb.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_LICENSE_KEY + " = null");
		mKey = null;	
	}

	protected boolean isValid() {
		if (isFullVersion()) {
			return true;
		} else if(isValidTrial()) {
			return true;
		} else {
			return false;
		}
	}
	
	// Every installation is treated as the full version
	protected boolean isFullVersion() {
		return true;
	}
	
	protected boolean isTrialVersion() {
		return !isFullVersion();		
	}
	
	protected boolean isValidTrial() {
		if (isTrialVersion()) {
			if (getTrialDays() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}	
	}
	            
	protected long getTrialEndDate() {
		// Adds TRIAL_PERIOD to the install date through Common.dateAdd.
		return Common.dateAdd(mInstallDate, TRIAL_PERIOD);
	}
	
	protected int getTrialDays() {
		int days;
		
		if(!isTrialVersion()) {
			// -1 means "not a trial". A trial that has ended reports 0.
			days = -1;
		} else {
			days = (int) Common.dateDiffInDays(Common.getTodayStart(), getTrialEndDate());
			// Never return a negative number of days
			if(days < 0) days=0;
		}	
		return days;
	}
	
	protected String getDeviceId() {
		String deviceId;	
		// TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission and returns null on
		// devices without telephony. This also updates mIMEI as a side effect.
		TelephonyManager telMgr = (TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Get IMEI for dialer phone
    	mIMEI = telMgr.getDeviceId();
    	if (mIMEI == null) {
    		mIMEI = "";
    	}
    	
		// Without an IMEI, fall back to the Android ID, then to the test device ID
		if (mIMEI.equals("")){
			deviceId = Settings.System.getString(mCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null) deviceId = TEST_DEVICE_ID; 
		} else {
			deviceId = mIMEI;
		}
		
		return deviceId;		
	}
	
	protected String getSecretKey() {
		
		String text = "";

		// If encryption throws, text stays empty and substring throws
		// StringIndexOutOfBoundsException.
		try {
			text = Crypto.encrypt(SHARED_KEY, String.valueOf(getProductId()));
		} catch(Exception e){}
		
		return text.substring(0,SECRET_KEY_LENGTH);
	}
	
	protected boolean validateKey(String regKey) {
		// The comparison ignores case. A null regKey throws NullPointerException.
		if (regKey.toUpperCase().equals(getSecretKey().toUpperCase())) {
			return true;
		} else {
			return false;
		}		
	}
	
	protected String generateKey() {
		String text = "";
		
		try {						
			text = Crypto.encrypt(SHARED_KEY, getDeviceId());
		} catch(Exception e){}
		
		return text;
	}
	
	protected long getProductId() {
		// Six hex digits give at most 0xFFFFFF = 16777215, which fits an int. Integer.parseInt
		// throws on characters that are not hex digits.
		String text = generateKey().substring(0,SECRET_KEY_LENGTH);
		
		long productCode = hexToInt(text);
		long checkSum = getCheckSum(productCode);
		// The checksum is between 0 and 96, so it fits in the last two decimal digits.
		return (productCode * 100) + checkSum;		
	}
	
	protected int hexToInt(String key) {
		return Integer.parseInt(key, 16);		 
	}
	
	protected String intToHex(int key) {
		return Integer.toHexString(key);		 
	}
	
	protected long getCheckSum(long productCode) {
		// Mod-97 check digits, so that (productCode * 100 + checkSum) % 97 == 1
		return ((98 - ((productCode*100) % 97)) % 97);
	}
	
	protected String getCheckSumString(long productCode) {
		// Pads to two digits, so 7 becomes "07".
		if(getCheckSum(productCode) < 10) {
			return "0" + String.valueOf(getCheckSum(productCode));
		} else {
			return String.valueOf(getCheckSum(productCode));
		}
	}
	
	protected boolean isValidProductId(long productId){
		if(productId % 97 == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean eulaAgreed() {
		return mEulaAgreed;
	}
	
	protected void userAgreedToEula() {
		mDbHelper.mDb.execSQL("UPDATE " + TABLE_NAME + " SET eula_agreed = 'Yes'");
		mEulaAgreed = true;
	}
}
