/*
 * Draws a round dial with twelve tick marks and one hand, and redraws itself once a second while
 * running. start records the start time and begins a tick that posts itself again. onDraw works
 * out the elapsed whole seconds from that start time, so the hand's position does not depend on
 * how many ticks have run. Detaching from the window clears the running flag and removes the
 * pending tick, which ends the loop.
 */
package com.hb.coffee.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A simple analogue clock face whose hand makes one turn a minute once start() is called.
 */
public class AnalogChronometer extends View {

	private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long startTime;
	private boolean running;

	/**
	 * Posts itself again every 1000 ms only while running is true, so clearing the flag ends the
	 * loop after the current run.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				invalidate();
				postDelayed(this, 1000);
			}
		}
	};

	public AnalogChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		facePaint.setStyle(Paint.Style.STROKE);
		facePaint.setStrokeWidth(2 * density);
		facePaint.setColor(Color.DKGRAY);
		handPaint.setStrokeWidth(3 * density);
		handPaint.setStrokeCap(Paint.Cap.ROUND);
		handPaint.setColor(Color.DKGRAY);
	}

	/** Starts ticking from zero. */
	public void start() {
		startTime = SystemClock.elapsedRealtime();
		running = true;
		// Removing any pending tick first keeps repeated start calls from running two loops at
		// once.
		removeCallbacks(tick);
		post(tick);
	}

	@Override
	protected void onDetachedFromWindow() {
		running = false;
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Subtracting the stroke width keeps the circle's outline inside the view.
		float radius = Math.min(cx, cy) - facePaint.getStrokeWidth();
		canvas.drawCircle(cx, cy, radius, facePaint);
		for (int i = 0; i < 12; i++) {
			double angle = Math.toRadians(i * 30);
			canvas.drawLine(cx + (float) Math.sin(angle) * radius * 0.85f, cy - (float) Math.cos(angle) * radius * 0.85f,
					cx + (float) Math.sin(angle) * radius, cy - (float) Math.cos(angle) * radius, facePaint);
		}
		// Example: 75 s after start, seconds % 60 is 15, which gives 90 degrees; with sin for x
		// and minus cos for y, the hand points right, to three o'clock. When not running, it
		// points straight up.
		long seconds = running ? (SystemClock.elapsedRealtime() - startTime) / 1000 : 0;
		double hand = Math.toRadians((seconds % 60) * 6);
		canvas.drawLine(cx, cy, cx + (float) Math.sin(hand) * radius * 0.8f, cy - (float) Math.cos(hand) * radius * 0.8f,
				handPaint);
	}
}
