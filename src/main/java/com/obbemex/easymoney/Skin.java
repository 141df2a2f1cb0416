/*
 * Holds one row of the skin table as text fields and fills itself from the database by skin name.
 * load(DbAdapter, String) runs a parameterized SELECT on the helper's mDb handle and passes the
 * cursor to load(Cursor). It closes the cursor afterwards, even if reading fails. load(Cursor)
 * copies only the first row and only the columns that exist, so a field without a column keeps its
 * previous value.
 */
package com.obbemex.easymoney;

import android.database.Cursor;

public class Skin {
	/**
	 * Column names of the skin table; load(Cursor) finds each field's column by these exact
	 * strings.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_HEADER_BG_START = "header_bg_start";
	public static final String KEY_HEADER_BG_END = "header_bg_end";
	public static final String KEY_H1_LEFT = "h1_left";
	public static final String KEY_H1_RIGHT = "h1_right";
	public static final String KEY_H2_LEFT = "h2_left";
	public static final String KEY_H2_RIGHT = "h2_right";

	public static final String KEY_DIVIDER_BACKGROUND = "divider_background";
	public static final String KEY_DIVIDER_TEXT = "divider_text";
	public static final String KEY_SUMMARY_BACKGROUND = "summary_background";
	public static final String KEY_SUMMARY_TEXT = "summary_text";
		
	public static final String KEY_BUTTON_BACKGROUND = "button_background";
	
	public static final String TABLE_NAME = "skin";
	
	/**
	 * Each value is stored as the text or number read from its column, with no parsing or
	 * checking.
	 */
	protected long id;
	protected String name;

	protected String h1Left;
	protected String h1Right;
	protected String h2Left;	
	protected String h2Right;
	
	protected String summaryBackground; 
	protected String summaryText; 
	
	protected String headerBgStart;
	protected String headerBgEnd;
	protected String dividerBackground;
	protected String dividerText;
	protected String buttonBackground;
	
	/**
	 * Plain accessors with no checks; load(Cursor) writes every field through these setters.
	 */
	public String getH1Left() {
		return h1Left;
	}
	public void setH1Left(String h1Left) {
		this.h1Left = h1Left;
	}
	public String getH1Right() {
		return h1Right;
	}
	public void setH1Right(String h1Right) {
		this.h1Right = h1Right;
	}
	public String getH2Left() {
		return h2Left;
	}
	public void setH2Left(String h2Left) {
		this.h2Left = h2Left;
	}
	public String getH2Right() {
		return h2Right;
	}
	public void setH2Right(String h2Right) {
		this.h2Right = h2Right;
	}
	public String getSummaryBackground() {
		return summaryBackground;
	}
	public void setSummaryBackground(String summaryBackground) {
		this.summaryBackground = summaryBackground;
	}
	public String getSummaryText() {
		return summaryText;
	}
	public void setSummaryText(String summaryText) {
		this.summaryText = summaryText;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHeaderBgStart() {
		return headerBgStart;
	}
	public void setHeaderBgStart(String headerBgStart) {
		this.headerBgStart = headerBgStart;
	}
	public String getHeaderBgEnd() {
		return headerBgEnd;
	}
	public void setHeaderBgEnd(String headerBgEnd) {
		this.headerBgEnd = headerBgEnd;
	}
	public String getDividerBackground() {
		return dividerBackground;
	}
	public void setDividerBackground(String dividerBackground) {
		this.dividerBackground = dividerBackground;
	}
	public String getDividerText() {
		return dividerText;
	}
	public void setDividerText(String dividerText) {
		this.dividerText = dividerText;
	}
	public String getButtonBackground() {
		return buttonBackground;
	}
	public void setButtonBackground(String buttonBackground) {
		this.buttonBackground = buttonBackground;
	}
	
	public void load(DbAdapter mDbHelper, String name){		
		String sql = "SELECT * FROM "+TABLE_NAME+" WHERE name = ?";
		// The name is passed as a bound argument, and String.valueOf turns a null name into the
		// text null.
		Cursor cursor = mDbHelper.mDb.rawQuery(sql, new String[]{String.valueOf(name)});
		// A null cursor skips loading, and the finally block closes the cursor whether or not
		// load(Cursor) throws.
		if(cursor != null){
			try{
				load(cursor);
			}finally{
				cursor.close();
			}
		}
	}
	
	public void load(Cursor cursor){
		if(cursor == null){return;}
		
		int index;	
		// An empty result leaves every field unchanged, so an unknown skin name raises no error.
		// When several rows share the name, only the first is used.
		if(!cursor.moveToFirst()){return;}
		index = cursor.getColumnIndex(KEY_ID);
    	// getColumnIndex returns -1 for a column the cursor lacks, and such fields are skipped
    	// rather than cleared. The same check guards every column below.
    	if(index != -1){
    		setId(cursor.getLong(index));  
    	}
    	
    	index = cursor.getColumnIndex(KEY_NAME);
    	if(index != -1){
    		setName(cursor.getString(index));  
    	}
    	
    	index = cursor.getColumnIndex(KEY_HEADER_BG_START);
    	if(index != -1){
    		setHeaderBgStart(cursor.getString(index));  
    	}	
    	
    	index = cursor.getColumnIndex(KEY_HEADER_BG_END);
    	if(index != -1){
    		setHeaderBgEnd(cursor.getString(index));  
    	}
        	
        index = cursor.getColumnIndex(KEY_H1_LEFT);
    	if(index != -1){			    		
    		setH1Left(cursor.getString(index));  
    	}
    	
    	index = cursor.getColumnIndex(KEY_H1_RIGHT);
    	if(index != -1){
    		setH1Right(cursor.getString(index)); 
    	}
    	
        index = cursor.getColumnIndex(KEY_H2_LEFT);
    	if(index != -1){			    		
    		setH2Left(cursor.getString(index));  
    	}
    	
    	index = cursor.getColumnIndex(KEY_H2_RIGHT);
    	if(index != -1){			    		
    		setH2Right(cursor.getString(index));  
    	}
        	
        index = cursor.getColumnIndex(KEY_DIVIDER_BACKGROUND);
    	if(index != -1){
    		setDividerBackground(cursor.getString(index)); 
    	}
    	
        index = cursor.getColumnIndex(KEY_DIVIDER_TEXT);
    	if(index != -1){			    		
    		setDividerText(cursor.getString(index));  
    	}
        
        index = cursor.getColumnIndex(KEY_SUMMARY_TEXT);
    	if(index != -1){
    		setSummaryText(cursor.getString(index));  
    	}
    	
        index = cursor.getColumnIndex(KEY_SUMMARY_BACKGROUND);
    	if(index != -1){			    		
    		setSummaryBackground(cursor.getString(index));
    	}
    	
        index = cursor.getColumnIndex(KEY_BUTTON_BACKGROUND);
    	if(index != -1){
    		setButtonBackground(cursor.getString(index));
    	}
        
        
	}
}
