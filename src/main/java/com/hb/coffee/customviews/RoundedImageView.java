/*
 * Clips the image's drawing to a rounded rectangle the size of the view. The corner radius of 8 dp
 * is converted to pixels once, at construction, for example 16 px at density 2.
 */
package com.hb.coffee.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners (the drawing is clipped to a rounded rectangle).
 */
public class RoundedImageView extends ImageView {

	private static final float CORNER_RADIUS_DP = 8f;

	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();
	private final float radius;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on each draw so the clip follows changes in size.
		clipPath.reset();
		bounds.set(0, 0, getWidth(), getHeight());
		clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		// The clip must be in place before super.onDraw draws the image, and save/restore keeps it
		// from affecting later drawing on the canvas.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
