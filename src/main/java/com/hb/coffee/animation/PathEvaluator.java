/*
 * Computes the animated position between two path points for a fraction t from 0 to 1. The curve's
 * control points are read from the end point, and the curve starts at the previous point's end.
 */
package com.hb.coffee.animation;

import android.animation.TypeEvaluator;

/**
 * Interpolates between two consecutive PathPoints: along the cubic Bézier curve when the end
 * point is a curve, else on the straight line.
 */
public class PathEvaluator implements TypeEvaluator<PathPoint> {

	@Override
	public PathPoint evaluate(float t, PathPoint startValue, PathPoint endValue) {
		float x, y;
		if (endValue.mOperation == PathPoint.CURVE) {
			float u = 1 - t;
			// Cubic Bernstein weights, which always sum to 1; at t = 0.5 they are 0.125, 0.375,
			// 0.375, 0.125.
			float b0 = u * u * u;
			float b1 = 3 * u * u * t;
			float b2 = 3 * u * t * t;
			float b3 = t * t * t;
			x = b0 * startValue.mX + b1 * endValue.mControl0X + b2 * endValue.mControl1X + b3 * endValue.mX;
			y = b0 * startValue.mY + b1 * endValue.mControl0Y + b2 * endValue.mControl1Y + b3 * endValue.mY;
		} else {
			x = startValue.mX + t * (endValue.mX - startValue.mX);
			y = startValue.mY + t * (endValue.mY - startValue.mY);
		}
		return PathPoint.moveTo(x, y);
	}
}
