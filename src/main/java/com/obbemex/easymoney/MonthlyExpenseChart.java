/*
 * Draws a bar chart of one balance per month: the constructor loads monthly expense, income or
 * cash-flow totals for an account, date range, category and currency, and fixes every size and
 * scale from the screen size and the largest magnitude. onDraw then draws the grid with amount
 * labels, the month names and title, and one bar per month with its amount written vertically
 * above it. The balances array, column width and magnitude scale are set once in the constructor
 * and are read by every drawing helper. drawPoly writes mLastX and mLastY, which onDraw reads
 * right after each call.
 */
package com.obbemex.easymoney;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;

import java.util.Calendar;

public class MonthlyExpenseChart extends View {

  	private float mMedTextSize = 11;
  	private float mLargeTextSize = 13;
  	private float mPaddingSize = 5;
  	private long mStartDate;
  	/**
  	 * Point written by drawPoly and read by onDraw straight after each call; mLastX is advanced by
  	 * one column width per call.
  	 */
  	private float mLastX;
  	private float mLastY;
  	private Context mCtx;
  	private String mReportType;
  	private double[] mBalances;
  	private long mNumCols;
  	private float mColumnWidth;
  	private float mChartHeight;
  	private float mChartWidth;
  	private double mMinBalance;
  	private double mMaxBalance;
  	/**
  	 * Largest magnitude among the balances, positive or negative; bar heights and axis label steps
  	 * are scaled against it.
  	 */
  	private double mAbsMaxBalance;
  	private float mCenterY;
  	private float mMaxBarHeight;
  	private int mBarColor;
  	private int mPositiveBarColor;
  	private int mNegativeBarColor;
  	private CategoryMgr catMgr;
	private Currency mCurrency;
	private String mReportTitle;
    private float mOffsetX;
    private float mOffsetY;
    /**
     * Starts at 288 but the constructor replaces it with the shorter screen side; text sizes,
     * paddings and axis label spacing are all fractions of it.
     */
    private float mRefLength = 288;
    
  	BillReminderMgr billMgr;
  	
  	 	
    public MonthlyExpenseChart(String reportType, Context context, float screenWidth, float screenHeight, long accountId, long startDate, long endDate, long categoryId, String currencyCode) {
        super(context);
        mCtx = context;
		mReportType = reportType;
    	mStartDate =  startDate;
        // The chart takes 60% of the screen height and 90% of its width, e.g. 800 x 480 gives 480
        // high and 432 wide.
        mChartHeight = (float) screenHeight * (float) 0.6;
        mChartWidth = (float) screenWidth * (float) 0.9;
        if (screenHeight < screenWidth) {
            mRefLength = screenHeight;
        } else {
            mRefLength = screenWidth;
        }
        // Sizes scale with the shorter side, e.g. 480 gives medium text about 16.6, large text
        // about 19.5 and padding 7.5.
        mMedTextSize = mRefLength/29;
        mLargeTextSize = (float) (mRefLength/24.6);
        mPaddingSize = mRefLength / 64;
    	catMgr = new CategoryMgr(context);
        catMgr.open();
        mPositiveBarColor =  Color.parseColor("#99cc33");
        mNegativeBarColor =  Color.parseColor("#ff3300");
        // With no category filter, or for cash flow, expenses use the negative color and the
        // others the positive one; a filtered income or expense chart takes the category's stored
        // color, which lacks the leading '#'.
        if (categoryId == 0 || mReportType.equals("Cashflow")) {
        	if (mReportType.equals("Expense")) {
        		mBarColor =  mNegativeBarColor;
        	} else {
        		mBarColor = mPositiveBarColor;
        	}
        } else {
        	mBarColor =  Color.parseColor("#" + catMgr.getCategory(categoryId).getColor());
        }
    	billMgr = new BillReminderMgr(mCtx);
    	billMgr.open();
        mCurrency = billMgr.fetchCurrencyObj(currencyCode);
    	if (mReportType.equals("Expense")) {
        	mReportTitle = mCtx.getString(R.string.monthly_expense_report);
			mBalances = billMgr.getMonthlyExpenses(accountId, startDate, endDate, categoryId, currencyCode);
		} else if (reportType.equals("Income")) {
        	mReportTitle = mCtx.getString(R.string.monthly_income_report);
			mBalances = billMgr.getMonthlyIncome(accountId, startDate, endDate, categoryId, currencyCode);
		} else {
        	mReportTitle = mCtx.getString(R.string.monthly_cash_flow_report);
			mBalances = billMgr.getMonthlyCashflow(accountId, startDate, endDate, categoryId, currencyCode);
		}
		
        // One column per returned balance, e.g. 432 wide over 12 months gives 36 per column.
        mNumCols = mBalances.length;
        mColumnWidth = mChartWidth / mNumCols;
        
        mMinBalance = getMinBalance(mBalances);
        mMaxBalance = getMaxBalance(mBalances);
        
        // The baseline is the bottom of the chart, and a full bar is the whole chart height, so
        // the largest magnitude touches the top.
        mCenterY = mChartHeight;
        
        // Picks the larger magnitude of min and max, e.g. min -50 and max 30 give 50; all
        // negatives take -min, all non-negatives take max.
        if (mMinBalance >= 0) {
        	mAbsMaxBalance = mMaxBalance;
        } else if (mMinBalance < 0) {
        	if (mMaxBalance < 0) {
        		mAbsMaxBalance = -1 * mMinBalance;
        	} else if (mMaxBalance > -1 * mMinBalance) {
	        	mAbsMaxBalance = mMaxBalance;
        	} else {
	        	mAbsMaxBalance = -1 * mMinBalance;
        	}
        }
        
        mMaxBarHeight = mChartHeight;
        
        // Both managers are closed once the data is fetched; drawing only uses the balances array
        // and the currency object.
        billMgr.close();
        catMgr.close();
    }

	@Override
    protected void onDraw(Canvas canvas) {        
        super.onDraw(canvas);  
        
        // one fifth from top is okay
        mOffsetY = mChartHeight / 5;
        // Shifts the drawing right by one eighteenth of the chart width, leaving room for the axis
        // labels.
        mOffsetX = mChartWidth / 18;
        canvas.translate(mOffsetX, mOffsetY);

        // draw all the balance line
        Path mPath = new Path();
        mPath.moveTo(0, mCenterY);
        
        // drawPoly only moves mLastX and mLastY; the path then follows each point, with a first
        // vertical step from the baseline at x = 0.
        for (int i = 0; i < mBalances.length; i++) {
        	drawPoly(canvas, mBalances[i], i);
        	if (i == 0) {
                mPath.lineTo(0, mLastY);
        	}
            mPath.lineTo(mLastX, mLastY);
        }
        mPath.lineTo(mChartWidth, mCenterY);
        mPath.close();
        
        ShapeDrawable mBackground = new ShapeDrawable(new PathShape(mPath, mChartWidth, mChartHeight));
        mBackground.getPaint().setShader(makeLinear());
        mBackground.getPaint().setAlpha(200);
        mBackground.getPaint().setAntiAlias(true);
        mBackground.setBounds(0, 0, (int) mChartWidth, (int) mChartHeight);
        
        // draw chart axis and each bar
        drawAxis(canvas);

        // Bars are drawn after the axis so they cover the grid lines.
        for (int i = 0; i < mBalances.length; i++) {
        	drawExpenseBar(canvas, mBalances[i], i);
        }
    }

    /**
     * Vertical two-color gradient over the first 180 pixels, mirrored beyond that.
     */
    private static Shader makeLinear() {
        return new LinearGradient(0, 0, 0, 180,
                new int[] { Color.parseColor("#996699"), Color.parseColor("#006699") },
                null, Shader.TileMode.MIRROR);
    }
    
    /**
     * Horizontal gradient across the bar's width, from the bar color at the left edge to dark gray
     * at the right, giving a shaded look.
     */
    private static Shader verticalBarGradient(int startColor, float startX, float endX) {
        return new LinearGradient(startX, 0, endX, 0,
                new int[] { startColor, Color.parseColor("#323232") },
                null, Shader.TileMode.MIRROR);
    }
    
    /**
     * Returns the bar's length from its magnitude, e.g. 25 against a largest magnitude of 100 on a
     * 400-high chart gives 100; when every balance is zero the largest magnitude is 0, and this
     * returns 0 instead of dividing by it.
     */
    private float getBarHeight(double balance) {
    	if (mAbsMaxBalance == 0) {
    		return 0;
    	}
    	if (balance >= 0) {
    		return (float) ((balance / mAbsMaxBalance) * mMaxBarHeight);
    	} else {
    		return (float) (((-1 * balance) / mAbsMaxBalance) * mMaxBarHeight);
    	}
    }
    
    /**
     * Positive balances put the point above the baseline and negative ones below it; nothing is
     * drawn on the canvas here.
     */
    private void drawPoly(Canvas canvas, double balance, long index) {
 		if (balance >= 0) {
    		mLastY = mCenterY - getBarHeight(balance);
 		} else {
    		mLastY = mCenterY + getBarHeight(balance);
 		}
        mLastX += mColumnWidth;
    }
    
    private void drawExpenseBar(Canvas canvas, double balance, long index) {
    		String textColor = "#000000";
        	// The bar fills the right half of its column, e.g. width 36 and index 2 give x from 90
        	// to 108.
        	float xLoc = index * this.mColumnWidth + this.mColumnWidth / 2;
          	float xLocEnd = xLoc + this.mColumnWidth / 2;
            float yLocEnd;
            float yLoc;
            
            // Cash flow picks the color by sign for each bar and stores it in mBarColor; negative
            // amounts also get red text.
            if (mReportType.equals("Cashflow")) {
				if (balance >= 0) {
					mBarColor = mPositiveBarColor;
				} else {
					textColor = "#ff0000";
					mBarColor = mNegativeBarColor;
				}
            } 
            int barColor = mBarColor;
            // A negative amount in an expense report is drawn in the positive color.
            if (mReportType.equals("Expense") && balance < 0) {
            	barColor = mPositiveBarColor;
            }
            
 			// Both branches use the magnitude, so every bar rises from the baseline by the size of
 			// its balance.
 			if (balance >= 0) {
 				yLocEnd = mCenterY;
 				yLoc = yLocEnd - getBarHeight(balance);
 	      	} else {
 				yLocEnd = mCenterY;
 	        	yLoc = yLocEnd - getBarHeight(-1 * balance);
 	        }
  		
	      	if (yLocEnd < yLoc) {
	      		float temp = yLoc;
	      		yLoc = yLocEnd;
	      		yLocEnd = temp;
	      	}
	      	
	      	if (xLocEnd < xLoc) {
	      		xLoc = xLocEnd;
	      		xLocEnd = xLoc;
	      	}
	      	
	      	
		  	Paint bar = new Paint();
	        bar.setStyle(Paint.Style.FILL);
	        bar.setAntiAlias(true);
	      	bar.setTextAlign(Paint.Align.LEFT);
	      	bar.setColor(Color.parseColor(textColor));
	        bar.setFakeBoldText(true);
	        bar.setTextSize(mMedTextSize);
	  	  	// The label starts 3 pixels above the bar top and 3 pixels right of the bar's center.
	  	  	float vertPadding = -1 * 3;
	  	  	float horizPadding = 3;
           	String balStr = null;
          	// Cash flow labels drop the currency symbol and mark positive amounts with '+'; zero
          	// gets no sign.
          	if (mReportType.equals("Cashflow")) {
          		balStr = mCurrency.formatAmountShortWithoutSymbol(balance);
          		if (balance > 0) {
               		balStr = "+" + balStr;
          		}
           	} else {
          		balStr = mCurrency.formatAmountShort(balance);
           	}
          	drawRotatedText(canvas, bar , (float) (0.5*(xLoc + xLocEnd)) + horizPadding, yLoc + vertPadding, balStr);
           	bar.setColor(barColor);
           	bar.setShader(verticalBarGradient(barColor, xLoc, xLocEnd));
            canvas.drawRect(xLoc , yLoc, xLocEnd, yLocEnd, bar);
     }
    
    /**
     * The first element seeds the minimum; an empty array returns 0.
     */
    private double getMinBalance(double[] balances) {
		double min = 0;
		for (int i = 0; i < balances.length; i++) {
			if (i == 0) {
				min = balances[i];
			} else if (balances[i] < min) {
				min = balances[i];
			}
		}
		return min;
	} 
    
    /**
     * The first element seeds the maximum; an empty array returns 0.
     */
    private double getMaxBalance(double[] balances) {
		double max = 0;
		for (int i = 0; i < balances.length; i++) {
			if (i == 0) {
				max = balances[i];
			} else if (balances[i] > max){
				max = balances[i];
			}
		}
		return max;
	}  
 
    /**
     * Draws horizontal grid lines every fifth of the chart height from the baseline upward, each
     * labelled with its amount, then end ticks, month names and the title.
     */
    private void drawAxis(Canvas canvas) {
		Paint textPaint = new Paint();
		textPaint.setColor(0xff000000);
		textPaint.setAntiAlias(true);

		float height = mCenterY;
		float sectionHeight = mChartHeight / 5;
		double amt = 0;
		// Each grid step adds a fifth of the largest magnitude, e.g. 500 gives labels 0, 100, 200
		// and so on.
		double sectionAmt = mAbsMaxBalance / 5;
		float vertPadding = mRefLength/106;

		// draw the positive section
       	textPaint.setTextSize(mMedTextSize);
      	textPaint.setColor(Color.GRAY);
        textPaint.setFakeBoldText(true);
		canvas.drawText(mCurrency.formatAmountShort(amt), 0, height - vertPadding, textPaint);
		textPaint.setColor(Color.GRAY);
		canvas.drawLine(0, height, mChartWidth, height, textPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		while (height > 0) {
			height -= sectionHeight;
			amt += sectionAmt;
	      	textPaint.setColor(Color.GRAY);
			canvas.drawText(mCurrency.formatAmountShort(amt), 0, height - vertPadding, textPaint);
			textPaint.setColor(Color.GRAY);
			canvas.drawLine(0, height, mChartWidth, height, textPaint);
		}

		// draw the negative section
        height = mCenterY;
		amt = 0;
		// This section only draws when the baseline sits above the chart bottom; with the baseline
		// at mChartHeight the loop body does not run.
		while (height < mChartHeight) {
			height += sectionHeight;
			amt -= sectionAmt;
	      	textPaint.setColor(Color.RED);
	      	canvas.drawText(mCurrency.formatAmountShort(amt), 0, height - vertPadding, textPaint);
			textPaint.setColor(Color.GRAY);
			canvas.drawLine(0, height, mChartWidth, height, textPaint);
		}
		
		// draw the two end points
		canvas.drawLine(1, height, 1, height + mPaddingSize, textPaint);
		canvas.drawLine(mChartWidth - 1, height, mChartWidth - 1, height + mPaddingSize, textPaint);
		
		// draw the month labels
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(mMedTextSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartDate);
		// Labels start at the start date's month and wrap after December, e.g. November gives Nov,
		// Dec, Jan.
		int monthIndex = cal.get(Calendar.MONTH);
		
		for (int i = 0; i < mNumCols; i++) {
			// Each month name is centered at three quarters of its column, the middle of its bar,
			// 15 pixels below the last grid line.
			canvas.drawText(Common.strMonths[monthIndex], (float) (i * mColumnWidth + 0.75*mColumnWidth), 15 + height, textPaint);
			monthIndex = (monthIndex + 1) % 12;
		}

		// draw the title
        textPaint.setTextSize(mLargeTextSize);
        // The title is centered horizontally, one eighth of the chart height below the baseline.
        canvas.drawText(mReportTitle, mChartWidth / 2, mCenterY + mChartHeight / 8, textPaint);	
	}

	/**
	 * Rotating by -90 writes the text bottom to top; the rotation and translation are undone in
	 * reverse order, so later drawing is not affected.
	 */
	protected void drawRotatedText(Canvas canvas, Paint paint, float x, float y, String text) {
	    canvas.translate(x, y);
	    canvas.rotate(-90);
	    canvas.drawText(text, 0, 0, paint);
	    canvas.rotate(90);
	    canvas.translate(-x, -y);
	}
 
}
