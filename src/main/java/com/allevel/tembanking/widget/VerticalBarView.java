/*
 * Fills a vertical capsule, a bar with semicircular ends as wide as the view, in one solid color.
 * The outline is rebuilt in onSizeChanged and only drawn in onDraw, so the shape follows each
 * resize. setColorFromPaymentState maps a payment state to a color and repaints through setColor.
 */
package com.allevel.tembanking.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.allevel.tembanking.tlib.TbPayment;

public class VerticalBarView extends View{

    public Paint fillPaint = new Paint();
    public Path path = new Path();



    public VerticalBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        fillPaint.setColor(0xFF808080);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }


    @Override
    public void onDraw(Canvas canvas) {

        canvas.drawPath(path, fillPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float width = w;

        RectF top =  new RectF(0, 0, width, width);
        RectF bottom = new RectF(0, h -width, width, h);

        float r = width/2;

        // Reset first so that repeated size changes do not append to the old outline.
        path.reset();

        // Traced for w=20 and h=100, giving r=10: the path starts at (0,90) and goes up the left
        // side to (0,10). It arcs over the top square to (20,10), runs down to (20,90), and arcs
        // through the bottom square back to (0,90).
        path.moveTo(0, h-r);
        path.lineTo(0, r);
        path.arcTo(top, -180, 180);
        path.lineTo(w, h-r);
        path.arcTo(bottom, 0, 180);
    }


    public void setColor(int color){
        fillPaint.setColor(color);
        invalidate();
    }

    public void setColorFromPaymentState(TbPayment.PaymentsState state){
        int color;

        switch(state){
            case SEND_FAILED:
                color = 0xFFFF3B30;
                break;
            case SEND_SUCCESS:
                color = 0xFF5BDC71;
                break;
            case SEND_UNCONFIRMED:
                color = 0xFFFFCC00;
                break;
            case CANCEL:
                color = 0xFF808080;
                break;
            // Any other state leaves the current color and skips the redraw.
            default:
                return;
        }

        setColor(color);
    }


}
