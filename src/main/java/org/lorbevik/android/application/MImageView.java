/*
 * A frame layout that shows a progress bar until a bitmap arrives, then hides the bar and fades in
 * an image view that shows the bitmap. Inside a Gallery it also resizes itself and its parent to a
 * fixed height, keeping the image's aspect ratio. Its background follows the pressed state, and it
 * recycles the bitmap when it is detached from the window.
 */
package org.lorbevik.android.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Util;

public class MImageView extends FrameLayout {

	/**
	 * Kept only so that onDetachedFromWindow can recycle it.
	 */
	private Bitmap bitmap;

	public MImageView(Context context) {
		super(context);
		View.inflate(context, R.layout.image_view, this);
	}

	public MImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.image_view, this);
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		findViewById(R.id.image_view_progressbar).setVisibility(View.GONE);
		ImageView iv = (ImageView) findViewById(R.id.image_view_image);
		iv.setImageBitmap(bitmap);
		iv.setVisibility(View.VISIBLE);

		if (getParent() instanceof Gallery) {

			// Width-to-height ratio: an 800x600 bitmap gives 1.333; if Util.dipToPx returns 300
			// for 200, the width is (int)(300 * 1.333) = 400.
			float scale = (float) bitmap.getWidth() / (float) bitmap.getHeight();

			int height = Util.dipToPx(getResources(), 200);
			int width = (int) (height * scale);

			// Sets the Gallery's own height as well, so the strip fits the resized item.
			this.setLayoutParams(new Gallery.LayoutParams(width, height));
			((ViewGroup) this.getParent()).getLayoutParams().height = height;

		}

		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in);
		iv.startAnimation(animation);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#drawableStateChanged()
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		boolean pressed = false;

		int[] state = this.getDrawableState();
		// Looks through every drawable state for state_pressed, so the pressed background shows
		// while the view is held and the other background at all other times.
		for (int i = 0; i < state.length; i++) {
			if (state[i] == android.R.attr.state_pressed) {
				pressed = true;
			}
		}

		if (pressed) {
			setBackgroundResource(R.drawable.gallery_image_pressed);
		} else {
			setBackgroundResource(R.drawable.gallery_image_disabled);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (bitmap != null) {
			// After recycle the bitmap's pixels can no longer be drawn; clearing the field stops a
			// second detach from recycling it again.
			bitmap.recycle();
			bitmap = null;
		}
	}

}
