/*
 * Form for creating or editing one project's name and description. The row id comes from saved
 * state, else from the intent extra, else 0. An id of 0 means a new project throughout: it sets
 * the heading, skips loading the fields, and makes saving insert instead of update. Save runs the
 * name checks first and finishes with RESULT_OK only when they pass. Cancel finishes with
 * RESULT_CANCELED.
 */
package com.obbemex.easymoney;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ProjectEdit extends MyActivity {
   
    private EditText mNameText;
    private Long mRowId;
    private EditText mDescriptionText;
    private TextView mHeading1Text;
    private DbAdapter mDbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Non-null saved state means the activity is being recreated. Bundle.getLong returns 0 if
        // the key is absent.
        mRowId = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName("ProjectEdit","_id")) : null;     
        
        if(mRowId == null) {
            Bundle extras = getIntent().getExtras();            
            // With no extras the row id is 0, so the screen opens as a new project.
            mRowId = (extras != null) ? extras.getLong(Common.getIntentName("ProjectEdit","_id")) : 0;
        }               

        mDbHelper = new DbAdapter(this);
        // The helper must be open before populateFields and the validation queries use it.
        mDbHelper.open();

        setContentView(R.layout.project_edit);            
        
        mHeading1Text = (TextView) findViewById(R.id.heading1);
        mNameText = (EditText) findViewById(R.id.name);
        mDescriptionText = (EditText) findViewById(R.id.description);
       
        Button confirmButton = (Button) findViewById(R.id.save);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {                
            	if (isValidForm()) {            	
                    saveState();
                    setResult(RESULT_OK);
                    finish();
            	}
            }
        });
        
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });        
        
        if (mRowId == 0) {
        	mHeading1Text.setText(getString(R.string.new_project));
        } else {
        	mHeading1Text.setText(getString(R.string.edit_project));
        	confirmButton.setText(getString(R.string.update));	//relabel the save button as update        
        }
        
        populateFields();
    }
    
    private void populateFields() {        
        if (mRowId != 0) {
            // Only an existing row is loaded. The cursor is closed once both fields are copied.
            Cursor cursor = mDbHelper.fetchProject(mRowId);           
            mNameText.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            mDescriptionText.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            cursor.close();
        }
    }    
    
    private void saveState() {
    	// Values are trimmed before saving, which matches the trimmed text the uniqueness check
    	// looks up.
    	String name = mNameText.getText().toString().trim();    		
        String description = mDescriptionText.getText().toString().trim();    	
        
        if(mRowId == 0) {
        	mDbHelper.createProject(name, description);        
        } else {
        	mDbHelper.updateProject(mRowId, name, description);
        }
    }  
    
	public boolean checkUniqueField(Context context, EditText editText, String fieldname) {
		boolean result = true;
		String text = editText.getText().toString().trim();
		long id = mDbHelper.getProjectIdByName(text);
		
		// A match on the row being edited is not a conflict, so a project can keep its own name.
		// Editing row 5 when the lookup returns 5 passes, while a lookup result of 3 shows the
		// dialog.
		if (id != 0 && id != mRowId) {
			result = false;
			Dialog dialog = DialogMgr.UniqueFieldDialog(context, editText, fieldname);
			dialog.show();
	        editText.requestFocus();
		} 			
		return result; 
	}     
    
	private boolean isValidName() {
		// The && stops at an empty name, so the uniqueness query and its dialog run only for names
		// that are filled in.
		return ValidateMgr.checkRequiredField(this, mNameText, getString(R.string.project_name)) 
				&& checkUniqueField(this, mNameText, getString(R.string.project_name));

	}    
    
    private boolean isValidForm () {  
    	return isValidName();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);        
        // Saving the id means a recreated activity still edits the same row instead of starting a
        // new project.
        outState.putLong(Common.getIntentName("ProjectEdit","_id"), mRowId);
    }
}
