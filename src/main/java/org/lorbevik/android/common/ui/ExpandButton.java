/*
 * Inflates the expand-button layout into itself and fills its title and description from resource
 * ids given as custom XML attributes. setExpanded swaps the icon between the maximized and
 * minimized drawables. On each drawable-state change it sets the background to the theme's pressed
 * or focused list selector.
 */
package org.lorbevik.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;

public class ExpandButton extends LinearLayout {

	public ExpandButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attrs set is read right after inflation, so this constructor needs a non-null
		// AttributeSet.
		View.inflate(context, R.layout.expand_button, this);
		
		final String NS = "http://forum.lorbevik.org";
		
		int text = attrs.getAttributeResourceValue(NS, "text", -1);
		// A missing attribute gives -1, and the label then keeps whatever the layout defines.
		if (text != -1) {
			((TextView)findViewById(R.id.expand_button_text)).setText(text);
		}
		
		int description = attrs.getAttributeResourceValue(NS, "description", -1);
		if (description != -1) {
			((TextView)findViewById(R.id.expand_button_description)).setText(description);
		}
		
	}
	
	public void setExpanded(boolean expanded) {
		((ImageView)findViewById(R.id.expand_button_icon)).setImageResource(
				(expanded) ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized
		);
	}
	
	@Override
	protected void drawableStateChanged() {
		// The super implementation is not called here, so the background is the only state-driven
		// change.
		boolean statePressed = false;
		boolean stateFocused = false;
		int[] states = getDrawableState();
		for (int i = 0; i < states.length; i++) {
			if (states[i] == android.R.attr.state_pressed) {
				statePressed = true;
			} else if (states[i] == android.R.attr.state_focused) {
				stateFocused = true;
			}
		}

		UI ui = UI.getInstance(getContext());
		// Pressed takes priority over focused; in neither state the background is cleared to null.
		if (statePressed) {
			setBackgroundDrawable(ui.getListSelectorPressed());
		} else if (stateFocused) {
			setBackgroundDrawable(ui.getListSelectorFocused());
		} else {
			setBackgroundDrawable(null);
		}
	}

}
