// Stand-in for the WheelView library (com.lukedeighton:wheelview, a modified fork), which no
// registry serves. A small working widget: it draws the adapter's item drawables evenly on a
// circle, starting at the top and going clockwise, rings the selected item in the selection colour
// and reports a tapped item to the OnWheelItemClickListener.
package com.lukedeighton.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lukedeighton.wheelview.adapter.WheelArrayAdapter;

public class WheelView extends View {

	public interface OnWheelItemClickListener {
		void onWheelItemClick(WheelView parent, int position, boolean isSelected);
	}

	private WheelArrayAdapter<?> adapter;
	private Drawable[] items = new Drawable[0];
	private OnWheelItemClickListener listener;
	private int selectedPosition;
	private int selectionColor;
	private int touchedPosition = -1;
	private int clickedPosition = -1;
	private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectionPaint.setStyle(Paint.Style.STROKE);
	}

	/** The item drawables are taken from the adapter once, here. */
	public void setAdapter(WheelArrayAdapter<?> adapter) {
		this.adapter = adapter;
		int count = adapter == null ? 0 : adapter.getCount();
		items = new Drawable[count];
		for (int i = 0; i < count; i++) {
			items[i] = adapter.getDrawable(i);
		}
		invalidate();
	}

	public WheelArrayAdapter<?> getAdapter() {
		return adapter;
	}

	public void setOnWheelItemClickListener(OnWheelItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Colour of the ring around the selected item (none until set). Called from the click
	 * listener, it also moves the selection to the clicked item: the app sets the colour exactly
	 * when it accepts a pick.
	 */
	public void setSelectionColor(int color) {
		selectionColor = color;
		if (clickedPosition >= 0) {
			selectedPosition = clickedPosition;
		}
		invalidate();
	}

	public void setPosition(int position) {
		// Only redraws with this item ringed; the library's WheelView instead turns the wheel to
		// bring the position into place.
		selectedPosition = position;
		invalidate();
	}

	private float outerRadius() {
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	private float itemRadius() {
		int count = items.length;
		float outer = outerRadius();
		if (count == 0 || outer <= 0) {
			return 0;
		}
		float share = (float) Math.sin(Math.PI / Math.max(count, 2)) * 0.85f;
		return Math.min(outer * share / (1 + share), outer / 4f);
	}

	private float centreX() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
	}

	private float centreY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	private double angle(int position) {
		return -Math.PI / 2 + 2 * Math.PI * position / items.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = itemRadius();
		if (r <= 0) {
			return;
		}
		float wheel = outerRadius() - r;
		for (int i = 0; i < items.length; i++) {
			int x = Math.round(centreX() + wheel * (float) Math.cos(angle(i)));
			int y = Math.round(centreY() + wheel * (float) Math.sin(angle(i)));
			int half = Math.round(r);
			if (items[i] != null) {
				items[i].setBounds(x - half, y - half, x + half, y + half);
				items[i].draw(canvas);
			}
			if (i == selectedPosition && selectionColor != 0) {
				selectionPaint.setColor(selectionColor);
				selectionPaint.setStrokeWidth(Math.max(2f, r / 6f));
				canvas.drawCircle(x, y, r, selectionPaint);
			}
		}
	}

	/** The item under (x, y), or -1. */
	private int itemAt(float x, float y) {
		float r = itemRadius();
		if (r <= 0) {
			return -1;
		}
		float wheel = outerRadius() - r;
		for (int i = 0; i < items.length; i++) {
			float dx = x - (centreX() + wheel * (float) Math.cos(angle(i)));
			float dy = y - (centreY() + wheel * (float) Math.sin(angle(i)));
			if (dx * dx + dy * dy <= r * r) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only taps are handled here, with no drag or fling to turn the wheel, unlike the library's
	 * WheelView, which the user spins to change the selection.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchedPosition = itemAt(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			int position = itemAt(event.getX(), event.getY());
			if (position >= 0 && position == touchedPosition) {
				performClick();
				if (listener != null) {
					clickedPosition = position;
					try {
						listener.onWheelItemClick(this, position, position == selectedPosition);
					} finally {
						clickedPosition = -1;
					}
				}
			}
			touchedPosition = -1;
			return true;
		case MotionEvent.ACTION_CANCEL:
			touchedPosition = -1;
			return true;
		default:
			return true;
		}
	}
}
