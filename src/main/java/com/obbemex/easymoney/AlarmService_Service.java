/*
 * Runs one pass of scheduled work on a background thread each time the service is created, then
 * stops itself. onCreate builds the database manager, archive, settings and license objects and
 * starts mTask. mTask creates due repeating transactions and repeating reminders inside the
 * forward periods. Once the time of day has passed the configured reminder time, it posts due and
 * overdue bill notifications and moves each bill's reminder date to tomorrow. It then runs the
 * daily auto backup and the old-backup purge when they are enabled and past the backup time,
 * closes billMgr and calls stopSelf.
 */
package com.obbemex.easymoney;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.Calendar;

public class AlarmService_Service extends Service  {
	
    private BillReminderMgr billMgr;
    private Archive mArchive;
    private UserSettings mUserSettings;
    private LicenseMgr mLicense;
    
    NotificationManager mNM;

    @Override
    public void onCreate() {        
    	billMgr = new BillReminderMgr(this);
    	mArchive = new Archive(this);
    	mUserSettings = new UserSettings(); 
    	
    	// billMgr is open only while LicenseMgr is constructed; mTask reopens it on its own
    	// thread.
    	billMgr.open();
    	mLicense = new LicenseMgr(this, billMgr);
    	billMgr.close();
    	
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // Start the thread that will do the work
        Thread thr = new Thread(null, mTask, "AlarmService_Service");
        // The database and file work runs off the main thread, so onCreate returns before any of
        // it finishes.
        thr.start();
    }

    @Override
    public void onDestroy() {
        // Only notification id 0 is cancelled; bill notifications use the bill id as their id, so
        // those with other ids stay shown.
        mNM.cancel(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // mBinder adds no behaviour of its own beyond the default Binder handling.
        return mBinder;
    }

    Runnable mTask = new Runnable() {
        public void run() {
        	// The clock is read once, and every time-of-day check below uses this one reading.
        	Calendar c = Calendar.getInstance();
        	c.setTimeInMillis(System.currentTimeMillis());      
         
        	// Times are compared as minutes since midnight, for example 14:30 becomes 14*60+30 =
        	// 870.
        	int hour = c.get(Calendar.HOUR_OF_DAY);
        	int minutes = c.get(Calendar.MINUTE);
        	
        	Cursor cursor;
        	
        	billMgr.open();
        	// Runs before the notification helpers, which read Common.billsReminderCurrency.
        	Common.init(billMgr);

        	// Settings are reloaded on every pass, so values saved in BackupSettingsEdit apply to
        	// the next run.
        	mUserSettings.load(billMgr); 
        	    	
        	cursor = billMgr.fetchTransForCreation(mUserSettings.getForwardPeriod());
        
        	if (cursor != null)
        	{           	
	        	// The outer loop re-queries after each batch and ends only when a fresh query
	        	// returns no rows. Each createRepeatTran call must therefore move its template out
	        	// of the query's results, or the loop never ends. A template whose next occurrence
	        	// still falls inside the forward period is picked up again by the next query.
	        	while (cursor.getCount() > 0)
				{
	        		cursor.moveToFirst();	        		
					// The cursor advances only when the row is not the last, so the loop visits
					// each row exactly once for getCount() iterations.
					for (int i=0; i<cursor.getCount(); i++) 
					{
						Tran objTran = new Tran();
						objTran.load(cursor);
						
						objTran.setCategory(billMgr.getCategoryById(objTran.getCategoryId()));
						// The copy comes from the template row, with its id reset to 0, its date
						// set to the row's next_date and its status set to the account's default.
						objTran.setId(0);
						
						int nextDateIndex=cursor.getColumnIndex("next_date");
						long nextDate=cursor.getLong(nextDateIndex);							
						objTran.setTranDate(nextDate);
						
						Account objAccount = billMgr.fetchAccountObj(objTran.getAccountId());
						
						objTran.setStatus(objAccount.getDefaultTranStatus());																			
								
						int repeatIndex=cursor.getColumnIndex("repeat");							
						long repeat=cursor.getLong(repeatIndex);
						
						int repeatParamIndex=cursor.getColumnIndex("repeat_param");							
						long repeat_param=cursor.getLong(repeatParamIndex);
						
						// repeat and repeat_param are passed on as the raw longs stored in the
						// row.
						billMgr.createRepeatTran(objTran, repeat, repeat_param);
						
		        		if(!cursor.isLast()) cursor.moveToNext();						 
					}				
					
					// The batch cursor is closed before the re-query replaces it.
					cursor.close();
					cursor = billMgr.fetchTransForCreation(mUserSettings.getForwardPeriod());					
				}    	
	        	
	        	// Here the cursor is the last query's empty result.
	        	cursor.close();
        	}
			  
			// Repeating reminders follow the same re-query-until-empty pattern, using the bills
			// forward period instead.
			cursor = billMgr.fetchRepeatRemindersForCreation(mUserSettings.getForwardPeriodBills());
	        
        	if (cursor != null) 
        	{           	
	        	while (cursor.getCount() > 0)
				{	        		
	        		cursor.moveToFirst();	        		
					for (int i=0; i<cursor.getCount(); i++) 
					{									
						billMgr.createRepeatReminder(cursor);						
		        		if(!cursor.isLast()) cursor.moveToNext();						 
					}				
					
					cursor.close();
					cursor = billMgr.fetchRepeatRemindersForCreation(mUserSettings.getForwardPeriodBills());					
				}     
	
	        	cursor.close();
        	}
        	
            // Reminders run only at or after the reminder time; with 9:00 set (540), a pass at
            // 8:59 (539) skips them and a pass at 9:00 shows them.
            if( (hour*60+minutes) >= 
            	(mUserSettings.getReminderHour()*60+mUserSettings.getReminderMin()) )
            {
                // The current time in milliseconds selects which reminders are due.
                cursor = billMgr.fetchRemindersForCreation(c.getTimeInMillis());           
	              
	        	if (cursor != null)
	        	{
	        		cursor.moveToFirst();
	        		
	    			for (int i=0; i<cursor.getCount(); i++) 
	    			{
	    				int idIndex=cursor.getColumnIndex("_id");
	    				long id=cursor.getLong(idIndex);	    				
	    				int descIndex=cursor.getColumnIndex("title");
	    				String desc = cursor.getString(descIndex);			    				
	    				int amountIndex=cursor.getColumnIndex("amount");
	    				// The stored amount is negated for display, so -50.0 is shown as 50.0.
	    				double amount=-1*cursor.getDouble(amountIndex);
	    				int dueDateIndex=cursor.getColumnIndex("due_date");
	    				long nextDate=cursor.getLong(dueDateIndex);
	    				
	    				// Moving the reminder date to the start of tomorrow stops the same bill
	    				// from being notified again on later passes today.
	    				long nextReminderDate = Common.getTomorrowStart();	
	                    
	    				billMgr.updateReminderDate(id, nextReminderDate);
	    				
	    				showReminderNotification(id, desc, nextDate, amount, cursor.getCount());
	    				
	    				if(!cursor.isLast()) cursor.moveToNext();	    				
	    			}
	    			
	    			cursor.close();
	    		}      
	            
	        	// Overdue bills get the same date update but their own notification style.
	        	cursor = billMgr.fetchOverdueBillsForCreation();     

	        	if (cursor != null) 
	        	{           	
	        		cursor.moveToFirst();
	        		
	        		for (int i=0; i<cursor.getCount(); i++) 
	        		{								
	    				int amountIndex=cursor.getColumnIndex("amount");
	    				double amount=-1*cursor.getDouble(amountIndex);
	    				int dueDateIndex=cursor.getColumnIndex("due_date");
	    				long nextDate=cursor.getLong(dueDateIndex);
	    				int idIndex=cursor.getColumnIndex("_id");
	    				long id=cursor.getLong(idIndex);
	    				int descIndex=cursor.getColumnIndex("title");
	    				String desc = cursor.getString(descIndex);			    								
	    				
	    				long nextReminderDate = Common.getTomorrowStart();				                
	                   
	    				billMgr.updateReminderDate(id, nextReminderDate);
	    				
	    				showOverdueNotification(id, desc, nextDate, amount);
	    				
	    				if(!cursor.isLast()) cursor.moveToNext();	    				
	    			}
	    			
	    			cursor.close();
	        	}
            }
	        
	        // The backup needs both the enabled flag and the time of day at or past the backup
	        // time.
	        if( mUserSettings.isAutoBackupEnabled() && 
	        	(hour*60+minutes) >= (mUserSettings.getAutoBackupHour()*60 + mUserSettings.getAutoBackupMin()))
	        {	        	
	        	// The archive is closed in finally even when an export throws, and the exception
	        	// is dropped so the purge and stopSelf still run.
	        	mArchive.open();
	    		try 
	    		{   		
		            // will auto backup only once per day	    	            
	    		    if( mArchive.getAutoBackupCreationTime() < Common.getTodayStart() )
	    		    {
			        	// The previous auto backup file is deleted before the export writes a new
			        	// one.
			        	File objFile = new File(Archive.DATA_FOLDER_PATH, mArchive.AUTOBACKUP_FILENAME);

			            if( objFile.exists() ) objFile.delete();
			        	mArchive.exportData(mArchive.AUTOBACKUP_FILENAME);
			        	
			        	// Without a full license, a second copy is also written under the trial
			        	// backup name.
			        	if(!mLicense.isFullVersion())
			        	{
			        		objFile = new File(Archive.DATA_FOLDER_PATH,Archive.TRIALBACKUP_FILENAME);
			
				            if( objFile.exists() ) objFile.delete();
			        		mArchive.exportData(Archive.TRIALBACKUP_FILENAME);
			        	}
		        	
		        		mArchive.exportData("");
		            }			    		    
	    		}
	    		catch(Exception e) { }	 
	    		finally { mArchive.close(); }
	        }
	        
	        // The purge shares the backup time but not the backup-enabled flag, and runs on every
	        // pass after that time.
	        if( mUserSettings.isAutoDeleteBackupEnabled() && 
	        	(hour*60+minutes) >= (mUserSettings.getAutoBackupHour()*60 + mUserSettings.getAutoBackupMin()))
	        {	            	
		        try {
			        mArchive.purgeOldBackups(mUserSettings.getAutoDeleteBackupDays());		        		
		        } catch(Exception e) { }
	        }

	        // billMgr is closed before stopSelf, once all cursor work is done.
	        billMgr.close();
	            
	        // Done with our work... stop the service!
	        AlarmService_Service.this.stopSelf();
        }
    };


    /**
     * onTransact only calls the Binder default.
     */
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };
    
    /**
     * Posts an unpaid-bill notification whose tap opens Main with the BillReminderList redirect
     * and report type 0. The notification id is the bill id cast to int, so a newer notification
     * for the same bill replaces the older one.
     */
    private void showReminderNotification(long id, String desc,
			long nextDate, double amount, int numReminders) {
    	
    	CharSequence amountStr = Common.billsReminderCurrency.formatAmount(amount);
    	
    	amountStr = amountStr + " " + getString(R.string.due_on) + " "
				+ Local.getDateString(nextDate);

		int icon = R.drawable.stat_notify_alarm;
		CharSequence tickerText = getString(R.string.unpaid_bill) + ": " + desc;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		CharSequence contentTitle = getString(R.string.unpaid_bill) + ": "
				+ desc;
		CharSequence contentText = amountStr;

		Long reportType = 0L;
		 
		Intent notificationIntent = new Intent(this, Main.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra(Common.getIntentName("Main","redirect"), "BillReminderList");
    	notificationIntent.putExtra(Common.getIntentName("Main","report_type"), reportType);
    	notificationIntent.putExtra(Common.getIntentName("Main","timestamp"), System.currentTimeMillis());

		// Request code 0 is shared by every due-bill notification, so with flags 0 they all
		// resolve to one PendingIntent and keep the extras of the first one created.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);

		// The plain assignment resets flags, so it must come before FLAG_SHOW_LIGHTS is OR-ed in.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// Green LED, blinking one second on and one second off.
		notification.ledARGB = Color.parseColor("#00FF00");
		notification.ledOnMS = 1000;
		notification.ledOffMS = 1000;

		// Send the notification, keyed by the bill id.
		mNM.notify((int) id, notification);
	}

	/**
	 * Same layout as the due reminder, but with the error icon, the overdue title, report type 1,
	 * request code 1 and a yellow LED.
	 */
	private void showOverdueNotification(long id, String desc,
			long nextDate, double amount) {
				
		CharSequence amountStr = Common.billsReminderCurrency.formatAmount(amount);
    	
    	amountStr = amountStr + " " + getString(R.string.due_on) + " "
				+ Local.getDateString(nextDate);

    	int icon = R.drawable.stat_notify_error;
    	CharSequence tickerText = getString(R.string.overdue_bill) + ": " + desc;
    	long when = System.currentTimeMillis();
    	Notification notification = new Notification(icon, tickerText, when);
    	 
    	CharSequence contentTitle = getString(R.string.overdue_bill)
				+ ": " + desc;
		CharSequence contentText = amountStr;

		Long reportType = 1L;
		 
		Intent notificationIntent = new Intent(this, Main.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra(Common.getIntentName("Main","redirect"), "BillReminderList");
    	notificationIntent.putExtra(Common.getIntentName("Main","report_type"), reportType);
    	notificationIntent.putExtra(Common.getIntentName("Main","timestamp"), System.currentTimeMillis());

		// Its own request code: intents that differ only in their extras share one PendingIntent,
		// so under the due reminder's code 0 this would open the upcoming view.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
				notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		notification.ledARGB = Color.parseColor("#FFFF00");
		notification.ledOnMS = 1000;
		notification.ledOffMS = 1000;

		// Overdue and due notifications share the bill-id key, so a bill's overdue notification
		// replaces its due one.
		mNM.notify((int) id, notification);
	}
}
