/*
 * Receives the final choice or the cancellation of a ColorPickerDialog, tagged with its id.
 */
package org.lorbevik.android.common.ui.colordialog;

public interface ColorPickerListener {

  public void colorChosen(int id, int c);

  public void cancelled(int id);
}
