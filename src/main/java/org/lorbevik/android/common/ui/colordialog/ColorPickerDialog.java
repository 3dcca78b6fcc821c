/*
 * Dialog that chains a gradient strip into a shade area and shows the picked color next to the
 * initial one. ColorLineView reports to ColorView, which redraws its area in that color and
 * reports touched colors to this dialog. OK or Cancel then reports to the optional
 * ColorPickerListener with the id given at construction.
 */
package org.lorbevik.android.common.ui.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import org.lorbevik.android.R;

public class ColorPickerDialog extends Dialog implements ColorListener, View.OnClickListener {

  public ColorPickerDialog(final Context context, final int initialColor, final int id) {
    super(context);
    this.id = id;

    setContentView(R.layout.color_dialog);
    setTitle(R.string.pick_color);

    color = initialColor;

    // wire up the colorlines
    final ColorView colorView = (ColorView) findViewById(R.id.color_dialog_colorview);
    colorView.setListener(this);
    // Seeds the area's main color with the initial color before any strip touch.
    colorView.colorChanged(initialColor);

    final ColorLineView colorLineView = (ColorLineView) findViewById(R.id.color_dialog_colorlineview);
    colorLineView.setListener(colorView);

    // set colors
    findViewById(R.id.color_dialog_initial).setBackgroundColor(initialColor);
    findViewById(R.id.color_dialog_current).setBackgroundColor(initialColor);

    findViewById(R.id.color_dialog_ok).setOnClickListener(this);
    findViewById(R.id.color_dialog_cancel).setOnClickListener(this);
  }

  @Override
  public void colorChanged(final int c) {
    color = c;
    findViewById(R.id.color_dialog_current).setBackgroundColor(c);
  }

  public void setListener(final ColorPickerListener l) {
    listener = l;
  }

  public int getColor() {
    return color;
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
    case R.id.color_dialog_ok:
      if (listener != null) {
        // The id lets one listener tell several dialogs apart.
        listener.colorChosen(id, color);
      }
      dismiss();
      break;
    case R.id.color_dialog_cancel:
      if (listener != null) {
        listener.cancelled(id);
      }
      cancel();
      break;
    }
  }

  private int color;
  private ColorPickerListener listener;
  private final int id;
}
