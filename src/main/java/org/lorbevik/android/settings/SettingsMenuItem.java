/*
 * A settings row that inflates its title, description and value views into itself and takes an
 * optional title and description from custom XML attributes. The three setters each replace the
 * text of one child view. The background is not fixed in XML; it is picked from UI's selector
 * drawables each time the drawable state changes, so the row follows UI's current theme.
 */
package org.lorbevik.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.ui.UI;

public class SettingsMenuItem extends LinearLayout {
    public SettingsMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        View.inflate(context, R.layout.settings_menu_item, this);
        // A LinearLayout is not clickable by default; this lets the row take clicks and get a
        // pressed state.
        setClickable(true);
        
        // The attributes are looked up by namespace; -1 means the attribute is missing, and then
        // the layout's default text is kept.
        int titleId = attrs.getAttributeResourceValue("http://forum.lorbevik.org", "title", -1);
        if(titleId != -1) {
            setTitle(titleId);
        }
        int descId = attrs.getAttributeResourceValue("http://forum.lorbevik.org", "description", -1);
        if(descId != -1) {
            setDescription(descId);
        }
    }
    
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.settings_menu_item_title)).setText(title);
    }
    
    public void setTitle(int resId) {
        ((TextView) findViewById(R.id.settings_menu_item_title)).setText(resId);
    }
    
    public void setDescription(String description) {
        ((TextView) findViewById(R.id.settings_menu_item_description)).setText(description);
    }
    
    public void setDescription(int resId) {
        ((TextView) findViewById(R.id.settings_menu_item_description)).setText(resId);
    }
    
    public void setValue(String value) {
        ((TextView) findViewById(R.id.settings_menu_item_value)).setText(value);
    }
    
    public void setValue(int resId) {
        ((TextView) findViewById(R.id.settings_menu_item_value)).setText(resId);
    }
    
    /**
     * Scans the current drawable states for pressed and focused and sets the matching UI selector.
     * Disabled wins over pressed, pressed over focused, and otherwise the normal selector is used.
     */
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        boolean pressed = false;
        boolean focused = false;
        int[] states = getDrawableState();

        for(int i = 0; i < states.length; i++) {
            if(states[i] == android.R.attr.state_pressed) {
                pressed = true;
            } else if(states[i] == android.R.attr.state_focused) {
                focused = true;
            }
        }
        
        UI ui = UI.getInstance(getContext());
        if(!isEnabled()) {
            setBackgroundDrawable(ui.getSelectorDisabled());
        } else if(pressed) {
            setBackgroundDrawable(ui.getSelectorPressed());
        } else if(focused) {
            setBackgroundDrawable(ui.getSelectorFocused());
        } else {
            setBackgroundDrawable(ui.getSelectorDrawable());
        }
    }
}
