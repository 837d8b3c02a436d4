/*
 * Collects the points of a motion path in the order they are added: moveTo gives the start, and
 * each curveTo adds a segment ending at its own point.
 */
package com.hb.coffee.animation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A path for ObjectAnimator.ofObject: the PathPoints, in order, are interpolated by PathEvaluator.
 */
public class AnimatorPath {

	private final List<PathPoint> points = new ArrayList<PathPoint>();

	/** The start point. */
	public void moveTo(float x, float y) {
		points.add(PathPoint.moveTo(x, y));
	}

	/** A cubic Bézier segment from the previous point to (x, y). */
	public void curveTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
		points.add(PathPoint.curveTo(c0X, c0Y, c1X, c1Y, x, y));
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public Collection<PathPoint> getPoints() {
		return points;
	}
}
