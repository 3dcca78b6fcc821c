/*
 * Shows an editable path, prefilled with the current download location, with OK and Cancel
 * buttons. OK hands the typed text to the listener and closes the dialog. Cancel only closes it.
 * The caller builds the dialog with a listener and then calls show().
 */
package org.lorbevik.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.lorbevik.android.R;

public class DownloadLocationPickerDialog extends Dialog implements View.OnClickListener {
    private final LocationChangeListener listener;
    
    public DownloadLocationPickerDialog(Context context, String initialLocation, LocationChangeListener listener) {
        super(context);
        
        this.listener = listener;
        this.setContentView(R.layout.pick_location_dialog);
        this.setTitle(R.string.settings_download_location);
        
        EditText path = (EditText) findViewById(R.id.pick_location_dialog_path);
        path.setText(initialLocation);
        
        @SuppressWarnings("unused")
        Intent pickIntent = new Intent();
        
        findViewById(R.id.pick_location_dialog_ok).setOnClickListener(this);
        findViewById(R.id.pick_location_dialog_cancel).setOnClickListener(this);
        findViewById(R.id.pick_location_dialog_choose_path).setOnClickListener(this);
    }

    /**
     * Gets the raw text from the path field exactly as typed. It is not validated and may be
     * empty.
     */
    public interface LocationChangeListener {
        public void onDownloadLocationChanged(String newLocation);
    }

    /**
     * OK reads the field when the button is clicked, so later edits are what the listener gets.
     * With a null listener the dialog still closes but nothing is reported. Ids not listed in the
     * switch do nothing.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.pick_location_dialog_ok:
                if(listener != null) {
                    EditText path = (EditText) findViewById(R.id.pick_location_dialog_path);
                    String loc  = path.getText().toString();
                    listener.onDownloadLocationChanged(loc);
                }
                dismiss();
                break;
            case R.id.pick_location_dialog_cancel:
                dismiss();
                break;
        }
    }
}
