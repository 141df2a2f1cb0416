package com.obbemex.easymoney;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Base activity adding helpers such as checking if the device has a camera
 */
public class MyActivity extends Activity {

	/**
	 * Check if the device has camera or not
	 * 
	 * @return - true - if the device has camera - false - if the device has no camera
	 */
	public boolean hasCamera() {
		// FEATURE_CAMERA means a back-facing camera; a device with only a front camera returns
		// false.
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
}
