/*
 * Activity that shows the daily balance chart for one account, or for all accounts in one
 * currency, over the selected period. onCreate sets the layout and stores the screen size in
 * static fields. Each onResume calls fillData, which reloads the account labels and replaces the
 * chart with a newly built BalanceChart. Menu items open period, account or report dialogs, or
 * start TranList and AccountList. The current account, dates, period and currency are passed as
 * extras.
 */
package com.obbemex.easymoney;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class BalanceReport extends Report{
    /**
     * Container whose only child is the current BalanceChart.
     */
    protected LinearLayout mChart;
    protected TextView mAccountNameText;
    protected TextView mTotalText;
    protected TextView mReportingPeriod;
    
    /**
     * Static, so shared by every instance; set in onCreate before onResume builds the chart from
     * it.
     */
    protected static float mScreenWidth = 0;
    protected static float mScreenHeight = 0;

    protected static final int PERIOD_ID = Menu.FIRST + 1;
    protected static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;
    protected static final int CHARTS_ID = Menu.FIRST + 2;
    protected static final int ACCOUNTS_ID = Menu.FIRST + 3;
    protected static final int MORE_REPORTS_ID = Menu.FIRST + 4;
    protected static final int SELECT_ACCOUNT_ID = Menu.FIRST + 5;

    protected static double mMaxAmount = 0;
    protected static double mTotalAmount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is in place when the base class's onCreate runs.
        IntentName = "BalanceReport";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_report);

        mAccountNameText = (TextView) findViewById(R.id.account_name);
        mTotalText = (TextView) findViewById(R.id.total_label);
        mReportingPeriod = (TextView) findViewById(R.id.period_value);
        
        // Pixel size of the default display, which BalanceChart turns into chart proportions.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The order argument (0 to 4) fixes the menu order, with period first.
        menu.add(0, PERIOD_ID, 0, getString(R.string.change_period)).setIcon(R.drawable.ic_menu_today);
        menu.add(0, SELECT_ACCOUNT_ID, 1, getString(R.string.select_account)).setIcon(R.drawable.ic_accounts);
        menu.add(0, VIEW_TRANSACTIONS_ID, 2, getString(R.string.view_transactions)).setIcon(R.drawable.ic_view_transactions);
        menu.add(0, ACCOUNTS_ID, 3, getString(R.string.accounts_overview)).setIcon(R.drawable.ic_home);
        menu.add(0, MORE_REPORTS_ID, 4, getString(R.string.more_reports)).setIcon(R.drawable.ic_view_reports);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Ids not matched here fall through to the base class.
        switch (item.getItemId()) {
        case VIEW_TRANSACTIONS_ID:
            viewTransactions();
            return true;
        case PERIOD_ID:
            showDialog(PERIOD_DIALOG_ID);
            return true;
        case SELECT_ACCOUNT_ID:
            showDialog(ACCOUNTS_DIALOG_ID);
            return true;
        case MORE_REPORTS_ID:
            showDialog(CHARTS_DIALOG_ID);
            return true;
        case ACCOUNTS_ID:
            listAccounts();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, TranList.class);
        i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
        i.putExtra(Common.getIntentName("TranList", "category_id"), id);
        i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
        i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
        i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
        i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
        startActivity(i);
    }

    @Override
    protected void fillData() {
        // Must run before the chart is built, because it can replace mCurrencyCode with the
        // account's own currency.
        loadAccountInfo();
        
        // A new chart each time, since its constructor reads the balances from the database.
        View bChart = new BalanceChart(this, mScreenWidth, mScreenHeight, mRowId, startDate, endDate, mCurrencyCode);
        bChart.setPadding(10, 5, 10, 5);
        mChart = (LinearLayout) findViewById(R.id.chart);
        // Removing the old chart first keeps only one chart in the container.
        mChart.removeAllViews();
        mChart.addView(bChart);
    }

    /**
     * Same extras as a list click, but with no category filter.
     */
    private void viewTransactions() {
        Intent i = new Intent(this, TranList.class);
        i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
        i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
        i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
        i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
        i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
        startActivity(i);
    }

    private void loadAccountInfo() {
        String mAccountName;
        // A row id of 0 stands for all accounts in mCurrencyCode; otherwise the account's stored
        // currency overrides mCurrencyCode.
        if (mRowId != 0) {
            Cursor cursor = mDbHelper.fetchAccount(mRowId);
            mCurrencyCode = cursor.getString(cursor.getColumnIndex("currency"));
            mAccountName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            cursor.close();
        } else {
            mAccountName = getString(R.string.all) + " "+ mCurrencyCode + " "+ getString(R.string.accounts);
        }

        mTotalText.setText(mAccountName);
        mAccountNameText.setText(getPeriodById(selectedPeriod.intValue()));
    }

    private void listAccounts() {
        Intent i = new Intent(this, AccountList.class);
        startActivity(i);
    }
    
    @Override
    protected void onResume() {
        // Refilling on every resume picks up changes made in other screens or dialogs.
        super.onResume();
        fillData();
    }
}
