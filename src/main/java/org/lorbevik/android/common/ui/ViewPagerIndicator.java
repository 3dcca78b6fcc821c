/*
 * Shows a row of equal-width clickable labels for a ViewPager above a strip tinted to contrast
 * with the UI background. setItems builds the labels and selects the first. A click moves the
 * pager given to setViewPager to that label's index, while the highlight changes only through
 * setSelectedItem.
 */
package org.lorbevik.android.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Util;

public class ViewPagerIndicator extends LinearLayout implements View.OnClickListener {

  public ViewPagerIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.viewpager_indicator, this);
    final UI ui = UI.getInstance(context);

    final int brightness = Util.getBrightness(ui.getBackgroundColor());
    // Brightness of 128 or more shifts by -0.1 and lower brightness by +0.1; for example, 200
    // gives -0.1.
    final float shiftFactor = (brightness >= 128) ? -0.1f : 0.1f;

    final int color1 = Util.getAlternateColor(ui.getBackgroundColor(), shiftFactor);
    final int color2 = Util.getAlternateColor(color1, shiftFactor);
    final int color3 = Util.getAlternateColor(color2, shiftFactor);

    final int alpha = ui.getThemeType().getAlpha();
    // Dark backgrounds take the third shift step and bright ones the second, then the theme alpha
    // is added.
    final int color = Util.addAlpha((brightness < 128) ? color3 : color2, alpha);

    findViewById(R.id.viewpager_indicator_bottommargin).setBackgroundColor(color);
  }

  public void setItems(final String... items) {
    final LinearLayout layout = (LinearLayout) findViewById(R.id.viewpager_indicator_layout);

    final UI ui = UI.getInstance(getContext());
    final Drawable selector = ui.getTabSelector();

    final int padding = Util.dipToPx(getResources(), 5);
    // Width 0 with weight 1 splits the row equally among all labels.
    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
    lp.weight = 1;
    indicators = new TextView[items.length];
    for (int i = 0; i < items.length; i++) {
      indicators[i] = new AutoColorTextView(getContext());
      indicators[i].setText(items[i]);
      indicators[i].setPadding(0, padding, 0, padding);
      indicators[i].setGravity(Gravity.CENTER);
      indicators[i].setTag(Integer.valueOf(i));
      indicators[i].setOnClickListener(this);
      // A fresh drawable from the constant state keeps each label's selected state separate.
      indicators[i].setBackgroundDrawable(selector.getConstantState().newDrawable());
      layout.addView(indicators[i], lp);
    }
    setSelectedItem(0);
  }

  public void setViewPager(final ViewPager viewPager) {
    this.viewPager = viewPager;
  }

  /**
   * Needs setItems to have run first, since indicators is null before it; an index out of range
   * leaves every label unselected.
   */
  public void setSelectedItem(final int selectedItem) {
    final TextView[] tvs = indicators;
    for (int i = 0; i < tvs.length; i++) {
      tvs[i].setSelected(i == selectedItem);
      tvs[i].invalidate();
    }
  }

  @Override
  public void onClick(final View v) {
    final int index = ((Integer) v.getTag()).intValue();
    viewPager.setCurrentItem(index, true);
  }

  private TextView[] indicators;
  private ViewPager viewPager;
}
