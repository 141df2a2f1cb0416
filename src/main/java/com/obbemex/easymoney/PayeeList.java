/*
 * Lists every payee with a category colour strip, name, category and a checkbox, and lets the user
 * create, edit or delete them. fillData rebuilds the cursor adapter and resets two lists of row
 * ids as strings: mFullItemList with every row and mCheckedList with the checked ones. Checkbox
 * listeners keep mCheckedList in step with the screen. The action button opens a dialog that
 * deletes the checked rows or selects or clears all of them, and the context menu edits or deletes
 * a single row. PayeeEdit is started for results, and onActivityResult reloads the list and shows
 * a created or updated message.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PayeeList extends MyListActivity {

	/**
	 * Row id chosen from the context menu, held until the delete dialog's OK handler reads it.
	 */
	private long mDeleteId; 
	
	static final int DELETE_DIALOG_ID = 0; 
	static final int MULTI_ACTION_DIALOG_ID = 1;
	static final int ACTION_DIALOG_ID = 2;	
	
	/**
	 * Title of the chosen bulk action; the action dialog uses it as its title and compares it to
	 * decide what to run.
	 */
	protected String mActionType = ""; 
	/**
	 * Ids of all rows as trimmed strings, matching the checkbox tags, so selectAll and unselectAll
	 * can find rows by tag.
	 */
	protected ArrayList<String> mFullItemList;
	
	protected LinearLayout mMultiSelectButtonPanel;	
	
	static private final int ACTIVITY_CREATE = 0;
	static private final int ACTIVITY_EDIT = 1;	
	/**
	 * Menu ids start at Menu.FIRST and count up by one, so all five stay distinct.
	 */
	static private final int CREATE_ID = Menu.FIRST;
	static private final int EDIT_ID = CREATE_ID + 1;
	static private final int DELETE_ID = EDIT_ID + 1;	
	private static final int ACCOUNTS_ID = DELETE_ID + 1;
	private static final int BILL_REMINDERS_ID = ACCOUNTS_ID + 1;	

	/**
	 * Ids of checked rows as strings; fillData replaces it with an empty list, so any reload
	 * clears all checks.
	 */
	protected ArrayList<String> mCheckedList;
	private PayeeMgr mPayeeMgr; 	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.payee_list);	
		
		mPayeeMgr = new PayeeMgr(this);
		mPayeeMgr.open();		
		
		Button addButton = (Button) findViewById(R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createPayee();
			}
		});		
		
		//set event handler for action
		Button actionButton = (Button) findViewById(R.id.action); 
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				  showDialog(MULTI_ACTION_DIALOG_ID);
			}
		});	
		
		mMultiSelectButtonPanel = (LinearLayout) findViewById(R.id.button_panel); 

		fillData();
		registerForContextMenu(getListView());		
	}

	@Override
	protected void onDestroy() {
		SimpleCursorAdapter rows = (SimpleCursorAdapter) getListAdapter();
		if (rows != null && rows.getCursor() != null) {
			// Closes the cursor behind the current adapter when the activity is destroyed.
			rows.getCursor().close();
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog;
		
		switch(id) {
		case DELETE_DIALOG_ID:
			builder.setTitle(getString(R.string.delete));
			builder.setIcon(R.drawable.ic_info);
			builder.setMessage(getString(R.string.delete_category_warning));
			
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// deleteAllPayee takes a list of id strings, so the single id is
							// wrapped in a one-item list; -1 is treated as failure and skips the
							// message, but the list reloads either way.
							if(mPayeeMgr.deleteAllPayee(new ArrayList<String>(java.util.Arrays.asList(String.valueOf(mDeleteId)))) != -1) {								
								showDeletedMsg();
							}
							fillData();
						}});				
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { }
					});			
			alertDialog = builder.create();			
			break;	
		case MULTI_ACTION_DIALOG_ID:				
			// Reset each time this dialog is built, so an old action cannot carry over when no
			// item is picked.
			mActionType = "";
			final String actions[] = getResources().getStringArray(R.array.manage_payees_multi_action);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_list_item_1, actions);
			
			builder.setTitle(getString(R.string.select_action));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Positions 0, 1 and 2 follow the order of the manage_payees_multi_action
					// array: delete checked payees, select all, unselect all.
					if(item == 0) {
						mActionType = getString(R.string.delete_payees);							
						// Removing the cached dialog first forces onCreateDialog to rebuild it, so
						// the title and checked count are current; for example, with 3 rows
						// checked, "[?number]" becomes "3".
						removeDialog(ACTION_DIALOG_ID);
						showDialog(ACTION_DIALOG_ID);						 
					} 
					else if (item == 1) {
						selectAll();
					}
					else if (item == 2) {
						unselectAll();
					}
				}
			}); 		
			alertDialog = builder.create();
			break;
			
		case ACTION_DIALOG_ID:
			builder.setTitle(mActionType);
			builder.setIcon(R.drawable.ic_info);
			String message = "";
			if (mActionType.equals(getString(R.string.delete_payees)))
			{
				message = getString(R.string.delete_payees_confirmation_message);
			}								
			message = message.replace("[?number]", String.valueOf(mCheckedList.size()));		
			builder.setMessage(message);
							
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Stays -1 when no action matches, so no success message appears, though the
					// list still reloads.
					int result = -1;
					if (mActionType.equals(getString(R.string.delete_payees)))
					{
						result = mPayeeMgr.deleteAllPayee(mCheckedList);
					}	
					if (result != -1)
					{
						showOpSuccessMsg(result);
					}
					fillData();
				}});			
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});			
			alertDialog = builder.create();			
			break;			
		default:
			alertDialog = null;
		}
		return alertDialog;		
	}	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ACCOUNTS_ID, 0, getString(R.string.accounts_overview)).setIcon(R.drawable.ic_home);
		menu.add(0, BILL_REMINDERS_ID, 1, getString(R.string.bills_reminder)).setIcon(R.drawable.ic_bill_reminders);		
		return true;
	} 	
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
        switch (item.getItemId()) {             
        case ACCOUNTS_ID:
        	listAccounts();
            break; 
        case BILL_REMINDERS_ID:
        	billReminders();
        	break;            
        default:   
        	result = super.onMenuItemSelected(featureId, item);
            break;
        }	 	
        return result; 
	}	
	
	   public boolean onContextItemSelected(MenuItem item) {
		   boolean result = true;
	        // info.id is the _id of the pressed row, since the adapter is backed by the payee
	        // cursor.
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
	                .getMenuInfo();
	        switch (item.getItemId()) {             
	        case EDIT_ID:   
	        	Intent i = new Intent(this, PayeeEdit.class);
	        	i.putExtra(Common.getIntentName("PayeeEdit", "_id"), info.id);
	        	startActivityForResult(i, ACTIVITY_EDIT);
	            break;    
	            
	        case DELETE_ID:     
	        	mDeleteId = info.id;
	        	showDialog(DELETE_DIALOG_ID);
	        	break;
	        default:  
	        	
	        	result = super.onContextItemSelected(item);
	            break;
	        }		 	
	        return result; 
	    }	
	   
	    public void onCreateContextMenu(ContextMenu menu, View view,
	            ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, view, menuInfo);
	        menu.add(0, EDIT_ID, 0, getString(R.string.view_edit_category));
	        menu.add(0, DELETE_ID, 1, getString(R.string.delete_category));	        
	    }		   
	   
	 	
	private void createPayee() {
		Intent i = new Intent(this, PayeeEdit.class);
		startActivityForResult(i, ACTIVITY_CREATE);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Reloads before the result is checked, so the list is refreshed and checks are cleared
		// even after a cancel.
		fillData();
		switch(requestCode) {
		case ACTIVITY_CREATE: 
			if(resultCode == RESULT_OK) {
				Messages.showCreatedMsg(this, getString(R.string.payee));
			}
			break;
		case ACTIVITY_EDIT:
			if(resultCode == RESULT_OK) {
				Messages.showUpdatedMsg(this, getString(R.string.payee));
			}
			break;
		}		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// open the editor only when nothing is checked
		if(mCheckedList.isEmpty())
		{   
			editPayee (id);			 
		}
	}		
	
	private void fillData() {
		Cursor payeesCursor = mPayeeMgr.fetchAllPayees();
		mCheckedList = new ArrayList<String>();
		mFullItemList = new ArrayList<String>();
		
		if ((payeesCursor != null) && (payeesCursor.getCount() > 0)) { 
			// store id of each items to list when items selected, in the memory
			payeesCursor.moveToFirst();
			for(int i = 0; i < payeesCursor.getCount(); i++) {
				long payeeId = payeesCursor.getLong(payeesCursor.getColumnIndex("_id"));
				mFullItemList.add(String.valueOf(payeeId).trim());
				
				// The isLast guard keeps the cursor from moving past the end; after the loop it is
				// rewound so the adapter starts at the first row.
				if (!payeesCursor.isLast()) {
					payeesCursor.moveToNext();
				}
			}	//end of for
			payeesCursor.moveToFirst();
		} //end if		
		
		// "name" is bound twice. text1 gets it by default because the binder returns false for it,
		// while the checkbox is set up entirely by the binder below.
		String from[] = {"color", "name", "name", "category_name" };
		int to[] = {R.id.color_strip, R.id.text1, R.id.checkbox, R.id.remarks};
		SimpleCursorAdapter rows = new SimpleCursorAdapter(this,
				R.layout.payee_row, payeesCursor, from, to);
		setListAdapter(rows);
		
		rows.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor Cursor, int colIndex) {
				boolean retval = false;     	
				TextView tv = (TextView) view;
				
				switch (view.getId()) {
				case R.id.remarks: 
					String category = Cursor.getString(Cursor.getColumnIndex("category_name"));
					tv.setText(category);
					tv.setVisibility(View.VISIBLE);
					tv.setEnabled(true);
					retval = true;
					break;
				case R.id.color_strip:
					String category_color = Cursor.getString(Cursor.getColumnIndex("color"));											
					// The colour column is stored without a leading '#', so one is added before it
					// is turned into a strip.
					GradientDrawable d = GraphMgr.getCategoryStrip("#" + category_color);
					tv.setBackgroundDrawable(d);
					retval = true;
					break;
				case R.id.checkbox:
					CheckBox cb = (CheckBox) view;
					long itemId = Cursor.getLong(Cursor.getColumnIndex("_id"));	
					String strItemId = String.valueOf(itemId);
					strItemId = strItemId.trim();
					// The tag is the row id string, which is how selectAll and unselectAll find
					// this checkbox among the visible rows.
					cb.setTag(strItemId);
					// The row is taken as the checkbox's grandparent, so this depends on the
					// nesting in payee_row.
					LinearLayout row = (LinearLayout) cb.getParent().getParent();
					// Rows are reused while scrolling, so the checked state and background are set
					// again from mCheckedList each time a row is bound.
					if(mCheckedList.indexOf(strItemId) != -1) {
						// mark checkbox checked
						cb.setChecked(true);
						row.setBackgroundColor(Color.parseColor("#e7e7e7"));
					} else {
						// mark checkbox unchecked
						cb.setChecked(false);
						row.setBackgroundColor(Color.parseColor("#ffffff"));
					}
					
					// set event handler for checkboxes
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
							LinearLayout row = (LinearLayout) btn.getParent().getParent();
		        			String tag = btn.getTag().toString();
		        			int i = mCheckedList.indexOf(tag);
		        			// Checking adds the id at most once and unchecking removes it only if
		        			// present, so the list holds no duplicates.
		        			if(isChecked) {
		        				row.setBackgroundColor(Color.parseColor("#e7e7e7"));
			        			if(i == -1) {
			        				mCheckedList.add(tag);
			        			}
		        			} else {
		        				row.setBackgroundColor(Color.parseColor("#ffffff"));
		        				if(i != -1) {
		        					mCheckedList.remove(i);
		        				}
		        			}
						}});
					retval = true;
					break;					
				}				
				return retval;
			}
		});
	}

	protected void showDeletedMsg() {
		Messages.showDeletedMsg(this, getString(R.string.payee));
	}
	
	private void billReminders() {
		Intent i = new Intent(this, BillReminderList.class);
		startActivity(i);
	}
	
	private void listAccounts() {
		Intent i = new Intent(this, AccountList.class);
        startActivity(i);
	}	

	protected void selectAll() {
		ListView lv = getListView();		
		for(int i = 0; i < mFullItemList.size(); i++) {
			String strPayeeId = mFullItemList.get(i);
			// findViewWithTag only finds rows that are currently built, so on-screen checkboxes
			// are ticked and their listeners add the ids. The explicit add below covers rows that
			// are off screen.
			CheckBox cb = (CheckBox) lv.findViewWithTag(strPayeeId);
			if(null != cb)
			{
				cb.setChecked(true);
			}
			// if item (id) doesnt exists use the list to track selection
			if(!mCheckedList.contains(strPayeeId)) {
				mCheckedList.add(strPayeeId);	                			
			}
		}
	}	
	
	protected void unselectAll() {
		ListView lv = getListView();			
		for(int i = 0; i < mFullItemList.size(); i++) {
			String strPayeeId = mFullItemList.get(i);	
			CheckBox cb = (CheckBox) lv.findViewWithTag(strPayeeId);
			if(null != cb) {
				cb.setChecked(false);	        			
			}
			// The list is cleared on every pass, so it ends empty whenever there is at least one
			// row.
			mCheckedList.clear();
		}			
	}	
	
	protected void showOpSuccessMsg(int numRecordsAffected) {
		// The placeholder is replaced with the affected count; for example, 4 deleted rows give
		// "4".
		Messages.showMsg(this, getString(R.string.mass_operation_successful_message)
    		.replace("[?num_records]", String.valueOf(numRecordsAffected)));
	}	
	
	protected void editPayee(long id) {
		Intent i = new Intent(this, PayeeEdit.class);
		i.putExtra(Common.getIntentName("PayeeEdit", "_id"), id);
		startActivityForResult(i, ACTIVITY_EDIT);
	}
}
