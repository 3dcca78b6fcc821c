/*
 * Builds one main-menu entry by inflating a title, description and icon layout into this table.
 * Its optional title, description and icon come from resource ids in custom XML attributes. Each
 * setter looks up its child view by id on every call. On every drawable-state change it dims the
 * icon when disabled and picks a themed background selector. Both depend on isEnabled and the
 * current drawable state.
 */
package org.lorbevik.android.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.lorbevik.android.R;

public class MainMenuItemView extends TableLayout {

	public MainMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.main_menu_item, this);
		
		final String NS = "http://forum.lorbevik.org";
		
		// Each of the three attributes is optional; -1 means it is absent, and that part keeps the
		// layout's default.
		int title = attrs.getAttributeResourceValue(NS, "title", -1);
		if (title != -1) {
			setText(title);
		}
		
		int description = attrs.getAttributeResourceValue(NS, "description", -1);
		if (description != -1) {
			setDescription(description);
		}
		
		int icon = attrs.getAttributeResourceValue(NS, "icon", -1);
		if (icon != -1) {
			setIcon(icon);
		}
		
	}
	
	public void setText(int resid) {
		((TextView)findViewById(R.id.main_menu_item_title)).setText(resid);
	}
	
	public void setDescription(int resid) {
		((TextView)findViewById(R.id.main_menu_item_description)).setText(resid);
	}
	
	public void setIcon(int resid) {
		((ImageView)findViewById(R.id.main_menu_item_icon)).setImageResource(resid);
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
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

		// This assumes the inflated layout contains the icon view. A missing drawable just skips
		// the dimming.
		ImageView iv = (ImageView)findViewById(R.id.main_menu_item_icon);
		Drawable drawable = iv.getDrawable();
		if (drawable != null) {
			// Mutating first keeps the alpha change local to this icon. Disabled gives alpha 100
			// and enabled restores full 255.
			drawable.mutate().setAlpha(isEnabled() ? 255 : 100);
		}

		UI ui = UI.getInstance(getContext());
		// Disabled is checked first, so a disabled item never shows the pressed or focused look.
		// Pressed then wins over focused, and the plain selector is the fallback.
		if (!isEnabled()) {
			setBackgroundDrawable(ui.getSelectorDisabled());
		} else if (statePressed) {
			setBackgroundDrawable(ui.getSelectorPressed());
		} else if (stateFocused) {
			setBackgroundDrawable(ui.getSelectorFocused());
		} else {
			setBackgroundDrawable(ui.getSelectorDrawable());
		}
		
	}
	
}
