/*
 * One row of the favorites list showing an application's name and author; updateAvailable reveals
 * the row's update marker by making that view visible.
 */
package org.lorbevik.android.myapplications.favorites;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.data.Application;

public class FavoriteItem extends LinearLayout {
	public FavoriteItem(Context context, Application app) {
		super(context);
		
		inflate(context, R.layout.favorite_item, this);
		((TextView) findViewById(R.id.favorite_item_name)).setText(app.getName());
		((TextView) findViewById(R.id.favorite_item_author)).setText(app.getAuthor());
	}
	
	public void updateAvailable() {
		findViewById(R.id.favorite_item_update).setVisibility(View.VISIBLE);
	}
}
