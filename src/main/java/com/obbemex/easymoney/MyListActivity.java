/*
 * Base list activity that colours its header, divider and optional footer from a skin loaded from
 * the database. It also closes the cursor of any cursor adapter that a new adapter replaces.
 * initSkin looks views up with findViewById, so it has to be called after the layout is set. That
 * layout needs the header and divider ids, and it needs the summary and button panel ids only when
 * hasFooter is true.
 */
package com.obbemex.easymoney;

import android.app.ListActivity;
import android.graphics.Color;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

public class MyListActivity extends ListActivity {

    protected LinearLayout mHeader;
    protected TextView mH1LeftText;
    protected TextView mH1RightText;
    protected TextView mH2LeftText;
    protected TextView mH2RightText;
    
    protected LinearLayout mDivider;
    protected TextView mDividerLeftText;
    protected TextView mDividerRightText;
    
    /**
     * Set by initSkin; null until it has run.
     */
    protected Skin mSkin;
    
    /**
     * The footer views stay null unless initSkin is called with hasFooter true.
     */
    protected LinearLayout mSummaryTop;
    protected TextView mSummaryTopText;
    protected LinearLayout mSummaryBottom;
    protected TextView mSummaryBottomText;
    
    protected LinearLayout mButtonPanel;
    
    /**
     * Each list fill queries a new cursor, so the cursor of the adapter that is replaced is
     * closed once the list shows the new one.
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        // The current adapter is read before super.setListAdapter, because afterwards
        // getListAdapter would return the new one.
        ListAdapter replaced = getListAdapter();
        super.setListAdapter(adapter);
        // The identity check keeps the cursor open when the same adapter is set again; adapters
        // that are not CursorAdapters are left untouched.
        if (replaced instanceof CursorAdapter && replaced != adapter) {
            ((CursorAdapter) replaced).changeCursor(null);
        }
    }
    
    protected void initSkin(DbAdapter mDbHelper, String skinName, boolean hasFooter) {
        
        // Get skin info
        mSkin = new Skin();
        // The skin colours are read from mDbHelper under skinName, so the database must be open
        // when this is called.
        mSkin.load(mDbHelper, skinName);
        
        mHeader = (LinearLayout) findViewById(R.id.header);
        mH1LeftText = (TextView) findViewById(R.id.h1_left);
        mH1RightText = (TextView) findViewById(R.id.h1_right);
        mH2LeftText = (TextView) findViewById(R.id.h2_left);
        mH2RightText = (TextView) findViewById(R.id.h2_right);
        
        mDivider = (LinearLayout) findViewById(R.id.divider);
        mDividerLeftText = (TextView) findViewById(R.id.divider_left);
        mDividerRightText = (TextView) findViewById(R.id.divider_right);
        
        // Apply skin
        mHeader.setBackgroundDrawable(GraphMgr.getHorizontalBar(mSkin.getHeaderBgStart(), mSkin.getHeaderBgEnd()));
        
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
        // every skin value used here must be a valid colour string.
        mH1LeftText.setTextColor(Color.parseColor(mSkin.getH1Left()));
        mH1RightText.setTextColor(Color.parseColor(mSkin.getH1Right()));
        mH2LeftText.setTextColor(Color.parseColor(mSkin.getH2Left()));
        mH2RightText.setTextColor(Color.parseColor(mSkin.getH2Right()));
        
        mDivider.setBackgroundColor(Color.parseColor(mSkin.getDividerBackground()));
        mDividerLeftText.setTextColor(Color.parseColor(mSkin.getDividerText()));
        // The divider text colour is applied to both the left and right texts.
        mDividerRightText.setTextColor(Color.parseColor(mSkin.getDividerText()));
        
		// Without a footer these ids are not looked up, so layouts without the summary and button
		// panel still work.
		if (hasFooter) {
			// Summary
			mSummaryTop = (LinearLayout) findViewById(R.id.summary_top);
			mSummaryTopText = (TextView) findViewById(R.id.summary_top_text);

			mSummaryBottom = (LinearLayout) findViewById(R.id.summary_bottom);
			mSummaryBottomText = (TextView) findViewById(R.id.summary_bottom_text);

			// Panel
			mButtonPanel = (LinearLayout) findViewById(R.id.button_panel);

			mSummaryTop.setBackgroundColor(Color.parseColor(mSkin.getSummaryBackground()));
			mSummaryTopText.setTextColor(Color.parseColor(mSkin.getSummaryText()));

			mSummaryBottom.setBackgroundColor(Color.parseColor(mSkin.getSummaryBackground()));
			mSummaryBottomText.setTextColor(Color.parseColor(mSkin.getSummaryText()));

			mButtonPanel.setBackgroundColor(Color.parseColor(mSkin.getButtonBackground()));
		}
    }
}
