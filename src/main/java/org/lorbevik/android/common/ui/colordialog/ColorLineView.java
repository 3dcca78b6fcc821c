/*
 * Draws a horizontal red-green-blue-red gradient strip and reports the color under each touch. The
 * gradient is rendered once into a bitmap the size of the clip bounds, and touches read pixels
 * from that cached bitmap.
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

public class ColorLineView extends View {

  public ColorLineView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(final ColorLineListener l) {
    listener = l;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    final Rect bounds = canvas.getClipBounds();
    // Rebuilds only when no bitmap exists or the view size changed, so ordinary redraws just copy
    // the cached bitmap; revalidate forces a rebuild.
    if (layer == null || layer.getWidth() != bounds.width() || layer.getHeight() != bounds.height()) {
      layer = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
      final Canvas c = new Canvas(layer);

      final int col[] = new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.RED };
      // Red sits at 0, green at one third, blue at two thirds and red again at the end; a touch at
      // 33% of the width reads green.
      final float[] positions = new float[] { 0.00f, 0.33f, 0.66f, 1.00f };
      final LinearGradient gradient = new LinearGradient(bounds.left, 0, bounds.right, 0, col, positions, Shader.TileMode.CLAMP);

      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setShader(gradient);

      c.drawRect(bounds, paint);
    }
    canvas.drawBitmap(layer, 0, 0, null);
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    final int x = (int) event.getX();

    if (x >= 0 && x < getWidth()) {
      // Reads row 0 only, since every row of the strip has the same color; the listener must be
      // set before the first touch.
      color = layer.getPixel((int) event.getX(), 0);
      listener.colorChanged(color);
    }

    // Returning true keeps move events coming, so dragging updates the color continuously.
    return true;
  }

  public int getColor() {
    return color;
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
  private ColorLineListener listener;
  private int color;
}
