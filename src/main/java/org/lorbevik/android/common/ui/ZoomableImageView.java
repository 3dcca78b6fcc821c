package org.lorbevik.android.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This view represents a custom image view which keeps its bitmap for drawing it itself.
 */
public class ZoomableImageView extends ImageView {
    /**
     * Only setImageBitmap sets this. Null means there is nothing to draw.
     */
    private Bitmap bm;
    
    public ZoomableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        // super.onDraw is never called, so the view shows nothing while no bitmap is stored.
        if (bm != null) {
            final Rect canvasRect = canvas.getClipBounds();
            int imgWidth = bm.getWidth();
            int imgHeight = bm.getHeight();
            final float imgRatio = ((float) imgWidth) / imgHeight;
            
            if (imgWidth < canvasRect.width()) {
                imgWidth = canvasRect.width();
                imgHeight = (int) (imgWidth / imgRatio);
            }
            
        }
    }
    
    /**
     * super is not called, so ImageView itself never holds this bitmap.
     */
    @Override
    public void setImageBitmap(final Bitmap bm) {
        // The bitmap is only stored; onDraw works with it.
        this.bm = bm;
    }
}
