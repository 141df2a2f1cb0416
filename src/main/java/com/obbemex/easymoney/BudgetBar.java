/*
 * Draws a small horizontal bar showing how much of a monthly budget has been spent. The
 * constructor does all the work: it computes the month's bounds, asks BillReminderMgr for that
 * month's expense total, and picks a color and a length fraction. onDraw only paints a filled
 * rectangle from those two fields.
 */
package com.obbemex.easymoney;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.widget.ImageView;

import java.util.Calendar;

public class BudgetBar extends ImageView {
	private int mBarColor = Color.GREEN;
    private float mBarLength = 1f;
    private long mStartDate;
    private long mEndDate;
    private double mTotalExpense;

    BillReminderMgr billMgr;

    public BudgetBar(Context context, double budget, int year, int month, long accountId, String currency) {
        super(context);

        setMinimumWidth(100);
        setMinimumHeight(15);

        billMgr = new BillReminderMgr(context);
        billMgr.open();
        
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        // DATE is first set to 1 for the start of the month, then to the month's actual last day
        // (28 to 31) for the end. month goes straight into Calendar.MONTH, so it uses Calendar's
        // zero-based numbering.
        c.set(Calendar.DATE, 1);
        mStartDate = Common.getStartOfDay(c);
        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
        mEndDate = Common.getEndOfDay(c);
        
        // The sign of the returned total is flipped, and the comparisons below treat the result as
        // an amount spent against budget.
        mTotalExpense = billMgr.getTotalExpense(accountId, 0, mStartDate, mEndDate, currency)*-1; 
        
        // Fraction of the month already elapsed; a finished month counts as whole
        float currentPercentage = 1;
        if (mEndDate > System.currentTimeMillis() ) {
        	currentPercentage = (System.currentTimeMillis() - mStartDate)/(float)(mEndDate - mStartDate); 
        } 
        
        // Example: with a budget of 500 halfway through the month, spending 300 gives 0.6 > 0.5,
        // so the bar is yellow at 60% length. Spending 200 gives a green bar at 40%. Spending 600
        // gives a red bar at full length.
        if (mTotalExpense > budget) {
        	mBarColor = Color.RED;
        	mBarLength = 1;
        } else {
	        if (mTotalExpense/budget > currentPercentage) {
	        	mBarColor = Color.YELLOW;
	        } else {
	        	mBarColor = Color.GREEN;
	        }
	        mBarLength = (float) (mTotalExpense/budget);
        }
    }

    @Override  
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Style.FILL);
        p.setStrokeWidth(2.0f);

        p.setColor(mBarColor);
        // Full length is 100 px, the minimum width set in the constructor, so an mBarLength of 0.4
        // paints 40 px by 15 px.
        canvas.drawRect(0, 0, (float)(100*mBarLength), 15, p);
    }

}
