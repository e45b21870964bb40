/*
 * Paints one colored ring segment that fills its view bounds, using a color string and angle fixed
 * at construction; sizes and paint are rebuilt on every draw.
 */
package com.cyvefen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

public class Circle extends View {

  private String color;
  private int angle;

  public Circle(Context context, String color, int angle) {
    super(context);
    this.color = color;
    this.angle=angle;
  }

  public float dpToPx(double dp){
    // converts dp to px
    Resources r = getResources();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, r.getDisplayMetrics());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final int strokeWidth = (int) dpToPx(3);
    // The 3 dp stroke is centered on the arc's path, so insetting by half its width keeps the
    // whole stroke inside the view.
    final int strokeBorder = (int) dpToPx(1.5);
    //The width and height of this view, inclusive of padding.
    float w = getWidth();
    float h = getHeight();

    Paint myPaint = new Paint();
    myPaint.setStrokeWidth(strokeWidth);
    myPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    myPaint.setColor( Color.parseColor( color ) );
    RectF circleRect = new RectF(strokeBorder, strokeBorder, w-strokeBorder, h-strokeBorder);
    myPaint.setStyle(Paint.Style.STROKE);
    // Angle is both start and sweep, measured clockwise from 3 o'clock; 180 draws the upper half,
    // from 9 o'clock over the top to 3 o'clock.
    canvas.drawArc(circleRect, angle, angle, false, myPaint);
  }
}
