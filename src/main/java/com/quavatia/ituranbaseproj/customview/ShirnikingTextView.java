/*
 * Draws a single text label, centred horizontally, and shrinks its font until the wrapped text
 * fits in a quarter of the view height. The label comes from the Gaudge styleable or from
 * setLabel, and a null label is replaced by the loading-data string resource. The StaticLayout is
 * cached in mTextLayout; setLabel and onSizeChanged clear it, so the next onDraw rebuilds it.
 */
package com.quavatia.ituranbaseproj.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.quavatia.ituranbaseproj.R;

public class ShirnikingTextView extends View {
    Paint paint;
    String label;
    TextPaint txtPaint;
    Rect drawArea;
    StaticLayout mTextLayout;
    public ShirnikingTextView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        txtPaint = new TextPaint(paint);
        drawArea = new Rect();
    }

    public ShirnikingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        txtPaint = new TextPaint(paint);
        drawArea = new Rect();

        // Only index 0 of the styleable, the label, is read here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gaudge);
        label = a.getString(0);
        a.recycle();

    }

    public ShirnikingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        txtPaint = new TextPaint(paint);
        drawArea = new Rect();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gaudge);
        label = a.getString(0);
        a.recycle();

    }


    public void setLabel(String label) {
        this.label = label;
        mTextLayout = null;
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size needs a new layout width and font size.
        mTextLayout = null;
    }

    /**
     * Turns sp into pixels with the display metrics' scaling, so font sizes follow the user's
     * text-size setting.
     */
    private float RealSize(int sp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        getDrawingRect(drawArea);
        int height = drawArea.height();

        if (mTextLayout == null) {
            txtPaint.setColor(Color.WHITE);
            // The first layout uses 13 sp. fontSize starts at 12 but is decremented before use, so
            // the sizes tried after that are 11, then 10, and so on down to 1 sp.
            txtPaint.setTextSize(RealSize(13));
            int fontSize = 12;
            if (label == null)
                label = getContext().getString(R.string.loadingData);
            mTextLayout = new StaticLayout(label, txtPaint, drawArea.width(), Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, false);
            // The loop stops once the layout height is at most a quarter of the view height; for
            // example, a 200 px tall view allows 50 px of text.
            while (mTextLayout.getHeight() > height /4 && fontSize > 1) {
                fontSize--;
                txtPaint.setTextSize(RealSize(fontSize));
                mTextLayout = new StaticLayout(label, txtPaint, drawArea.width(), Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, false);
            }
        }

        try {
            canvas.save();
            // The vertical offset is derived from centerY, so the text sits near the middle of the
            // view's height.
            canvas.translate(0, drawArea.centerY() - mTextLayout.getHeight() / 3);
            // Example: for a view spanning 0 to 200 px with a 30 px layout, the offset is 100 - 10
            // = 90, so the text spans 90 to 120.
            mTextLayout.draw(canvas);
            canvas.restore();
        }catch (IllegalStateException e){

        }
    }
}
