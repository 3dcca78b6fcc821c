/*
 * Sets its text color from the shared UI theme. When the view or its direct parent is disabled, it
 * shifts that color to show the disabled state. The color is reapplied on construction, on every
 * invalidate and on every drawable-state change.
 */
package org.lorbevik.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.lorbevik.android.common.Util;

public class AutoColorTextView extends TextView {

	public AutoColorTextView(Context context) {
		super(context);
		updateTextColor();
	}
	
	public AutoColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateTextColor();
	}
	
	@Override
	public void invalidate() {
		updateTextColor();
		super.invalidate();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		updateTextColor();
	}
	
	public void updateTextColor() {
		UI ui = UI.getInstance(getContext());
		int color = ui.getTextColor();
		if (!isEnabled() || (getParent() != null && !((View)getParent()).isEnabled())) {
			// The sign of the shift depends on the theme color. Brightness below 128 gives +0.2,
			// and 128 or above gives -0.2.
			color = Util.getAlternateColor(color, (Util.getBrightness(color) < 128) ? .2f : -.2f);
		}
		setTextColor(color);
	}
	
}
