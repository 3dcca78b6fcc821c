package org.lorbevik.android.common.data;

import android.content.res.Resources;

/**
 * CategoriesItem represents a category item in the categories
 * screen.
 * 
 *
 */
public class CategoriesItem {
	
	public int fId;
	public int imageResourceId;
	public int textResourceId;
	
	/**
	 * fId holds an integer resource id; the actual value is read from resources.
	 */
	public int getFValue(Resources res) {
		return res.getInteger(fId);
	}
}
