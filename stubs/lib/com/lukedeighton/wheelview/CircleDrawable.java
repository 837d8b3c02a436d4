// Stand-in for the WheelView library (com.lukedeighton:wheelview, a modified fork), which no
// registry serves. A filled shape that draws a ring in ringColor when selectedPosition is its own
// position.
package com.lukedeighton.wheelview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class CircleDrawable extends ShapeDrawable {

	public int ringColor;
	public int selectedPosition = -1;

	private final int position;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleDrawable(Shape shape, int color, int position) {
		super(shape);
		this.position = position;
		getPaint().setColor(color);
		getPaint().setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (selectedPosition == position) {
			Rect bounds = getBounds();
			float stroke = Math.max(2f, bounds.width() / 12f);
			ringPaint.setColor(ringColor);
			ringPaint.setStrokeWidth(stroke);
			canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
					(Math.min(bounds.width(), bounds.height()) - stroke) / 2f, ringPaint);
		}
	}
}
