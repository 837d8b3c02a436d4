/*
 * One process-wide static flag that any code may set or read directly.
 */
package com.hb.coffee.utils;

/**
 * While sDisableFragmentAnimations is true, fragments use zero-length transitions.
 */
public class FragmentUtils {

	public static boolean sDisableFragmentAnimations;
}
