/*
 * Draws four concentric colored arcs as one control that can spin while something loads. init
 * creates the four Circle views once, adding yellow last so it is drawn on top. onLayout insets
 * each circle further from the button's edges. startRotation and stopRotation attach or clear
 * endless spins on three of the circles, leaving yellow still.
 */
package com.cyvefen;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class BeaconButton extends ViewGroup {

  Circle yellowCircle;
  Circle greenCircle;
  Circle blueCircle;
  Circle redCircle;

  public BeaconButton(Context context) {
    super(context);
    init();
  }

  public BeaconButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Scales a dp count by the display density; at a density of 2.0, 3 dp gives 6 px.
   */
  public float dpToPx(int dp){
    // converts dp to px
    Resources r = getResources();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
  }

  /**
   * Children are positioned relative to this view, so only its own size matters. Each circle gets
   * an equal margin on every side: a 100 px button at density 2.0 puts green at 6..94 and yellow
   * at 30..70.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int greenInset = (int) dpToPx(3);
    int blueInset = (int) dpToPx(7);
    int redInset = (int) dpToPx(11);
    int yellowInset = (int) dpToPx(15);
    greenCircle.layout(greenInset, greenInset, getWidth()-greenInset, getHeight()-greenInset);
    blueCircle.layout(blueInset, blueInset, getWidth()-blueInset, getHeight()-blueInset);
    redCircle.layout(redInset, redInset, getWidth()-redInset, getHeight()-redInset);
    yellowCircle.layout(yellowInset, yellowInset, getWidth()-yellowInset, getHeight()-yellowInset);
  }

  private void init(){
    setBackground(null);
    // The third argument is both the arc's start angle and its sweep in degrees, so yellow's 360
    // is a full ring while the others leave a gap.
    greenCircle = new Circle(getContext(),"#669966",300 );
    addView(greenCircle);
    blueCircle = new Circle( getContext(),"#006699",250 );
    addView(blueCircle);
    redCircle = new Circle(  getContext(),"#cc3333",180 );
    addView(redCircle);
    yellowCircle = new Circle( getContext(),"#ffcc33",360 );
    addView(yellowCircle);

  }

  /**
   * Green and red spin one way and blue the other; each call builds fresh animation objects that
   * pivot on each circle's own center.
   */
  public void startRotation(){
   greenCircle.startAnimation(rotationAntiClockwise());
   blueCircle.startAnimation(rotationClockwise());
   redCircle.startAnimation(rotationAntiClockwise());

  }

  public void stopRotation(){
    greenCircle.clearAnimation();
    blueCircle.clearAnimation();
    redCircle.clearAnimation();
  }

  /**
   * One full turn every 2500 ms at constant speed, restarting forever until clearAnimation is
   * called.
   */
  private static RotateAnimation rotationClockwise() {
    RotateAnimation rotate = new RotateAnimation(
        0, 360,
        Animation.RELATIVE_TO_SELF, .5f,
        Animation.RELATIVE_TO_SELF, .5f);
    rotate.setInterpolator(new LinearInterpolator());
    rotate.setDuration(2500);
    rotate.setRepeatCount(RotateAnimation.INFINITE);
    rotate.setRepeatMode(RotateAnimation.RESTART);
    return rotate;
  }
  private static RotateAnimation rotationAntiClockwise() {
    RotateAnimation rotate = new RotateAnimation(
        360, 0,
        Animation.RELATIVE_TO_SELF, .5f,
        Animation.RELATIVE_TO_SELF, .5f);
    rotate.setInterpolator(new LinearInterpolator());
    rotate.setDuration(2500);
    rotate.setRepeatCount(RotateAnimation.INFINITE);
    rotate.setRepeatMode(RotateAnimation.RESTART);
    return rotate;
  }


}
