/*
 * Draws a grey rim circle, a dark arc over it whose sweep in degrees is the progress, and a line
 * of text in the centre. The setters clamp their values and store them in volatile fields, so
 * onDraw on the UI thread sees the latest writes. They then call postInvalidate, which schedules a
 * redraw from whichever thread called them.
 */
package com.hb.coffee.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress wheel: an arc of 0..360 degrees with a text in the centre.
 * incrementProgress, setText and setProgress may be called from any thread.
 */
public class ProgressWheel extends View {

	private static final int MAX_PROGRESS = 360;

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	private volatile int progress;
	private volatile String text = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(8 * density);
		rimPaint.setColor(Color.LTGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(8 * density);
		barPaint.setColor(Color.DKGRAY);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(20 * density);
	}

	/** Progress + 1 (at most 360). */
	public void incrementProgress() {
		// Stops at 360, so calls past a full circle leave the wheel full.
		progress = Math.min(progress + 1, MAX_PROGRESS);
		postInvalidate();
	}

	/** Sets the progress in degrees: 360 = full. */
	public void setProgress(int progress) {
		// Clamped to 0..360: for example, 400 becomes 360 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(progress, MAX_PROGRESS));
		postInvalidate();
	}

	/** The text shown in the centre. */
	public void setText(String text) {
		this.text = text == null ? "" : text;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half the stroke width is inset so the thick ring stays inside the square. Example: a 200
		// x 100 view with an 8 px stroke gives size 100 and an oval from (54, 4) to (146, 96),
		// centred horizontally.
		float inset = rimPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + inset;
		float top = (getHeight() - size) / 2 + inset;
		oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
		canvas.drawArc(oval, 0, 360, false, rimPaint);
		// Starting at -90 degrees puts zero progress at the top, and the sweep runs clockwise.
		canvas.drawArc(oval, -90, progress, false, barPaint);
		// ascent is negative, so this centres the text's glyph box vertically: with ascent -15 and
		// descent 5, the baseline sits 5 px below the middle.
		float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, getWidth() / 2f, textY, textPaint);
	}
}
