/*
 * Draws a daily balance chart for one account and date range as an Android View. The constructor
 * loads the balances once through BillReminderMgr, finds their minimum and maximum, and from these
 * sets the column width and the y position of the zero line. It also sizes text and padding from
 * the shorter screen side. onDraw traces the balances into a filled path and an outline path,
 * fills the part above the zero line with one shader and the part below with another by clipping
 * the same path twice, and then draws the outline and, through drawAxis, the grid, labels and
 * title. drawPoly hands each point's coordinates back to onDraw through mLastX and mLastY.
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

public class BalanceChart extends View {
    
    /**
     * Used only inside the constructor, which opens it before the two fetches and closes it after.
     */
    BillReminderMgr billMgr;
    private Currency mCurrency;
    private long mNumDays;
    private float mColumnWidth;
    private float mChartHeight;
    private float mChartWidth;
    private float mCenterY;
    private float mMaxPositiveHeight;
    private float mMaxNegativeHeight;
    /**
     * These defaults are always replaced in the constructor by values scaled from mRefLength.
     */
    private float mMedTextSize = 11;
    private float mLargeTextSize = 13;
    private float mPaddingSize = 5;
    private float mRefLength = 288;
    private String startDateText;
    private String endDateText;
    private double mMaxBalance;
    private double mMinBalance;
    /**
     * Scratch coordinates written by drawPoly and read by onDraw right after each call.
     */
    private float mLastX;
    private float mLastY;
    /**
     * One balance per day in the range; its length sets mNumDays.
     */
    private double[] mBalances;
    private Context mCtx;

    public BalanceChart(Context context, float screenWidth, float screenHeight, long accountId, long start, long end, String currency) {
        super(context);
        
        mCtx = context;
        startDateText = Local.getDateString(start);
        endDateText = Local.getDateString(end);
        
        // The chart takes 60% of the screen height and 90% of its width.
        mChartHeight = screenHeight*0.60f;
        mChartWidth = screenWidth*0.90f;
        
        // Uses the shorter side so text keeps the same proportions in portrait and landscape.
        if (screenHeight < screenWidth)
            mRefLength = screenHeight;
        else
            mRefLength = screenWidth;
        
        // For a shorter side of 480 px: medium text 480/29 ≈ 16.6, large text 480/24.6 ≈ 19.5,
        // padding 7.5.
        mMedTextSize = mRefLength/29;
        mLargeTextSize = (float) (mRefLength/(24.6));
        mPaddingSize = mRefLength/64;
        
        billMgr = new BillReminderMgr(context);
        billMgr.open();
        
        mCurrency = billMgr.fetchCurrencyObj(currency);
        mBalances = billMgr.fetchBalance(accountId, start, end, "", currency);
        mNumDays = mBalances.length;
        
        // One column between consecutive days. With n days, the last point lands on
        // (n-1)*mColumnWidth, which is the right edge.
        mColumnWidth = mChartWidth/(mNumDays-1);
        
        mMinBalance = getMinBalance(mBalances);
        mMaxBalance = getMaxBalance(mBalances);
        
        // Y position of the zero line, splitting the chart into positive and negative areas
        if (mMinBalance >= 0) {
            // With no negative balance, the zero line sits at the bottom and the whole height is
            // for positive values.
            mCenterY = mChartHeight;
        } else if (mMinBalance < 0) { 
            if (mMaxBalance <= 0) {
                // With no positive balance, the zero line sits at the top and the whole height is
                // for negative values.
                mCenterY = 0;
            } else {
                // Splits the height by the share of the positive range: max 300 and min -100 give
                // 300/400 = 0.75, so a 600 px chart puts the zero line at y=450, with 450 px above
                // and 150 px below.
                mCenterY = (float) mMaxBalance/((float) mMaxBalance + ( -1 * (float) mMinBalance))*mChartHeight;
            }
        }
        
        // getBarHeight scales each balance against these two spans.
        mMaxPositiveHeight = mCenterY;
        mMaxNegativeHeight = mChartHeight-mCenterY;
        
        billMgr.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Shifts the origin to leave a left margin of 1/18 of the chart width and a top margin of
        // 1/6 of its height.
        canvas.translate(mChartWidth/18, mChartHeight/6);
        
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        p.setColor(Color.parseColor("#003333"));

        // path is the area closed back to the zero line for filling, while linePath is only the
        // balance curve for the outline.
        Path path = new Path();
        Path linePath = new Path();

        // Starting the fill on the zero line lets the polygon close along the baseline.
        path.moveTo(0,mCenterY);
        // Reset on every draw because drawPoly adds to mLastX.
        mLastX = 0;
        mLastY = mCenterY;

        for (int i=0; i<mBalances.length; i++) {
            // drawPoly advances mLastX and sets mLastY, which are read right after. The first
            // point is pinned to x=0, and later points fall at i*mColumnWidth.
            drawPoly(canvas, mBalances[i],i);
            if (i==0)  { 
                mLastX = 0;
                linePath.moveTo(0, mLastY);
                // Draws a vertical edge from the zero line up or down to the first balance.
                path.lineTo(0,mLastY);
            } else {
                linePath.lineTo(mLastX, mLastY);
                path.lineTo(mLastX,mLastY);
            }
        }
        
        // Drops back to the zero line at the right edge so close() completes the area.
        path.lineTo(mChartWidth,mCenterY);
        path.close();

        // The PathShape's standard size equals the bounds set below, so the path is drawn without
        // scaling.
        ShapeDrawable graph = new ShapeDrawable(
                new PathShape(path, mChartWidth, mChartHeight));

        graph.getPaint().setShader(getPlusShader());
        graph.getPaint().setAntiAlias(true);
        graph.setBounds(0, 0, (int)mChartWidth, (int)mChartHeight);

        canvas.save();
        // Only the area above the zero line gets the positive fill.
        canvas.clipRect(0, 0, (int)mChartWidth, (int)mCenterY);
        graph.draw(canvas);
        canvas.restore();

        ShapeDrawable graph1 = new ShapeDrawable(
                new PathShape(path, mChartWidth, mChartHeight));

        graph1.getPaint().setShader(getMinusShader());
        graph1.getPaint().setAntiAlias(true);
        graph1.setBounds(0, 0, (int)mChartWidth, (int)mChartHeight);

        canvas.save();
        // Only the area below the zero line gets the negative fill.
        canvas.clipRect(0, (int)mCenterY, (int)mChartWidth, (int)mChartHeight);
        graph1.draw(canvas);
        canvas.restore();

        // The outline is drawn after both fills so it sits on top of them.
        canvas.drawPath(linePath, p);
        
        drawAxis(canvas);

    }

    /**
     * Both gradient stops share one color, so the fill is uniform.
     */
    private Shader getPlusShader() {

        int f = Color.parseColor("#ccff99");
        int t = Color.parseColor("#ccff99");

        return new LinearGradient(0, mCenterY, 0, -1,
                new int[] {f, t},
                null,
                Shader.TileMode.MIRROR);
    }

    private Shader getMinusShader() {

        int f = Color.parseColor("#ff9999");
        int t = Color.parseColor("#ff9999");

        return new LinearGradient(0, mCenterY, 0, 1,
                new int[] {f, t},
                null,
                Shader.TileMode.MIRROR); 
    }

    /**
     * Returns the distance from the zero line as a positive number, scaled against the extreme of
     * the same sign. Balance 150 with max 300 and 450 px above gives 225; balance -50 with min
     * -100 and 150 px below gives 75, since the two negatives cancel. A zero balance returns 0.
     */
    private double getBarHeight(double balance) {
        double ratio=0;

        if (balance>0) 
            ratio = (balance/mMaxBalance) * mMaxPositiveHeight;
        else if (balance <0)
            ratio = (balance/mMinBalance) * mMaxNegativeHeight;

        return ratio;
    }

    /**
     * Draws nothing itself: it sets mLastY to the point's y and moves mLastX one column right.
     */
    private void drawPoly(Canvas canvas, double balance, long index) {
        
        if (balance >= 0) {
            mLastY = (float) (mCenterY - getBarHeight(balance));
        } else {
            // getBarHeight is positive here as well, so adding it moves the point below the zero
            // line.
            mLastY = (float) (mCenterY + getBarHeight(balance));
        }
        
        mLastX = mLastX + mColumnWidth;
    }
    
    private double getMinBalance(double[] balances) {
        // An empty array returns 0; otherwise the first element seeds the search.
        double minBalance = 0;
        
        for (int i=0; i<balances.length; i++) {
            if (i==0) {
                minBalance = balances[i];
            } else if (balances[i] < minBalance) {
                minBalance = balances[i];
            }
        }
        
        return minBalance;
    }

    private double getMaxBalance(double[] balances) {
        // An empty array returns 0; otherwise the first element seeds the search.
        double maxBalance = 0;
        
        for (int i=0; i<balances.length; i++) {
            if (i==0) {
                maxBalance = balances[i];
            } else if (balances[i] > maxBalance) {
                maxBalance = balances[i];
            }
        }
        
        return maxBalance;
    }
    
    private void drawAxis(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setAntiAlias(true);
        p.setTextSize(mMedTextSize);
        
        // Grid lines are one fifth of the chart height apart.
        float sectionHeight = mChartHeight/5;
        double sectionAmount;
        
        // Amount per grid step: a fifth of |min| when all balances are negative, a fifth of max
        // when all are positive, otherwise a fifth of the whole range. Max 300 and min -100 give
        // 80.
        if (mMaxBalance < 0)
            sectionAmount = -1 * mMinBalance/5;
        else if (mMinBalance > 0)
            sectionAmount = mMaxBalance/5;
        else
            sectionAmount = (mMaxBalance-mMinBalance)/5;
        
        float height = mCenterY;
        
        double amount = 0;
        
        float textPadding = mChartHeight/106;
        
        p.setColor(Color.BLACK);
        p.setFakeBoldText(true);
        canvas.drawText(mCurrency.formatAmountShort(amount), 0, height - textPadding, p);
        p.setColor(Color.DKGRAY);
        canvas.drawLine(0, height, mChartWidth, height, p);
        
        p.setTextAlign(Paint.Align.LEFT);
        
        // Steps up from the zero line until height reaches 0 or less, so the last line can fall at
        // or above the top edge. With the zero line at 450 and steps of 120, lines go at 330, 210,
        // 90 and -30.
        while (height > 0) {
            height -= sectionHeight;
            amount += sectionAmount;
            
            p.setColor(Color.BLACK);
            
            canvas.drawText(mCurrency.formatAmountShort(amount), 0, height - textPadding, p);
            p.setColor(Color.DKGRAY);
            canvas.drawLine(0, height, mChartWidth, height, p);
        }
        
        height = mCenterY;
        amount = 0;
        
        // Negative labels are red. When the zero line is at the bottom this loop never runs and
        // height stays at the chart height.
        while (height < mChartHeight){
            height += sectionHeight;
            amount -= sectionAmount;
            
            p.setColor(Color.RED);

            canvas.drawText(mCurrency.formatAmountShort(amount), 0, height - textPadding, p);
            p.setColor(Color.DKGRAY);
            canvas.drawLine(0, height, mChartWidth, height, p);
        }
        
        // height now holds the lowest grid line, so the date ticks and labels sit just below it.
        canvas.drawLine(1,height,1, height+mPaddingSize, p);
        canvas.drawLine(mChartWidth-1,height,mChartWidth-1, height+mPaddingSize, p);
        
        p.setColor(Color.BLACK);
        canvas.drawText(startDateText, 2, height+ (mPaddingSize*3), p);
        
        p.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(endDateText, mChartWidth-2, height + (mPaddingSize*3), p);
        
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(mLargeTextSize);
        // The title is centered below the date labels in the larger text size.
        canvas.drawText(mCtx.getString(R.string.daily_balance_chart),mChartWidth/2, height + (mPaddingSize*5), p);
    }
}
