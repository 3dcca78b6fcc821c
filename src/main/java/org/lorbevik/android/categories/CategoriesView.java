/*
 * A LinearLayout that inflates the menu_item layout into itself, shows an icon and a label, and
 * keeps an F value that its onClick passes to ViewForumActivity. It can be built from custom XML
 * attributes or directly from resource ids.
 */
package org.lorbevik.android.categories;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.forum.ViewForumActivity;

public class CategoriesView extends LinearLayout implements OnClickListener
{
	public static final String F_ID = "f_id";
	public static final String IMAGE_ID = "image_res_id";
	public static final String TEXT_ID = "text_res_id";
	
	private int f;

	public CategoriesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Custom attributes are read from Constants.NAMESPACE, and any missing one yields -1. The
		// F value is read as a plain integer attribute, not as a resource reference.
		int imageId = attrs.getAttributeResourceValue(Constants.NAMESPACE, IMAGE_ID, -1);
		int textId = attrs.getAttributeResourceValue(Constants.NAMESPACE, TEXT_ID, -1);		
		int fValue = attrs.getAttributeIntValue(Constants.NAMESPACE, F_ID, -1);

		init(imageId, textId, fValue);
	}
	
	public CategoriesView (Context context, int imageId, int labelId, int fId)
	{
		super(context);
		init(imageId, labelId, fId);
	}
	
	private void init (int imageId, int labelId, int fId)
	{
		inflate(getContext(), R.layout.menu_item, this);
		
		f = fId;
		
		((ImageView)findViewById(R.id.main_menu_item_image)).setImageResource(imageId);
		((TextView)findViewById(R.id.main_menu_item_text)).setText(labelId);
	}
	
	public int getF ()
	{
		return f;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(getContext(), ViewForumActivity.class);
		// Only the F value is sent here; unlike a tap in CategoriesActivity, no forum name extra
		// is added.
		intent.putExtra(ViewForumActivity.KEY_INITIAL_F, f);
		getContext().startActivity(intent);		
	}
}
