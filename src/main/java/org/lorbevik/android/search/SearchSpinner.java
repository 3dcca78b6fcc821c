/*
 * Clickable row showing a caption and the current option of one SpinnerValues table, inflated from
 * a layout into itself. init must run before the other methods, since values and selectedValue
 * stay null until then. The activity shows the picker dialog and calls setSelectedValue with the
 * chosen position, and getSelectedValue returns the option used to build the Search. The
 * background follows pressed and focused state.
 */
package org.lorbevik.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.ui.UI;

public class SearchSpinner extends LinearLayout {

    private Search.SpinnerValues values;

    private Search.SpinnerValue selectedValue;

    private String name;

    public SearchSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.search_spinner, this);
    }

    public void init(final String name, final Search.SpinnerValues values, int selected) {
        this.name = name;
        this.values = values;
        // selected must be a valid index into the table; the same index picks the label shown.
        this.selectedValue = values.values[selected];
        ((TextView) this.findViewById(R.id.m_spinner_text)).setText(name);
        ((TextView) this.findViewById(R.id.m_spinner_value)).setText(values.listNames(getResources())[selected]);
    }

    public String getName() {
        return name;
    }

    /**
     * position is an index into the dialog list, which uses table order; the option is found again
     * via its resource id, and the label is set from that id.
     */
    public void setSelectedValue(final int position) {
        final int[] names = values.listNames();

        this.selectedValue = values.fromName(names[position]);
        ((TextView) this.findViewById(R.id.m_spinner_value)).setText(names[position]);
    }

    public Search.SpinnerValue getSelectedValue() {
        return this.selectedValue;
    }

    public Search.SpinnerValues getValues() {
        return values;
    }

    /**
     * Pressed wins over focused if both states are present; otherwise the normal selector drawable
     * from the shared UI instance is used.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        boolean pressed = false;
        boolean focused = false;
        int[] states = this.getDrawableState();
        for (int i = 0; i < states.length; i++) {
            if (states[i] == android.R.attr.state_pressed) {
                pressed = true;
            } else if (states[i] == android.R.attr.state_focused) {
                focused = true;
            }
        }

        final UI ui = UI.getInstance(getContext());

        if (pressed) {
            setBackgroundDrawable(ui.getSelectorPressed());
        } else if (focused) {
            setBackgroundDrawable(ui.getSelectorFocused());
        } else {
            setBackgroundDrawable(ui.getSelectorDrawable());
        }
    }

}
