/*
 * Image view whose height is forced to equal its width after normal measuring, so it always lays
 * out as a square sized by its width.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}
	
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width from super.onMeasure is used for both sides, so a 300-pixel-wide view becomes
        // 300 by 300.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
