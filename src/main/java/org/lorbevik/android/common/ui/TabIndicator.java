/*
 * A tab header view that inflates a layout holding an icon and a text, lets callers fill either
 * one, and changes its own background to match its pressed or selected state. The background
 * drawables come from the shared UI instance for the view's context, so they follow the current
 * theme.
 */
package org.lorbevik.android.common.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;

public class TabIndicator extends LinearLayout {
    public TabIndicator(final Context context) {
        super(context);
        inflate(context, R.layout.tab_indicator, this);
    }
    
    public void setIcon(final int iconId) {
        final ImageView iv = (ImageView) findViewById(R.id.tab_indicator_icon);
        iv.setImageResource(iconId);
        // The icon view is made visible only once an image has been set on it.
        iv.setVisibility(VISIBLE);
    }
    
    public void setText(final int textId) {
        final TextView tv = (TextView) findViewById(R.id.tab_indicator_text);
        tv.setText(textId);
    }
    
    public void setText(final String text) {
        final TextView tv = (TextView) findViewById(R.id.tab_indicator_text);
        tv.setText(text);
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        
        boolean pressed = false;
        boolean selected = false;
        final int[] states = getDrawableState();
        // Both flags are collected first. The choice below checks pressed before selected, so a
        // tab that is both pressed and selected shows the pressed background.
        for (int i = 0; i < states.length; i++) {
            if (states[i] == android.R.attr.state_pressed) {
                pressed = true;
            }
            else if (states[i] == android.R.attr.state_selected) {
                selected = true;
            }
        }
        
        final UI ui = UI.getInstance(getContext());
        if (pressed) {
            setBackgroundDrawable(ui.getTabPressed());
        }
        else if (selected) {
            setBackgroundDrawable(ui.getTabSelected());
        }
        else {
            // In neither state the background is cleared, so the layout behind the tab shows
            // through.
            setBackgroundDrawable(null);
        }
    }
}
