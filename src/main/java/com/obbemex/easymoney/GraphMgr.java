/*
 * Builds GradientDrawable bars for charts. Both getHorizontalBar overloads fade from the first
 * color at the top to the second at the bottom. The budget bars add a one pixel dark gray stroke,
 * getExpenseBar derives a lighter and a darker shade from one color, and getCategoryStrip restyles
 * an expense bar with a rounded corner.
 */
package com.obbemex.easymoney;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public final class GraphMgr
{
	public static GradientDrawable getHorizontalBar(String beginColor, String endColor)
	{	
		// Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException for
		// anything else.
		int[] colors = new int[]{Color.parseColor(beginColor), Color.parseColor(endColor)};
		GradientDrawable d  = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		
		return d;    
	}
	
	public static GradientDrawable getHorizontalBar(int beginColor, int endColor)
	{	
		int[] colors = new int[]{beginColor, endColor};
		GradientDrawable d  = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		
		return d;    
	}
	
	public static GradientDrawable getOverBudgetBar()
	{
		GradientDrawable d = GraphMgr.getHorizontalBar("#fe8625", "#d51414");
		d.setStroke(1, Color.DKGRAY);
		return d;
	}
	
	public static GradientDrawable getWarningBudgetBar()
	{
		GradientDrawable d = GraphMgr.getHorizontalBar("#fde979", "#fda304");
		d.setStroke(1, Color.DKGRAY);
		return d;
	}
	
	public static GradientDrawable getHealthyBudgetBar()
	{
		GradientDrawable d = GraphMgr.getHorizontalBar("#dbe101", "#a3c430");
		d.setStroke(1, Color.DKGRAY);
		return d;
	}
	
	public static GradientDrawable getSurplusBudgetBar()
	{
		GradientDrawable d = GraphMgr.getHorizontalBar("#dbe101", "#a3c430");
		d.setStroke(1, Color.DKGRAY);
		return d;
	}
	
	public static GradientDrawable getExpenseBar(String color)
	{
		int intColor = Color.parseColor(color);
		// The start shade scales each channel by 1.25, clamped to 255, and the end shade by 0.65;
		// for example, red 220 gives a start of 255 and an end of 143. Color.rgb makes both
		// opaque, dropping any alpha in the input.
		int startR = (int)(Color.red(intColor)*1.25);
		int startG = (int)(Color.green(intColor) * 1.25);
		int startB = (int)(Color.blue(intColor) * 1.25);
		
		if(startR > 255)
			startR = 255;
		
		if(startG > 255)
			startG = 255;
		
		if(startB > 255)
			startB = 255;
		
		int endR = (int)(Color.red(intColor) * 0.65);
		int endG = (int)(Color.green(intColor) * 0.65);
		int endB = (int)(Color.blue(intColor) * 0.65);
		
		int startColor = Color.rgb(startR, startG, startB); 
		int endColor = Color.rgb(endR, endG, endB);
		
		GradientDrawable d = GraphMgr.getHorizontalBar(startColor, endColor);
		// The outline reuses the darker end shade.
		d.setStroke(1, Color.rgb(endR, endG, endB));
		
		return d;
	}

	public static GradientDrawable getCategoryStrip(String color)
	{
		int r = (int)(Color.red(Color.parseColor(color)) * 0.5);
		int g = (int)(Color.green(Color.parseColor(color)) * 0.5);
		int b = (int)(Color.blue(Color.parseColor(color)) * 0.5);
		
		//rounded corner edge
		GradientDrawable d = GraphMgr.getExpenseBar(color);
		// Replaces the stroke set by getExpenseBar with a half-intensity outline.
		d.setStroke(1, Color.rgb(r,g,b));
		// Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the top-left corner is rounded, 3 px across and 6 px down.
		d.setCornerRadii(new float[]{3,6,0, 0, 0, 0, 0, 0});
		return d;
	}
	  
}
