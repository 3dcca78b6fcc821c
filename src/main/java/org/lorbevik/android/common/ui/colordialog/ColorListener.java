/*
 * Callback through which ColorView reports each color touched in its area.
 */
package org.lorbevik.android.common.ui.colordialog;

public interface ColorListener {

  public void colorChanged(int c);

}
