// Stand-in for the WheelView library (com.lukedeighton:wheelview, a modified fork), which no
// registry serves. Draws its text centred in its bounds in txtColor.
package com.lukedeighton.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

	public int txtColor;
	public String tempText = "";

	private final String text;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextDrawable(String text, int color, Context context) {
		this.text = text;
		this.txtColor = color;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
	}

	public String getText() {
		return text;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		paint.setColor(txtColor);
		paint.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.45f);
		float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(text, bounds.exactCenterX(), y, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
