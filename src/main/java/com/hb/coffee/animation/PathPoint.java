/*
 * Holds one segment of an AnimatorPath in public mutable fields that PathEvaluator reads directly;
 * instances are made only through moveTo and curveTo.
 */
package com.hb.coffee.animation;

/**
 * One step of an AnimatorPath: its end point (mX, mY), how it is reached (a move or a cubic
 * Bézier curve) and, for a curve, its two control points.
 */
public class PathPoint {

	public static final int MOVE = 0;
	public static final int CURVE = 1;

	public float mX, mY;
	public float mControl0X, mControl0Y;
	public float mControl1X, mControl1Y;
	public int mOperation;

	/**
	 * For a MOVE point the control-point fields stay 0, and PathEvaluator ignores them because it
	 * reads them only for CURVE.
	 */
	private PathPoint(int operation, float x, float y) {
		mOperation = operation;
		mX = x;
		mY = y;
	}

	private PathPoint(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
		this(CURVE, x, y);
		mControl0X = c0X;
		mControl0Y = c0Y;
		mControl1X = c1X;
		mControl1Y = c1Y;
	}

	public static PathPoint moveTo(float x, float y) {
		return new PathPoint(MOVE, x, y);
	}

	public static PathPoint curveTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
		return new PathPoint(c0X, c0Y, c1X, c1Y, x, y);
	}
}
