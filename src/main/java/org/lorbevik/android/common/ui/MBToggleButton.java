/*
 * Shows a single drawable taken from a custom XML attribute and marks the checked state only by
 * changing its alpha.
 */
package org.lorbevik.android.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Like a toggle button, but instead of automatically showing an on/off state, clients must call {@link #setChecked(boolean)}
 *
 */
public class MBToggleButton extends ImageView {

	private Drawable checkedDrawable = null;

	public MBToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		final Resources res = getResources();

		int checked = attrs.getAttributeResourceValue("http://forum.lorbevik.org", "checkedDrawable", -1);
		if (checked != -1) {
			// mutate gives this view its own drawable state, so the alpha change does not affect
			// other views using the same resource.
			checkedDrawable = res.getDrawable(checked).mutate();
		}
		
		setImageDrawable(checkedDrawable);

		// Every new button starts unchecked at alpha 128. With no drawable attribute, the image is
		// null and setChecked does nothing.
		setChecked(false);
	}
	
	public void setChecked(boolean checked) {
		if (checkedDrawable != null) {
			checkedDrawable.setAlpha(checked ? 255 : 128);
		}
	}

}
