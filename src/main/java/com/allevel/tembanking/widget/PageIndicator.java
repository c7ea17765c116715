/*
 * Draws one dot per page of an attached ViewPager, filling the dot at currentPage with the primary
 * color and the rest with a grey. The view registers itself as the pager's page-change listener,
 * so selecting a page updates currentPage and redraws. Until setViewPager is called, nothing is
 * drawn.
 */
package com.allevel.tembanking.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.allevel.sbusiness.R;

public class PageIndicator extends View implements ViewPager.OnPageChangeListener{

    public ViewPager viewPager;
    public int currentPage;

    public final Paint selectedPaint = new Paint();
    public final Paint idlePaint = new Paint();


    /**
     * Returning early for the same pager keeps this view from being added to its listeners twice.
     */
    public void setViewPager(ViewPager vp){
        if(viewPager == vp)
            return;

        if(viewPager != null)
            viewPager.removeOnPageChangeListener(this);

        viewPager = vp;

        vp.addOnPageChangeListener(this);
        invalidate();
    }

    public PageIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        selectedPaint.setColor(getResources().getColor(R.color.colorPrimary));
        idlePaint.setColor(0xFFAFA496);

        selectedPaint.setAntiAlias(true);
        idlePaint.setAntiAlias(true);
	}

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {
        // Only selection moves the highlight, because the scroll callbacks are empty, so the dot
        // jumps rather than slides.
        currentPage = i;
        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(viewPager == null)
            return;

        int pages = viewPager.getAdapter().getCount();

        // The width is split into units d, and dot i is centred at (4i+1)d with radius d, so each
        // dot spans 2d with 2d gaps between dots. For example, 3 pages at width 200 give d=20 and
        // centres 20, 100 and 180, and the last dot ends exactly at 200.
        float d = ((float)canvas.getWidth()) / ((pages * 4) - 2);
        float y = ((float)canvas.getHeight()) / 2;


        // With zero pages the loop draws nothing.
        for (int i = 0; i < pages; i++) {
            Paint p = i == currentPage ? selectedPaint : idlePaint;
            canvas.drawCircle((i * 4 + 1) * d, y,  d, p);

        }
    }

}
