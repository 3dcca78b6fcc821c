/*
 * A thin underline whose background color is derived from the theme background and then given the
 * theme's alpha. Nothing is applied until updateUI is called.
 */
package org.lorbevik.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.lorbevik.android.common.Util;

/**
 * This view is used as an underline for the tabs.
 */
public class TabUnderline extends View {
    public TabUnderline(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void updateUI() {
        final UI ui = UI.getInstance(getContext());
        
        final int brightness = Util.getBrightness(ui.getBackgroundColor());
        // On light backgrounds the shift is negative and each step goes darker; on dark ones it
        // goes lighter. For example, brightness 200 gives -0.1.
        final float shift = brightness >= 128 ? -0.1f : 0.1f;
        final int color1 = Util.getAlternateColor(ui.getBackgroundColor(), shift);
        final int color2 = Util.getAlternateColor(color1, shift);
        final int color3 = Util.getAlternateColor(color2, shift);
        
        final int alpha = ui.getThemeType().getAlpha();
        // Light backgrounds use two shift steps (color2) and dark ones use three (color3).
        setBackgroundColor(Util.addAlpha(brightness < 128 ? color3 : color2, alpha));
    }
}
