/*
 * Draws a dial gauge: a background image stretched over the view and a white needle from the view
 * centre whose angle follows an integer value treated as 0 to 100. Value and label come from the
 * Gaudge styleable when inflated. The setters store them and call invalidate so onDraw repaints,
 * but the label is only kept, never painted.
 */
package com.quavatia.ituranbaseproj.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.utils.Utils;

public class FullGaudge extends View {
    float fullAngle = 6.275F;
    /**
     * The sweep is 6.275 * 3/5 = 3.765 radians, starting from startAngle = 1.255 radians at Value
     * 0.
     */
    float allSize = (fullAngle * 4 / 5) - (fullAngle * 1 / 5);
    float startAngle = (fullAngle * 1 / 5);
    int Value = 100;
    Paint paint;
    String label;
    Drawable background;
    Rect drawArea;

    public FullGaudge(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        drawArea = new Rect();
        background = Utils.getDrawable(context, R.drawable.fullgauge);

    }

    public FullGaudge(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        drawArea = new Rect();
        background = Utils.getDrawable(context, R.drawable.fullgauge);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gaudge);
        // Styleable index 1 holds the value (default 0) and index 0 the label.
        Value = a.getInt(1, 0);
        label = a.getString(0);
        a.recycle();

    }

    public FullGaudge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        drawArea = new Rect();
        background = Utils.getDrawable(context, R.drawable.fullgauge);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gaudge, defStyle, 0);
        Value = a.getInt(1, 0);
        a.recycle();

    }

    public int getValue() {
        return Value;
    }

    public void setValue(int value) {
        Value = value;
        this.invalidate();
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        this.invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        getDrawingRect(drawArea);
        drawArea.bottom = drawArea.top +  drawArea.height() / 4;
        drawArea.left = drawArea.centerX() - drawArea.height()/2;
        drawArea.right = drawArea.left + drawArea.height();


        getDrawingRect(drawArea);
        background.setBounds(drawArea);
        background.draw(canvas);

        int x = drawArea.centerX();
        int y = drawArea.centerY();
        // Example: Value 0 gives 1.255 rad (sin about 0.95, cos about 0.31), so the tip falls left
        // of and slightly below the centre. Value 50 gives 3.1375 rad, pointing straight up. Value
        // 100 gives about 5.02 rad, right of and slightly below the centre.
        float leng = startAngle + allSize * Value / 100.0f;
        // The needle reaches half the view width and half its height, so at its extremes the tip
        // touches the edge of the drawing rectangle.
        int tx = (int) (drawArea.centerX() - (drawArea.width() / 2) * Math.sin(leng));
        int ty = (int) (drawArea.centerY() + (drawArea.height() / 2) * Math.cos(leng));

        getDrawingRect(drawArea);
        paint.setColor(Color.WHITE);
        canvas.drawLine(x, y, tx, ty, paint);

        paint.setColor(0xFFFF2244);
        paint.setTextSize(18f);
    }

}
