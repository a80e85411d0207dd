/*
 * Builds a vertical bar that starts hidden. It holds a horizontal GradientBar, with optional
 * 1-pixel dividers above and below, and also supplies static color helpers. applyColor stores a
 * base color and lighten factor in the bar. The bar lightens the color, paints a mirrored
 * top-to-bottom gradient, and returns the lightened color, from which contrastColor picks the
 * divider gray. At each layout the bar first calls onContentLayout for subclasses, then repaints
 * its gradient at the new size.
 */
package com.prisavik.ucang;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class ColorBarLayout extends LinearLayout
   {
   protected wrapper activity;
   protected GradientBar bar;
   // true if the layout is visible
   protected boolean visible;

  int currentColor;
  private View bottomBar;
  private View topBar;

  /**
   * Children are added in the order top divider, bar, bottom divider, so the vertical layout
   * stacks them that way. The final applyColor uses the bar's defaults, color 0 and factor 0.35.
   * lighten turns that into gray 89,89,89, whose channel sum 267 is under 382, so the dividers
   * start light gray.
   */
  public ColorBarLayout(wrapper activity, boolean top, boolean bottom)
     {
     super(activity);
     this.activity = activity;
     LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
       LayoutParams.WRAP_CONTENT, 0);
     setOrientation(LinearLayout.VERTICAL);
     setBackgroundColor(0xff000000);
     setLayoutParams(lp);
     setPadding(0, 2, 0, 0);
     setVisibility(View.GONE);
     setFocusable(false);
     if (top)
        topBar = ColorBarLayout.createDivider(this, activity, true);
     addView(bar = new GradientBar(activity));
     if (bottom)
        bottomBar = ColorBarLayout.createDivider(this, activity, true);
     applyColor(bar.color, bar.alpha);
  }

   private static final int DIVIDER_THICKNESS = 1;

   private static final int DIVIDER_COLOR = 0xffc0c0c0; // light gray

   /**
    * Adds the divider to parent before returning it, so its position follows the call order.
    * Horizontal dividers span the full width and are DIVIDER_THICKNESS tall; vertical ones are
    * that wide and full height.
    */
   protected static View createDivider(ViewGroup parent, Context context,
                                       boolean horizontal)
      {
      View divider = new TextView(context);
      LayoutParams lp =
                      new LayoutParams(horizontal ? LayoutParams.FILL_PARENT
         : DIVIDER_THICKNESS, horizontal ? DIVIDER_THICKNESS
         : LayoutParams.FILL_PARENT, 0);
      divider.setLayoutParams(lp);
      divider.setBackgroundColor(DIVIDER_COLOR);
      parent.addView(divider);
      return divider;
   }

   /**
    * Expects exactly six hex digits without a leading '#'. Null, any other length, or text that
    * Color.parseColor rejects all yield the same fallback color instead of an exception.
    */
   public static int parseHexColor(String hexColor)
      {
      if (hexColor == null || hexColor.length() != 6)
         {
         return Color.parseColor("#7F93AD"); // default color
         }
      try
         {
         return Color.parseColor("#" + hexColor);
      }
      catch (Throwable t)
         {
         return Color.parseColor("#7F93AD"); // default color
      }
   }

   public static Drawable createGradient(int dark, int bright, int width,
                                         int height)
      {
      // The five stops run bright, 30% blend, dark, then the first two mirrored, so the bar is
      // darkest in the middle. ORing with 0xff000000 makes the plain stops opaque; blendColor
      // output already is.
      int colors[] = new int[5];
      colors[0] = 0xff000000 | bright;
      colors[1] = blendColor(dark, bright, 0.3);
      colors[2] = 0xff000000 | dark;
      colors[3] = colors[1];
      colors[4] = colors[0];
      Drawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                         colors);
      ((GradientDrawable) bg).setSize(width, height);
      ((GradientDrawable) bg).setShape(GradientDrawable.RECTANGLE);
      bg.setAlpha(0xff);
      bg.setDither(true);
      return bg;
   }

   /**
    * Compares the channel sum with 382 (3 * 255 / 2 in integer math). Gray 200 sums to 600 and
    * gets dark gray 0xff404040; a sum of 267 gets light gray. Alpha is ignored.
    */
   private int contrastColor(int color)
      {
      final int avg = Color.red(color) + Color.green(color) + Color.blue(color);
      final int bright = 3 * 255 / 2;
      return avg >= bright ? 0xff404040 : 0xffc0c0c0;
   }

  // blend 2 colors
  public static int blendColor(int source, int target, double blend)
     {
     // blend is the weight of target and must lie in 0..1. Channels are truncated, so black toward
     // white at 0.3 gives 76.5, stored as 76.
     if (blend < 0 || blend > 1)
        throw new IllegalArgumentException();
     final double opaqueness = 1 - blend;
     final int srcRed = Color.red(source);
     final int srcGrn = Color.green(source);
     final int srcBlu = Color.blue(source);
     final int targetRed = Color.red(target);
     final int targetGrn = Color.green(target);
     final int targetBlu = Color.blue(target);
     final int red = (int) (srcRed * opaqueness + targetRed * blend);
     final int grn = (int) (srcGrn * opaqueness + targetGrn * blend);
     final int blu = (int) (srcBlu * opaqueness + targetBlu * blend);
     return Color.argb(255, red, grn, blu);
  }
  
  /**
   * Moves each channel toward 255 by blend, rounding half up. Red 100 at 0.35 gains (int)(155 *
   * 0.35 + 0.5) = 54, giving 154.
   */
  public static int lighten(int source, double blend)
  {
    if (blend < 0 || blend > 1)
      throw new IllegalArgumentException();
    int red = Color.red(source);
    int grn = Color.green(source);
    int blu = Color.blue(source);
    red = red + (int)((255 - red) * blend + 0.5);
    grn = grn + (int)((255 - grn) * blend + 0.5);
    blu = blu + (int)((255 - blu) * blend + 0.5);
      return Color.argb(255, red, grn, blu);
   }

   class GradientBar extends LinearLayout
      {
      int color;
      double alpha;

      protected GradientBar(wrapper activity)
         {
         super(activity);
         LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
           LayoutParams.WRAP_CONTENT, 0);
         setOrientation(LinearLayout.HORIZONTAL);
         setBackgroundColor(0xff000000);
         setLayoutParams(lp);
         setFocusable(false);
         alpha = 0.35;
      }

      int updateGradient(int width, int height)
         {
         final int from = color;
         final int to = ColorBarLayout.lighten(color, alpha);
         setBackground(ColorBarLayout.createGradient(from, to, width,
                                                     height));
         return to;
      }

      public int setColor(int color, double alpha)
         {
         this.color = color;
         this.alpha = alpha;
         // Before the first layout the size is 0 by 0; onLayout repaints at the real size.
         return updateGradient(getWidth(), getHeight());
      }

      @Override
      protected void onLayout(boolean changed, int l, int t, int r, int b)
         {
         super.onLayout(changed, l, t, r, b);
         ColorBarLayout.this.onContentLayout(changed, l, t, r, b);
         updateGradient(r - l, b - t);
      }
   }

   protected void onContentLayout(boolean changed, int l, int t, int r, int b)
      {
      // override if necessary
   }

   void applyColor(int colorValue, double opaqueFactor)
      {
      // The dividers take the contrast of the bar's lightened color, not of colorValue itself.
      final int rightColor = currentColor = contrastColor(bar.setColor(colorValue, opaqueFactor));
      if (topBar != null)
         topBar.setBackgroundColor(rightColor);
      if (bottomBar != null)
      {
        bottomBar.setBackgroundColor(currentColor);
      }
   }

   void applyColorString(String colorString, String opaqueString)
      {
      // An empty opaqueString falls back to GradientBar's starting factor 0.35. Any other value is
      // parsed and must lie in 0..1, or lighten throws.
      if (opaqueString.length() > 0)
         applyColor(parseHexColor(colorString),
                                            Double.parseDouble(opaqueString));
      else
         applyColor(parseHexColor(colorString), 0.35);
   }

   /**
    * Returns true only when visibility actually changes.
    */
   public boolean setShown(boolean shown)
      {
      if (shown != visible)
         {
         visible = shown;
         setVisibility(shown ? VISIBLE : GONE);
         return true;
      }
      return false;
   }

}
