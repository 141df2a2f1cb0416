/*
 * Shows every project from DbAdapter in a list and routes edits and creates to ProjectEdit. The
 * database helper is opened in onResume and closed in onPause, and fillData requeries it on each
 * resume and after a delete. Deleting goes through a managed confirmation dialog that reads the
 * row id stored in mDeleteId by the context menu handler. Results returned from ProjectEdit only
 * trigger the matching created or updated message.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/*
 * Purpose : Lists all the projects; tap to edit, tap and hold to edit or delete
 */
public class ProjectList extends MyListActivity 
{
	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	private static final int EDIT_ID         = 1;
	private static final int DELETE_ID       = 2;
	/**
	 * Dialog ids and request codes are separate number spaces, so sharing 0 with ACTIVITY_CREATE
	 * causes no clash.
	 */
	static final int DELETE_DIALOG_ID        = 0;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT   = 1;
	private long mDeleteId;
	private DbAdapter mDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_list);
		// Only created here; onResume opens it before the first query.
		mDbHelper = new DbAdapter(this);
		Button addButton = (Button) findViewById(R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				createProject();
			}
		});
		// Without this, a long press shows no context menu.
		registerForContextMenu(getListView());
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) 
		{
			case DELETE_DIALOG_ID:
				builder.setTitle(getString(R.string.delete));
				builder.setIcon(R.drawable.ic_info);
				builder.setMessage(getString(R.string.delete_project_warning));
				builder.setPositiveButton(getString(R.string.ok), new
						DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// The deleted message is shown only on success; the list is refreshed either way.
						if (mDbHelper.deleteProject(mDeleteId))
						{
							Messages.showDeletedMsg(ProjectList.this, getString(R.string.project));
						}
						fillData();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new
						DialogInterface.OnClickListener() {
					// Does nothing; the dialog just closes and nothing is deleted.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				dialog = builder.create();
				break;
			default:
				// Any other id gives null, so no dialog is shown for it.
				dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean result = true;
		// For a cursor-backed list, info.id is the row's _id column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) 
		{
			case EDIT_ID:
				editProject(info.id);
				break;
			case DELETE_ID:
				// Read by the dialog's OK handler, since the dialog is built once and reused.
				mDeleteId = info.id;
				showDialog(DELETE_DIALOG_ID);
				break;
			default:
				// Items this class did not add go to the base handler.
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Edit is placed before Delete by their order values 0 and 1.
		menu.add(0, EDIT_ID, 0, getString(R.string.edit_project));
		menu.add(0, DELETE_ID, 1, getString(R.string.delete));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		editProject(id);
	}

	private void createProject() 
	{
		// No id extra, unlike editProject, which is how a create differs from an edit.
		Intent i = new Intent(this, ProjectEdit.class);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	// Uses the same extra key that ProjectEdit reads its row id from.
	private void editProject(long id) 
	{
		Intent i = new Intent(this, ProjectEdit.class);
		i.putExtra(Common.getIntentName("ProjectEdit", "_id"), id);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Results are only reported to the user; the list itself is refreshed by onResume.
		switch(requestCode) 
		{
			case ACTIVITY_CREATE:
				if (resultCode == RESULT_OK)
				{
					Messages.showCreatedMsg(this, getString(R.string.project));
				}
				break;
			case ACTIVITY_EDIT:
				if (resultCode == RESULT_OK)
				{
					Messages.showUpdatedMsg(this, getString(R.string.project));
				}
				break;
		}
	}

	private void fillData() 
	{
		Cursor cursor = mDbHelper.fetchAllProjects();
		// Paired by position with the view ids below: name goes to text1, description to remarks.
		String[] from = new String[] { "name", "description" };
		SimpleCursorAdapter rows = new SimpleCursorAdapter(this, R.layout.project_row, cursor, 
				from, new int[] { R.id.text1, R.id.remarks });
		setListAdapter(rows);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Closed on every pause and reopened in onResume, so the helper is used only while the
		// screen is in front.
		mDbHelper.close();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		mDbHelper.open();
		// Runs on every resume, so edits made in ProjectEdit show on return.
		fillData();
	}
}
