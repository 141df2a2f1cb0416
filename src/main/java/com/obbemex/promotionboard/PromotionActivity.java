/*
 * Shows a swipeable run of promotional screens with a page indicator, a "don't show again"
 * checkbox and a download button that opens a store listing. Each page is a fragment built from
 * the same index in the title, message and drawable arrays. The checkbox state is saved in the
 * default shared preferences under IS_DONT_SHOW, and the static isShown reads it back so other
 * code can check it without an instance. onCreate sets the checkbox from the stored flag before
 * attaching its listener, so that first sync does not write to preferences.
 */
package com.obbemex.promotionboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.obbemex.fragments.AnimatedImageFragment;
import com.obbemex.fragments.ImageFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class PromotionActivity extends FragmentActivity{
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private CheckBox mDonotshow;
    private ImageView mDownload;

    public static final int DAYS_UNTIL_PROMPT 	    		= 3;
    public static final String PREFS_DATE_LAUNCHED          = "com.obbemex.promotion.date_firstlaunch";
    /**
     * Key for the saved flag; true means the user chose to hide the screens.
     */
    public static final String IS_DONT_SHOW         		= "com.obbemex.promotion.donotshow1";

    /**
     * The three resource arrays are read by the same index in getAdapter, so they must keep the
     * same length and order; titleIds.length sets the page count, seven here.
     */
    private static int[] titleIds 		= {
        R.string.screen_1_title,
        R.string.screen_2_title,
        R.string.screen_3_title,
        R.string.screen_4_title,
        R.string.screen_5_title,
        R.string.screen_6_title,
        R.string.screen_7_title
    };

    private static int[] messageIds = {
        R.string.screen_1_message,
        R.string.screen_2_message,
        R.string.screen_3_message,
        R.string.screen_4_message,
        R.string.screen_5_message,
        R.string.screen_6_message,
        R.string.screen_7_message
    };

    private static int[] drawableIds = {
        R.drawable.screen1,
        R.drawable.screen2,
        R.drawable.screen3,
        R.drawable.screen4_animated,
        R.drawable.screen5,
        R.drawable.screen6,
        R.drawable.screen7
    };
    
    /**
     * The checked state is stored directly as the don't-show flag, so checking the box hides the
     * screens.
     */
    private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setStatus(isChecked);
        }};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion);
        mPager = ((ViewPager) findViewById(R.id.pager));
        mDownload = ((ImageView)findViewById(R.id.download));
        mDonotshow = (CheckBox)findViewById(R.id.donotshow);
        mPager.setAdapter(getAdapter());
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // The checkbox shows the inverse of isShown: checked when the screens are hidden.
        if(isShown(this))mDonotshow.setChecked(false);
        else mDonotshow.setChecked(true);
        mDonotshow.setOnCheckedChangeListener(mListener);
        
        mDownload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				goToProduct(getString(R.string.product_package_name));
				// The activity closes after the store is opened, and also when no store app was
				// found and only the toast was shown.
				finish();
			}});
        
    }
    
    private void goToProduct(String product) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a store link from the package name; if no installed app handles the market
        // scheme, startActivity throws ActivityNotFoundException.
        intent.setData(Uri.parse("market://details?id=" + product));
        try {
        	startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	e.printStackTrace();
        	Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }
 
    public void setStatus(boolean dontShow){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_DONT_SHOW, dontShow);
        // commit writes to storage synchronously on the calling thread, here the UI thread.
        editor.commit();
    }
    
    public static boolean isShown(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so the screens count as shown until the user opts out.
        return !prefs.getBoolean(IS_DONT_SHOW, false);
    }
    
    public ShowCaseFragmentAdapter getAdapter(){
    	List<Fragment> fragments = new ArrayList<Fragment>();
    	for(int i = 0; i<titleIds.length;i++){
    		Fragment fragment;
    		// The fourth screen shows an animated drawable
    		if(i == 3){
    			fragment = AnimatedImageFragment.newInstance(getStandardBundle(drawableIds[i], 
    					getString(titleIds[i]), getString(messageIds[i])));
    		}else{
    			fragment = ImageFragment.newInstance(getStandardBundle(drawableIds[i], 
    					getString(titleIds[i]), getString(messageIds[i])));
    		}
    		fragments.add(fragment);
    	}
    	return new ShowCaseFragmentAdapter(getSupportFragmentManager(), fragments);
    }
    
    /**
     * Packs one page's image resource id, title and text under fixed keys; the same bundle layout
     * goes to both fragment types.
     */
    private Bundle getStandardBundle(int imgId, String title, String featureText) {
		Bundle bundle = new Bundle();
		bundle.putInt("resource_id",imgId);
		bundle.putString("resource_title", title);
		bundle.putString("resource_feature_text", featureText);
		return bundle;
	}
}
