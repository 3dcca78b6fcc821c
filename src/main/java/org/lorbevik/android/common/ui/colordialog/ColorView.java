/*
 * Draws an area of shades for one main color and reports the color under each touch. Each row
 * fades from a gray on the left to the main color on the right, the gray going from white at the
 * top toward black at the bottom. colorChanged, which ColorLineView calls, sets a new main color
 * and forces the cached bitmap to be redrawn.
 */
package org.lorbevik.android.common.ui.colordialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorView extends View implements ColorLineListener {

  public ColorView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(final ColorListener l) {
    listener = l;
  }

  public void setMainColor(final int mainColor) {
    this.mainColor = mainColor;
  }

  public int getColor() {
    return color;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    final Rect bounds = canvas.getClipBounds();
    // repaint forces a rebuild even when the size is unchanged, which is how a new main color
    // takes effect.
    if (layer == null || layer.getWidth() != bounds.width() || layer.getHeight() != bounds.height() || repaint) {
      layer = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
      final Canvas c = new Canvas(layer);

      final float delta = 255f / bounds.height();

      for (int y = 0; y < bounds.height(); y++) {
        // For a height of 100, delta is 2.55, so row 0 gets 255 (white), row 50 gets 128 and row
        // 99 gets 3.
        final int v = 255 - (int) (y * delta);
        final int[] col = new int[] { Color.rgb(v, v, v), mainColor };
        final LinearGradient gradient = new LinearGradient(bounds.left, y, bounds.right, y, col[0], col[1], Shader.TileMode.CLAMP);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(gradient);

        c.drawLine(bounds.left, y, bounds.right, y, paint);
      }
      repaint = false;
    }
    canvas.drawBitmap(layer, 0, 0, null);
  }

  @Override
  public void colorChanged(final int c) {
    mainColor = c;
    // Setting mainColor alone would not redraw, since onDraw reuses the cached bitmap unless
    // repaint is set.
    repaint = true;
    invalidate();
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    final int y = (int) event.getY();
    final int x = (int) event.getX();

    if (y >= 0 && y < getHeight() && x >= 0 && x < getWidth()) {
      // Requires a listener and a drawn bitmap before the first touch.
      color = layer.getPixel(x, y);
      listener.colorChanged(color);
    }

    return true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (layer != null) {
      layer.recycle();
      layer = null;
    }
  }

  public void revalidate() {
    layer = null;
  }

  private Bitmap layer;
  private ColorListener listener;
  private int mainColor;
  private boolean repaint = false;
  private int color;
}
