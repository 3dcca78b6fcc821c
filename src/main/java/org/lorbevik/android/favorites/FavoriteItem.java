/*
 * A list row that shows one favorite application's name and author, filled from its layout at
 * construction. updateAvailable reveals an update marker in that layout, and nothing here hides it
 * again.
 */
package org.lorbevik.android.favorites;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.data.Application;

/**
 * This class represents an item in the favorite application list.
 */
public class FavoriteItem extends LinearLayout {
    public FavoriteItem(final Context context, final Application app) {
        super(context);
        inflate(context, R.layout.favorite_item, this);
        
        ((TextView) findViewById(R.id.favorite_item_name)).setText(app.getName());
        ((TextView) findViewById(R.id.favorite_item_author)).setText(app.getAuthor());
    }
    
    public void updateAvailable() {
        findViewById(R.id.favorite_item_update).setVisibility(VISIBLE);
    }
}
