/*
 * Screen that creates a new category or edits an existing one: a row id of 0 means create, any
 * other id means edit that row. onCreate takes the id from saved state or the launching intent,
 * builds the type, color and parent widgets, and then calls populateFields to load the stored row
 * or a suggested color. The save button checks that the name is present and unique, then calls
 * saveState, which writes the name, description, type label, hex color and the parent id found
 * from the selected spinner name. Both color-picker callbacks write mSelectedColor, and the
 * pickers and saveState read it. The category manager is closed after setup, opened in onResume
 * and closed in onPause.
 */
package com.obbemex.easymoney;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class CategoryEdit extends MyActivity  implements UberColorPickerDialog.OnColorChangedListener 
{
	private EditText mNameText;
	private EditText mDescriptionText;
	private TextView mHeading1Text;
	/**
	 * Set to 0 for a new category, or to the _id of the row being edited; it is kept across
	 * recreation by onSaveInstanceState.
	 */
	private Long mRowId;
	private EditText mColor;
	private Spinner mType;
	private Spinner mParent;
	/**
	 * Parent names shown in the spinner, with an empty first entry that leaves the parent unset;
	 * populateFields finds the current parent's position in this array by name.
	 */
	private String[] mParentSpinnerList;
	private CategoryMgr mCatMgr;
	/**
	 * ARGB color that saveState stores as hex; it starts white and is then overwritten by
	 * populateFields or by either picker callback.
	 */
	private int mSelectedColor = Color.WHITE;
	static final int COLOR_PICKER_DIALOG_ID = 0;
	
	/**
	 * Callback for the ColorPickerDialog built in onCreateDialog; it insets the background's
	 * bounds by 10 pixels on every side before painting the chosen color.
	 */
	private ColorPickerDialog.OnColorChangedListener mColorChangedListener = new ColorPickerDialog.OnColorChangedListener() 
    {
        public void colorChanged(int color) 
        {
        	mSelectedColor = color;
        	Rect r = mColor.getBackground().getBounds();
        	r.set(r.left+10, r.top+10, r.right-10, r.bottom-10);
        	mColor.getBackground().setBounds(r);
        	mColor.setBackgroundColor(color);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCatMgr = new CategoryMgr(this);
        mCatMgr.open();
        
        // On recreation the id is read back from the key written in onSaveInstanceState;
        // Bundle.getLong gives 0 when the key is absent.
        mRowId = (savedInstanceState == null) ? null:
            (Long) savedInstanceState.getLong(Common.getIntentName("CategoryEdit", "_id"));
        
        if (mRowId == null)
        {
            Bundle extras = getIntent().getExtras(); 
            // With no extras, as when the list's add action starts this screen, the id falls to 0
            // and the screen creates a new category.
            mRowId = extras != null ? extras.getLong(Common.getIntentName("CategoryEdit", "_id"))
                                    : 0;
        }
        setContentView(R.layout.category_edit);
        mHeading1Text = (TextView) findViewById(R.id.heading1);
        mNameText = (EditText) findViewById(R.id.name);
        mDescriptionText = (EditText) findViewById(R.id.description);
        mType = (Spinner) findViewById(R.id.type);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.income_expense, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mType.setAdapter(adapter);
        // Default is position 1; populateFields selects 0 only for a stored income type and 1 for
        // any other type.
        mType.setSelection(1);
        mColor = (EditText) findViewById(R.id.color);
        // The color field is made to look and act like a button, with a dropdown background and no
        // cursor, and a tap opens the picker.
        mColor.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_dropdown));
        mColor.setSingleLine();
        mColor.setCursorVisible(false);
        mColor.setText(getString(R.string.tap_here_to_pick_color));
        mColor.requestFocus();
        mColor.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) 
        	{
        		pickColor();
            }
        });
        mParent = (Spinner) findViewById(R.id.parent);
        mParent.setSelected(false);
        // Built before populateFields runs, because that method looks up the parent's name in this
        // array.
        mParentSpinnerList = getParentCategorySpinnerList();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, mParentSpinnerList);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mParent.setAdapter(spinnerArrayAdapter);
		mParent.setSelection(0);
		mParent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener ()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long id) 
			{
			}
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}           
         });
		Button confirmButton = (Button) findViewById(R.id.save);
        confirmButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	// If validation fails, nothing is saved and the screen stays open with the
            	// validation dialog showing.
            	if (isValidForm())
            	{
            		saveState();
            		setResult(RESULT_OK);
            		finish();
            	}
            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
        		setResult(RESULT_CANCELED);
        		finish();
            }
        });
        // The heading and the save button label depend on whether a row is being created or
        // updated.
        if (mRowId == 0)
        {
        	mHeading1Text.setText(getString(R.string.new_category));	
        }
        else
        {
        	mHeading1Text.setText(getString(R.string.edit_category));
        	confirmButton.setText(getString(R.string.update));
        }
        populateFields();
        // Closed after the initial load; onResume runs after onCreate and reopens it for the later
        // save and uniqueness checks.
        mCatMgr.close();
    }
    
    private void populateFields() 
    {
        if (mRowId != 0) 
        {
            Cursor cat = mCatMgr.fetchCategory(mRowId);
            if (cat != null)
            {
            	mNameText.setText(cat.getString(
                		cat.getColumnIndexOrThrow("name")));
                mDescriptionText.setText(cat.getString(
                		cat.getColumnIndexOrThrow("description")));
                String type = cat.getString(
                		cat.getColumnIndexOrThrow("type"));
                if (type.equals(getString(R.string.income)))
                {
                	mType.setSelection(0);
                }
                else
                {
                	mType.setSelection(1);
                }
                // Colors are stored as hex without '#'. For example, opaque red 0xFFFF0000 is
                // saved by Integer.toHexString as "ffff0000" and parsed back here from
                // "#ffff0000".
                mSelectedColor = Color.parseColor("#"+cat.getString(
                		cat.getColumnIndex("color")));
                mColor.setBackgroundColor(mSelectedColor);
                long parentId = cat.getLong(
                		cat.getColumnIndexOrThrow("parent_id"));
                // A parentId of 0 keeps position 0, the empty entry, selected.
                if (parentId != 0)
                {
                	/*
                	 *  While editing a category mParentSpinnerList contains the corresponding parent
                	 * name because we have removed the category itself from the list while fetching the 
                	 * parent list.
                	 */
                	mParent.setSelection(Common.getArrayItemIndex(mParentSpinnerList, 
                			mCatMgr.getCategoryById(parentId)));
                }
                /*
                 * 
                 * Does it have any sub categories ?
                 */
                if (mCatMgr.getSubCategoryIdList(mRowId).length > 0)
                {
                	/*
                	 * Because it has sub categories, disable any change to parent category
                	 */
                	mParent.setEnabled(false);
                }
                cat.close();
            }
        }
        else
        {
        	// A new category starts with the color the manager suggests, parsed the same way as a
        	// stored one.
        	mSelectedColor = Color.parseColor("#"+mCatMgr.getNewCategoryColor());
        	mColor.setBackgroundColor(mSelectedColor);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        switch(id) 
        {
	        case COLOR_PICKER_DIALOG_ID:
	            // Opens the picker on the current color so the dialog starts from the existing
	            // choice.
	            dialog = new ColorPickerDialog(this, mColorChangedListener, mSelectedColor);
	            break;
	        default:
	            dialog = null;
	            break;
        }
        return dialog;
    }

    private void saveState() 
    {   	
        String name = mNameText.getText().toString().trim();
        String description = mDescriptionText.getText().toString().trim();
        // The type is stored as the spinner's label text, and populateFields compares it with the
        // income string when it loads the row.
        String type = mType.getSelectedItem().toString();
        String color = Integer.toHexString(mSelectedColor);
        // The parent is stored by id, found by looking up the selected spinner name.
        long parentId = mCatMgr.getCategoryIdByName(mParent.getSelectedItem().toString());
        
        if (mRowId == 0) 
        {
            mCatMgr.createCategory(name, description, color, type, parentId);
        } 
        else 
        {
            mCatMgr.updateCategory(mRowId, name, description, color, type, parentId);
        }
    }
    
    /**
     * Fails only when the name belongs to a different row. For example, if row 5 is being edited,
     * typing row 7's name shows the dialog and returns false, while keeping row 5's own name
     * returns id 5 and passes. The manager is opened first because this runs from a click.
     */
    public boolean checkUniqueField(Context context, EditText field, String msg)
	{
		boolean success = true;
		String inField = field.getText().toString().trim();
		long id;
		mCatMgr.open();
		id = mCatMgr.getCategoryIdByName(inField);
		if (id != 0)
		{
			/*
			 * name already exists with other category id  
			 */
			if (id != mRowId)
			{
				success = false;
				Dialog dialog = DialogMgr.UniqueFieldDialog(context, field, msg); 
				dialog.show();
				field.requestFocus();
			}
		}
		return success;
	}
    
    private boolean isValidName()
    {
		boolean valid = true;
		// The || stops at the first failure, so uniqueness is checked only after the required
		// check passes and at most one dialog appears.
		if (!ValidateMgr.checkRequiredField(this, mNameText, getString(R.string.category_name)) || 
			!checkUniqueField(this, mNameText, getString(R.string.category_name)))
		{
			valid = false;
		}
		return valid;
	}
    
    private boolean isValidForm()
    {
    	return isValidName() ? true : false;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Saving the id lets a recreated screen stay in edit or create mode.
        outState.putLong(Common.getIntentName("CategoryEdit", "_id"), mRowId);
    }
    protected String[] getParentCategorySpinnerList() 
    {
		// The manager already leaves out the edited category itself; this step puts an empty entry
		// in front. For example, ["Food","Others"] becomes ["","Food","Others"].
		String [] catArray = mCatMgr.getParentCategorySpinnerList(mRowId);
		String [] catArray2;
    	/*
    	 * Add an empty entry as the first array item 
    	 */
		catArray2 = new String[catArray.length+1];
		catArray2[0] = "";
		for (int i = 1; i < catArray2.length; i++)
		{
			catArray2[i] = catArray[i-1];	
		}
		return catArray2;
	}

	/**
	 * Callback for UberColorPickerDialog; it paints the field with the chosen color and picks a
	 * readable text color.
	 */
	public void colorChanged(int color) 
	{
		TextView tv = (TextView)findViewById(R.id.color);
		mSelectedColor = color;
		tv.setBackgroundColor(color);
		
		// The HSV value (brightness) decides contrast: dark gray 0xFF404040 has value 64/255 ≈
		// 0.25 and gets white text, while white has value 1 and gets black text.
		float [] hsv = new float[3];
		Color.colorToHSV(mSelectedColor, hsv);
		// if color is dark text will be white else text will be black 
		if (hsv[2] < 0.5)
		{
			((TextView)findViewById(R.id.color)).setTextColor(Color.WHITE);
		}
		else
		{
			((TextView)findViewById(R.id.color)).setTextColor(Color.BLACK);
		}
	}
    
    public void pickColor()
	{
		// This activity is passed as the listener, so the result arrives in colorChanged.
		new UberColorPickerDialog(this, this, mSelectedColor, false).show();
	}
	@Override
    protected void onPause() 
	{
        super.onPause();
        // The manager is closed while the screen is paused; onResume reopens it.
        mCatMgr.close();
    }
	
	@Override
	protected void onResume() 
	{
        super.onResume();
        mCatMgr.open();
    }
}
