/*
 * Draws a gauge as a background image with a white needle whose direction follows an integer value
 * treated as a percentage. The constructors load the drawable and, when inflated from XML, read
 * the value and label from the Gaudge styleable. setValue and setLabel store the new value and
 * call invalidate, so onDraw repaints with it. The label is stored but onDraw does not paint it.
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

public class FuelGaudge   extends View {
    float fullAngle = 6.275F;
    /**
     * Needle sweep: 6.275 * 4/8 = 3.1375 radians, added to startAngle (6.275 * 2/8 = 1.56875) in
     * proportion to Value / 100.
     */
    float allSize = (fullAngle * 5 / 8) - (fullAngle * 1 / 8);
    float startAngle = (fullAngle * 2 / 8);
    int Value = 100;
    Paint paint;
    String label;
    Drawable background;
    Rect drawArea;
    Context _context;

    public FuelGaudge(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        drawArea = new Rect();
        background = Utils.getDrawable(context, R.drawable.fuelgauge);
        this._context = context;
    }

    public FuelGaudge(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        drawArea = new Rect();
        this._context = context;
        background = Utils.getDrawable(context, R.drawable.fuelgauge);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gaudge);
        // Styleable index 1 holds the value (default 50 here) and index 0 the label; the
        // TypedArray is recycled once both are read.
        Value = a.getInt(1, 50);
        label = a.getString(0);
        a.recycle();

    }

    public FuelGaudge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this._context = context;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        drawArea = new Rect();
        background = Utils.getDrawable(context, R.drawable.fuelgauge);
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
        // The needle pivot sits a fifth of the view height below the centre, while the tip is
        // measured from the centre itself.
        int y = drawArea.centerY() + drawArea.height() * 2 / 10;
        // Example: Value 0 gives 1.56875 rad, where sin is about 1 and cos about 0, so the tip
        // lands a third of the width left of centre. Value 50 gives 3.1375 rad, pointing up by a
        // third of the height. Value 100 gives about 4.706 rad, pointing right. Values outside
        // 0..100 are not clamped and swing past these ends.
        float angle = startAngle + allSize * Value / 100.0f;
        int tx = (int) (drawArea.centerX() - (drawArea.width() / 3) * Math.sin(angle));
        int ty = (int) (drawArea.centerY() + (drawArea.height() / 3) * Math.cos(angle));

        getDrawingRect(drawArea);
        paint.setColor(Color.WHITE);
        canvas.drawLine(x, y, tx, ty, paint);

        paint.setColor(0xFFFF2244);
        paint.setTextSize(18f);
    }
}
