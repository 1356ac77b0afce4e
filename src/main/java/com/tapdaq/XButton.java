/*
 * Draws a close button: a white, anti-aliased filled circle with a black X stroked across it.
 * Everything is sized from the one diameter given at construction. The constructor derives the X's
 * inset and its stroke width from that diameter. onDraw paints the circle first so the lines land
 * on top.
 */
package com.tapdaq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.widget.ImageView;

@SuppressLint("ViewConstructor")
class XButton extends ImageView {

    /**
     * The X's inset from the edge is the diameter divided by this, so a 58 px circle gives a 20 px
     * inset.
     */
    static final float X_SYMBOL_OFFSET_FROM_CIRCLE_EDGE_RATIO = 2.9f;
    /**
     * The stroke width is the inset divided by this, so a 20 px inset gives a line of about 5.4
     * px.
     */
    static final float X_SYMBOL_STROKE_WIDTH_RATIO = 3.7f;

    private final RectF circle;
    private final Paint linePaint;
    private final Paint circlePaint;
    private final float circleDiameter;
    private final float xSymbolOffsetFromEdge;

    public XButton(Context context, float circleDiameter) {
        super(context);

        this.circleDiameter = circleDiameter;

        // The bounding box is anchored at the view's top-left corner and uses the given diameter,
        // not the view's measured size.
        circle = new RectF(0, 0, circleDiameter, circleDiameter);

        xSymbolOffsetFromEdge = circleDiameter / X_SYMBOL_OFFSET_FROM_CIRCLE_EDGE_RATIO;

        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(xSymbolOffsetFromEdge / X_SYMBOL_STROKE_WIDTH_RATIO);

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Draws any image set on the ImageView first, so the circle and the X are painted over it.
        super.onDraw(canvas);

        canvas.drawOval(circle, circlePaint);

        // This diagonal runs top-left to bottom-right, inset equally on both axes, and the next
        // call mirrors it.
        canvas.drawLine(
                xSymbolOffsetFromEdge,
                xSymbolOffsetFromEdge,
                circleDiameter - xSymbolOffsetFromEdge,
                circleDiameter - xSymbolOffsetFromEdge,
                linePaint);

        canvas.drawLine(
                circleDiameter - xSymbolOffsetFromEdge,
                xSymbolOffsetFromEdge,
                xSymbolOffsetFromEdge,
                circleDiameter - xSymbolOffsetFromEdge,
                linePaint);
    }
}
