/*
 * Draws a gauge in three stacked parts: a status icon in a small square at the top, the dial
 * background with a needle in the middle band, and a text label near the bottom. Value is treated
 * as a percentage. It sets the needle angle, picks the label colour, and picks the icon unless
 * setShowImage forces one. The label's StaticLayout is cached in mTextLayout and cleared by
 * setValue, setLabel and onSizeChanged, so onDraw rebuilds it only when something it depends on
 * has changed.
 */
package com.quavatia.ituranbaseproj.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.utils.Utils;

public class Gaudge extends View {
    /**
     * Codes for setShowImage: BEST forces the tick icon and WARNING the warning icon; NONE, or any
     * other code except -1, draws no icon.
     */
    public static int NONE=0;
    public static int WARNING=1;
    public static int BEST=2;

    float fullangle = 6.275F;
    /**
     * The sweep is 6.275 * 5/7, about 4.482 radians, starting near 0.896, so Value 50 lands at
     * 3.1375 and points straight up.
     */
    float allSize = (fullangle * 6 / 7) - (fullangle * 1 / 7);
    float startAngle = (fullangle * 1 / 7);
    int Value = 100;
    /**
     * -1 means onDraw chooses the icon from Value instead of using a forced code.
     */
    int showImage = -1;
    Paint paint;
    TextPaint txtPaint;
    String label;
    StaticLayout mTextLayout;
    Drawable background;
    Rect drawArea;
    Drawable warining;
    Drawable ok;

    public Gaudge(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        txtPaint = new TextPaint(paint);
        drawArea = new Rect();
        background = Utils.getDrawable(context, R.drawable.gaudge);
        warining = Utils.getDrawable(context, R.drawable.warning);
        ok = Utils.getDrawable(context, R.drawable.tick);

    }

    public Gaudge(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        txtPaint = new TextPaint(paint);
        drawArea = new Rect();
        background = Utils.getDrawable(context, R.drawable.gaudge);
        warining = Utils.getDrawable(context, R.drawable.warning);
        ok = Utils.getDrawable(context, R.drawable.tick);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gaudge);
        Value = a.getInt(1, 0);
        label = a.getString(0);
        a.recycle();

    }

    public Gaudge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        txtPaint = new TextPaint(paint);
        drawArea = new Rect();
        background = Utils.getDrawable(context, R.drawable.gaudge);
        warining = Utils.getDrawable(context, R.drawable.warning);
        ok = Utils.getDrawable(context, R.drawable.tick);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gaudge, defStyle, 0);
        Value = a.getInt(1, 0);
        a.recycle();

    }

    public int getValue() {
        return Value;
    }

    public void setValue(int value) {
        Value = value;
        // The label colour depends on Value, so the cached layout must be rebuilt.
        mTextLayout = null;
        this.invalidate();
    }

    public void setShowImage(int value){
        showImage = value;
        this.invalidate();
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        mTextLayout = null;
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mTextLayout = null;
    }

    /**
     * Converts sp to pixels with the display metrics; for example, 9 sp becomes 18 px on a screen
     * whose scaled density is 2.
     */
    private float RealSize(int sp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        getDrawingRect(drawArea);
        // The icon square has a side of a quarter of the view height, starts at the top and is
        // centred horizontally. For a 400x200 view it is 50 px wide, from x 175 to 225.
        drawArea.bottom = drawArea.top +  drawArea.height() / 4;
        drawArea.left = drawArea.centerX() - drawArea.height()/2;
        drawArea.right = drawArea.left + drawArea.height();

        ok.setBounds(drawArea);
        warining.setBounds(drawArea);
        // Automatic choice: above 70 shows the tick, 30 to 70 the warning, and below 30 no icon.
        if(showImage == -1) {
            if(Value > 70)
                ok.draw(canvas);
            else if(Value >=30)
                warining.draw(canvas);
        }
        else {
            if (showImage == BEST)
                ok.draw(canvas);

            if (showImage == WARNING)
                warining.draw(canvas);
        }
        getDrawingRect(drawArea);
        // height keeps the full view height for the label's size limit and offset. The dial band
        // drops the top quarter and the bottom third, so a view 200 px tall gives a band from 50
        // to 134.
        int height = drawArea.height();
        drawArea.top+= height/4;
        drawArea.bottom-=height/3;

        background.setBounds(drawArea);
        background.draw(canvas);

        int x = drawArea.centerX();
        int y = (int) (((float)drawArea.centerY()) + drawArea.height() *0.25f);
        float angle = startAngle + allSize * Value / 100.0f;
        // scale factor for the needle length, depending on the value range
        float magicNumber = 0.5f;
        // Later checks override earlier ones, so below 10 gives 0.4375, 10..19 and above 80 give
        // about 0.46, and 40..60 keeps 0.5.
        if (Value<40 || Value>60) magicNumber = 0.5384615384615385f;
        if (Value>80) magicNumber = 0.46153846153846156f;
        if (Value<20) magicNumber = 0.46153846153846156f;
        if (Value<10) magicNumber = 0.4375f;
        // The needle reaches (1 - magicNumber) of the band width and height from its centre. For
        // example, Value 50 keeps 0.5, which on a 400 px wide band gives a 200 px horizontal
        // reach, while Value 5 gives 0.5625 of the width.
        int tx = (int) (drawArea.centerX() - (drawArea.width()-drawArea.width()*magicNumber) * Math.sin(angle));
        int ty = (int) (drawArea.centerY() + (drawArea.height()-drawArea.height()*magicNumber) * Math.cos(angle));

        getDrawingRect(drawArea);
        paint.setColor(Color.WHITE);
        canvas.drawLine(x, y, tx, ty, paint);

        paint.setColor(0xFFFF2244);
        paint.setTextSize(18f);

        // The label layout, its size and its colour are built once, and again after setLabel,
        // setValue or a resize.
        if (mTextLayout == null) {
            txtPaint.setColor(0xFFFF2244);
            int fontSize = 9;
            txtPaint.setTextSize(RealSize(fontSize));
            // A missing label is replaced by a fixed text that stays in the field, so the next
            // rebuild uses it too.
            if (label == null)
                label = "test";
            txtPaint.setTextSize(RealSize(9));
            // Colour thresholds: red by default, yellow above 65 and green above 95; the later
            // check wins.
            txtPaint.setColor(Utils.getColor(getContext(), R.color.calender_red));
            if(Value > 65)
                txtPaint.setColor(Utils.getColor(getContext(), R.color.calender_yellow));
            if(Value >95)
                txtPaint.setColor(Utils.getColor(getContext(), R.color.calender_green));
            mTextLayout = new StaticLayout(label, txtPaint, drawArea.width(), Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, false);
            // Shrinks the font from 9 sp one step at a time, rebuilding the layout each time,
            // until it fits in a quarter of the full view height or the size reaches 1 sp.
            while (mTextLayout.getHeight() > height /4 && fontSize > 1) {
                fontSize--;
                txtPaint.setTextSize(RealSize(fontSize));
                mTextLayout = new StaticLayout(label, txtPaint, drawArea.width(), Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, false);

            }
        }

        try {
            canvas.save();
            // Places the label so that its bottom sits a tenth of the view height above the bottom
            // of the drawing rectangle. The layout is as wide as the view and centres its lines.
            canvas.translate(0, drawArea.bottom - mTextLayout.getHeight()-(height/10));
            mTextLayout.draw(canvas);
            canvas.restore();
        }catch (IllegalStateException e){

        }
    }


}
