/*
 * Callback through which ColorLineView reports each color touched on its strip.
 */
package org.lorbevik.android.common.ui.colordialog;

public interface ColorLineListener {

  public void colorChanged(int c);
}
