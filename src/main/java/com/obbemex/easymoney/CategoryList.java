/*
 * List screen that shows every category with a color strip and sends taps and context-menu actions
 * to the edit screen or to a delete confirmation. A category whose name is in the manager's system
 * category list cannot be edited or deleted. onResume opens the manager and rebuilds the list, and
 * onPause closes it. Results from the edit screen show created or updated messages, and the delete
 * dialog deletes the row kept in mDeleteId and then refreshes the list.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/*
 * Purpose : Lists all the categories in the database
 */
public class CategoryList extends MyListActivity 
{
	/**
	 * Item ids for the options menu and the context menu; they are separate from the dialog id and
	 * the request codes.
	 */
	private static final int CREATE_ID       = 1;
    private static final int EDIT_ID         = 2;
    private static final int DELETE_ID       = 3;
    private static final int ACCOUNTS_ID     = 4;
    private static final int BILL_REMINDERS_ID = 5;
    static final int DELETE_DIALOG_ID            = 0;
    /**
     * Row picked in the context menu; the delete dialog's OK button reads it later, because
     * showDialog takes only a dialog id.
     */
    private long mDeleteId;
    private CategoryMgr mCatMgr;
    /**
     * Request codes that tell onActivityResult which message to show.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_EDIT   = 1;
    
    /*
     *  Function     : onCreate
     *  Purpose    : In this function we initialize the values of certain important variables and 
     *              setup the list view 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);
        // Not opened here; onResume opens it before any list or menu action can use it.
        mCatMgr = new CategoryMgr(this);
        Button addButton = (Button) findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
        		createCategory(); 				
			}
		});
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) 
        {
	        // showDialog reuses a dialog after it is first created, so the OK handler reads
	        // mDeleteId when it is clicked instead of capturing it when the dialog is built.
	        case DELETE_DIALOG_ID:
	            builder.setTitle(getString(R.string.delete));
	            builder.setIcon(R.drawable.ic_info);
	            builder.setMessage(getString(R.string.delete_category_warning));
	            builder.setPositiveButton(getString(R.string.ok), new
						DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// The message appears only when the delete reports success, but the list
						// is refreshed in either case.
						if (mCatMgr.deleteCategory(mDeleteId))
						{
							showDeletedMsg();
						}
						fillData();
	                }
					
				});
				builder.setNegativeButton(getString(R.string.cancel), new
					DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
				});
				dialog = builder.create();
	            break;
	        default:
	            dialog = null;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        menu.add(0, CREATE_ID,0, 
        		getString(R.string.new_category)).setIcon(R.drawable.ic_add_folder);
        menu.add(0, ACCOUNTS_ID,1, getString(R.string.accounts_overview)).setIcon(R.drawable.ic_home);
        menu.add(0, BILL_REMINDERS_ID,2, getString(R.string.bills_reminder)).setIcon(R.drawable.ic_bill_reminders);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
    	boolean result = true;
        switch (item.getItemId()) 
        {
	        case CREATE_ID:
	        	createCategory();
	            break;
	        case ACCOUNTS_ID:
	        	listAccounts();
	            break;
	        case BILL_REMINDERS_ID:
	        	billReminders();
	        	break;
        	default:
        		// Any item not handled here goes to the framework's default handling.
        		result = super.onMenuItemSelected(featureId, item);
	        	break;
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	boolean result = true;
        // info.id is the clicked row's _id from the cursor adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) 
        {
	        case DELETE_ID:
	        	// Stored before the system check, so the dialog acts on this row when it is shown.
	        	mDeleteId = info.id;
	        	// The context menu checks the whole system category list, as a list tap does.
	        	if (Common.getArrayItemIndex(mCatMgr.getSystemCategoriesList(), mCatMgr.getCategoryById(info.id)) != -1)
	    		{
	    			Messages.showMsg(this, getString(R.string.cannot_delete_system_category));	
	    		}
	    		else
	    		{
		        	showDialog(DELETE_DIALOG_ID);
	    		}
	            break;
	        case EDIT_ID:
	        	// A result of -1 means the row's name is not a system category, so editing is
	        	// allowed.
	        	if (Common.getArrayItemIndex(mCatMgr.getSystemCategoriesList(), mCatMgr.getCategoryById(info.id)) != -1)
	    		{
	    			Messages.showMsg(this, getString(R.string.cannot_edit_system_category));	
	    		}
	    		else
	    		{
		            Intent i = new Intent(this, CategoryEdit.class);
		            // Passes the row id under the key CategoryEdit reads; createCategory leaves it
		            // out, so the edit screen starts in create mode.
		            i.putExtra(Common.getIntentName("CategoryEdit", "_id"), info.id);
		            startActivityForResult(i, ACTIVITY_EDIT);
	    		}
	            break;
	        default:
	        	result = super.onContextItemSelected(item);
		}
        return result;
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, EDIT_ID, 0, getString(R.string.view_edit_category));
        menu.add(0, DELETE_ID, 1, getString(R.string.delete_category));
	}
    
    private void createCategory() 
    {
        Intent i = new Intent(this, CategoryEdit.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled edit returns RESULT_CANCELED and shows no message.
        switch(requestCode) 
        {
	        case ACTIVITY_CREATE:
	        	if (resultCode == RESULT_OK)
	        	{
		        	Messages.showCreatedMsg(this, getString(R.string.category));
	        	}
	            break;
	        case ACTIVITY_EDIT:
	        	if (resultCode == RESULT_OK)
	        	{
	        		Messages.showUpdatedMsg(this, getString(R.string.category));
	        	}
	            break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);
    	// Applies the same system-category check as the context menu before opening the edit
    	// screen.
    	if (Common.getArrayItemIndex(mCatMgr.getSystemCategoriesList(), mCatMgr.getCategoryById(id)) != -1)
    	{
    		Messages.showMsg(this, getString(R.string.cannot_edit_system_category));	
    	}
    	else
    	{
	        Intent i = new Intent(this, CategoryEdit.class);
	        i.putExtra(Common.getIntentName("CategoryEdit", "_id"), id);
	        startActivityForResult(i, ACTIVITY_EDIT);
    	}
    }
    
    private void fillData() 
    {
        // Builds a new adapter over a fresh cursor on each call, both from onResume and after a
        // delete.
        Cursor cursor = mCatMgr.fetchAllCategories();
        String[] from = new String[] { "color", "name"};
        
        SimpleCursorAdapter cursors = new SimpleCursorAdapter(this, R.layout.category_row, cursor, 
        		from, new int[] {R.id.color_strip, R.id.text1});
        setListAdapter(cursors);
        // Only the color strip is bound here; returning false for the name column leaves the
        // adapter's default text binding in place.
        cursors.setViewBinder(new SimpleCursorAdapter.ViewBinder() 
        {
			@Override
			public boolean setViewValue(View view, Cursor cursor2,
					int columnIndex) 
			{
				boolean retval = false;
            	TextView tv = (TextView) view;
				switch(view.getId()) 
				{
					case R.id.color_strip:
						String category_color = cursor2.getString(cursor2.getColumnIndex(
								"color"));
						// The '#' prefix is added because colors are stored as bare hex.
						GradientDrawable d = GraphMgr.getCategoryStrip("#"+category_color);
						tv.setBackgroundDrawable(d);
						retval = true;
		        		break;
	                } //end switch
	                return retval;
	            }
	        });
    }
    
    protected void showDeletedMsg()
    {
    	Messages.showDeletedMsg(this, getString(R.string.category));
    }
    private void billReminders()
    {
    	Intent i = new Intent(this, BillReminderList.class);
	    startActivity(i);
    }
    private void listAccounts()
    {
    	Intent i = new Intent(this, AccountList.class);
	    startActivity(i);
    }
    
    @Override
    protected void onPause() 
	{
        super.onPause();
        mCatMgr.close();
    }
    
    @Override
	protected void onResume() 
	{
        super.onResume();
        // The manager is opened before fillData because the query needs an open database.
        mCatMgr.open();
        fillData();
    }
}
