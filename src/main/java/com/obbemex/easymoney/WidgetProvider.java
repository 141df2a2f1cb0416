/*
 * Drives a home-screen widget that shows one account's name, currency and balance, and lets the
 * user step to the next account, open the account's transaction list, add a transaction, or create
 * an account. The chosen account id is kept per widget in a private SharedPreferences file, which
 * getState reads and storeState writes. Taps arrive as broadcasts in onReceive and go to
 * onHandleAction, which either changes the state or starts Main. Every path ends in
 * updateDisplayState, which reads the database, rebuilds the views and wires click intents from
 * makeControlPendingIntent back to this class.
 */
package com.obbemex.easymoney;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
    private static final String LOG_TAG = "WidgetProvider";  

    public static final String URI_SCHEME = "easymoney_widget";  
    
    public static final String PREFS_NAME = "EasyMoneyWidgetPrefs";
    /**
     * Formatted with the widget id to give one preference key per widget instance; for example, id
     * 5 gives "AccountId-5".
     */
    public static final String PREFS_ACCOUNT_ID_FIELD_PATTERN = "AccountId-%d";

    /**
     * Custom action stamped on every click intent so onReceive can tell button presses apart from
     * the system widget broadcasts.
     */
    private static final String ACTION_WIDGET_CONTROL = "com.obbemex.easymoney.WIDGET_CONTROL";

    boolean doMakeActive = false;
    
    /**
     * Per-widget state that is rebuilt from preferences at the start of each update or action;
     * getState and storeState read and write only accountId.
     */
    private class State {
        long accountId;
        boolean controlsActive;
    }
    
    @Override 
    public void onEnabled(Context context) {
    	Log.i(LOG_TAG, "onEnabled()");
        super.onEnabled(context);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(LOG_TAG, "onUpdate(): ");
        
        // Update each of the widgets
        for (int i = 0; i < appWidgetIds.length; ++i) {
            // A stored id of 0 means no account has been chosen yet; updateDisplayState then picks
            // the first listed account.
            State state = getState(context, appWidgetIds[i]);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);            

            views.setImageViewResource(R.id.icon, R.drawable.ic_upgrade);

            // updateDisplayState pushes the views to AppWidgetManager itself, so this loop makes
            // no updateAppWidget call.
            updateDisplayState(context, views, state, appWidgetIds[i]);
            
        }        
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(LOG_TAG, "onDelete()");
        for (int appWidgetId : appWidgetIds) {
            Log.d(LOG_TAG, "Removing preference for id " + appWidgetId);
            // Removes this widget's preference key, so nothing stays stored for a widget that has
            // been removed.
            deleteStateForId(context, appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }
    
    /**
     * Applies one tap command to the widget's state, saves the state, and redraws the widget with
     * a fresh RemoteViews.
     */
    public void onHandleAction(Context context, int appWidgetId, Uri uri) {
    	String action;
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        
        State state = getState(context, appWidgetId);
        
        action = uri.getFragment();
    	
    	DbAdapter mDbHelper = new DbAdapter(context);
        mDbHelper.open();

        String[] accountNames = mDbHelper.getAccountNameList();
        String accountName = mDbHelper.getAccountNameById(state.accountId);

        // Position of the current account in the name list, or -1 if its name is not found; prev
        // and next do nothing in that case.
        int index = Common.getArrayItemIndex(accountNames, accountName);
        
        if (action.equalsIgnoreCase("active")) {
        	
        	state.controlsActive = !state.controlsActive;

        } else if (action.equalsIgnoreCase("prev")) {

        	// Go to previous account, wrapping to the last one
        	if (index != -1) {
	        	// Example with three accounts: index 0 wraps to 2, and index 2 becomes 1.
	        	if (index == 0)
	        		index = accountNames.length - 1;
	        	else 
	        		index--;
	        	// Accounts are stepped through by name, so the id is looked up again from the
	        	// newly chosen name.
	        	accountName = accountNames[index];
	        	long accountId = mDbHelper.getAccountIdByName(accountName);
	        	state.accountId = accountId;
        	}

        } else if (action.equalsIgnoreCase("next")) {

        	// Go to next account, wrapping to the first one
        	if (index != -1) {
	        	// Example with three accounts: index 2 wraps to 0, and index 0 becomes 1; the >=
	        	// test also catches an index past the end.
	        	if (index >= accountNames.length-1) 
	        		  index = 0;
	        	else
	        		index++;
	        	accountName = accountNames[index];
	        	long accountId = mDbHelper.getAccountIdByName(accountName);
	        	state.accountId = accountId;
        	}
        } else if (action.equalsIgnoreCase("add")) {

        	// Launches only when an account is selected; with id 0 the tap falls through to the
        	// store and redraw.
        	if (state.accountId != 0) {
	        	Common.init(mDbHelper);
	        	// Common is initialised with the open adapter, and its passcode, started and
	        	// login-time fields are set before Main is launched.
	        	Common.passcodeChecked = true;
	        	Common.started = true;
	            Common.lastLoginTime = System.currentTimeMillis();
	        	// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
	        	// broadcast receiver context rather than from an activity.
	        	Intent intent = new Intent(context, Main.class);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	// Main receives the target screen name and the account id under keys built by
	        	// Common.getIntentName.
	        	intent.putExtra(Common.getIntentName("Main", "redirect"), "TranEdit");
	        	intent.putExtra(Common.getIntentName("Main", "account_id"), state.accountId);
	        	context.startActivity(intent);
        	}
        } else if (action.equalsIgnoreCase("view")) {

        	// Same launch as the add branch, but redirecting to the transaction list.
        	if (state.accountId != 0) {
	        	Common.init(mDbHelper);
	        	Common.passcodeChecked = true;
	        	Common.started = true;
	            Common.lastLoginTime = System.currentTimeMillis();
	        	Intent intent = new Intent(context, Main.class);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	intent.putExtra(Common.getIntentName("Main", "redirect"), "TranList");
	        	intent.putExtra(Common.getIntentName("Main", "account_id"), state.accountId);
	        	context.startActivity(intent);
        	}
        } else if (action.equalsIgnoreCase("create")) {

        	// Creating an account needs no selected account, so this branch has no id check and
        	// sends no account_id extra.
        	Intent intent = new Intent(context, Main.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.putExtra(Common.getIntentName("Main", "redirect"), "AccountEdit");
        	context.startActivity(intent);
        }
        
        // Saved before the adapter is closed; the redraw below opens its own adapter and reloads
        // the account list.
        storeState(context, appWidgetId, state);
        
        mDbHelper.close();
    	
        updateDisplayState(context, rv, state, appWidgetId);
        
    }
    
    /**
     * Decides which account to show, saves that choice, renders either the balance view or a
     * create-account prompt, and pushes the views for this widget id. If the stored id is 0 or
     * names no account, the first listed account is used; if there are no accounts, accountId ends
     * up 0.
     */
    public void updateDisplayState(Context context, RemoteViews remoteViews, State state, int appWidgetId) {
    	DbAdapter mDbHelper = new DbAdapter(context);
        mDbHelper.open();
        
        long accountId = state.accountId;
        
        String[] accountNames = mDbHelper.getAccountNameList();
    	if (accountId == 0) {
    		if (accountNames.length > 0) {
    			accountId = mDbHelper.getAccountIdByName(accountNames[0]);
    			state.accountId = accountId;
    			storeState(context, appWidgetId, state);
    		}
        } else {
        	String name = mDbHelper.getAccountNameById(accountId);
        	// An empty name for the stored id is treated like a missing account: the code falls
        	// back to the first listed account, or shows the no-account view.
        	if (name.equals("")) {
        		if (accountNames.length > 0) {
        			accountId = mDbHelper.getAccountIdByName(accountNames[0]);
        			state.accountId = accountId;
        			storeState(context, appWidgetId, state);
        		} else {
        			// Changes only the local value: the no-account view is drawn while the stored
        			// id is left as it was.
        			accountId = 0;
        		}
        	}
        }
        storeState(context, appWidgetId, state);
        
        double balance = 0.0;
        String infoLabel = "";
        String infoValue = "";
        Currency cur;
        
    	if (accountId != 0) {

    		// A setting value of 1 passes 0 as the second getBalance argument; any other value
    		// passes the end of today.
    		if (Common.accountBalanceDisplay == 1)
    			balance = mDbHelper.getBalance(accountId, 0, "");
            else
            	balance = mDbHelper.getBalance(accountId, Common.getTodayEnd(), "");
        	
    		String name = mDbHelper.getAccountNameById(accountId);
            String currencyName = mDbHelper.getCurrencyByAccountId(accountId);
            // The currency object is fetched by name and used only to format the balance text.
            cur = mDbHelper.fetchCurrencyObj(currencyName);
            
            infoLabel = context.getString(R.string.balance)+": ";
            infoValue = cur.formatAmount(balance);
            
            remoteViews.setTextViewText(R.id.account_name, name + " (" + currencyName + ")");
            remoteViews.setTextViewText(R.id.info_label, infoLabel);
	        remoteViews.setTextViewText(R.id.info_value, infoValue);
	        // Zero and positive balances share one fixed colour; only negative balances are shown
	        // in red.
	        if (balance >= 0.0)
	        	remoteViews.setTextColor(R.id.info_value, Color.parseColor("#324C00"));
	        else
	        	remoteViews.setTextColor(R.id.info_value, Color.RED);
	        remoteViews.setViewVisibility(R.id.info_label, View.VISIBLE);
	        remoteViews.setViewVisibility(R.id.arrow_right, View.VISIBLE);
	        // With an account shown, the arrow steps to the next account, the panel opens the
	        // transaction list and the icon adds a transaction.
	        remoteViews.setOnClickPendingIntent(R.id.arrow_right, makeControlPendingIntent(context, "next", appWidgetId));
	        remoteViews.setOnClickPendingIntent(R.id.account_panel, makeControlPendingIntent(context, "view", appWidgetId));
	        remoteViews.setOnClickPendingIntent(R.id.icon, makeControlPendingIntent(context, "add", appWidgetId));
    	} else {
    		// Without an account, the label and arrow are hidden, and both the panel and the icon
    		// lead to account creation.
    		remoteViews.setTextViewText(R.id.account_name, context.getString(R.string.no_account_found));
    		remoteViews.setViewVisibility(R.id.info_label, View.GONE);
    		remoteViews.setViewVisibility(R.id.arrow_right, View.GONE);
    		remoteViews.setTextViewText(R.id.info_value, context.getString(R.string.tap_here_to_create_an_account));
	        remoteViews.setOnClickPendingIntent(R.id.account_panel, makeControlPendingIntent(context, "create", appWidgetId));
	        remoteViews.setOnClickPendingIntent(R.id.icon, makeControlPendingIntent(context, "create", appWidgetId));
    	}
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);     
    
    	// Closed only after the last database read, so the adapter stays open for the whole
    	// render.
    	mDbHelper.close();
    }
    
    private State getState(Context context, int appWidgetId) {
    	State state;
    	
    	state = new State();
    	
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An absent key yields 0, which updateDisplayState treats as no account chosen.
        state.accountId = prefs.getLong(String.format(PREFS_ACCOUNT_ID_FIELD_PATTERN, appWidgetId), 0);
        return state;
    }
    
    private void storeState(Context context, int appWidgetId, State state) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(String.format(PREFS_ACCOUNT_ID_FIELD_PATTERN, appWidgetId), state.accountId);
        // commit writes synchronously, so the next getState sees the value.
        prefsEditor.commit();
    }
    
    private void deleteStateForId(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor prefsEditor = prefs.edit();
        prefsEditor.remove(String.format(PREFS_ACCOUNT_ID_FIELD_PATTERN, appWidgetId));
        prefsEditor.commit();
    }
    
    private PendingIntent makeControlPendingIntent(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(ACTION_WIDGET_CONTROL);

        // Add the widget ID to the intent extras.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        
        // The command travels as the URI fragment; the widget id makes each URI unique
        Uri contentUri = Uri.parse(URI_SCHEME + "://widget/id/" + "#" + action);
        
        intent.setData(Uri.withAppendedPath(contentUri, String.valueOf(appWidgetId)));        
        
        // All intents share request code 0, but each has a different data URI, so every action and
        // widget gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri uri;
        
        Log.d(LOG_TAG, "OnReceive:Action: " + action);
          
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // A delete broadcast is turned into a one-element onDeleted call for the widget id it
            // carries.
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else if (ACTION_WIDGET_CONTROL.equals(action)) {
            // Button press
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Control broadcasts without a widget id are ignored.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                uri = intent.getData();
                this.onHandleAction(context, appWidgetId, uri);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            URI_SCHEME.equals(intent.getScheme());
            // The base class dispatches the standard widget broadcasts, and update broadcasts
            // reach onUpdate this way.
            super.onReceive(context, intent);
        } else {
            super.onReceive(context, intent);
        }
    }

}
