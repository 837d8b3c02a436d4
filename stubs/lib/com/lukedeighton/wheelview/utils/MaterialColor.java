// Stand-in for the WheelView library (com.lukedeighton:wheelview, a modified fork), which no
// registry serves. Picks a random colour from its own palette of material "_500" colours.
package com.lukedeighton.wheelview.utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import android.content.Context;

public class MaterialColor {

	private static final Map<String, Integer> PALETTE = new LinkedHashMap<String, Integer>();
	static {
		PALETTE.put("red_500", 0xFFF44336);
		PALETTE.put("pink_500", 0xFFE91E63);
		PALETTE.put("purple_500", 0xFF9C27B0);
		PALETTE.put("deep_purple_500", 0xFF673AB7);
		PALETTE.put("indigo_500", 0xFF3F51B5);
		PALETTE.put("blue_500", 0xFF2196F3);
		PALETTE.put("light_blue_500", 0xFF03A9F4);
		PALETTE.put("cyan_500", 0xFF00BCD4);
		PALETTE.put("teal_500", 0xFF009688);
		PALETTE.put("green_500", 0xFF4CAF50);
		PALETTE.put("light_green_500", 0xFF8BC34A);
		PALETTE.put("lime_500", 0xFFCDDC39);
		PALETTE.put("yellow_500", 0xFFFFEB3B);
		PALETTE.put("amber_500", 0xFFFFC107);
		PALETTE.put("orange_500", 0xFFFF9800);
		PALETTE.put("deep_orange_500", 0xFFFF5722);
		PALETTE.put("brown_500", 0xFF795548);
		PALETTE.put("grey_500", 0xFF9E9E9E);
		PALETTE.put("blue_grey_500", 0xFF607D8B);
	}

	private static final Random RANDOM = new Random();

	/** A random palette entry whose name matches regex; any entry if none matches. */
	public static Map.Entry<String, Integer> random(Context context, String regex) {
		// The context is ignored and only this fixed palette is searched, whereas the library
		// looks the colours up by name among the app's colour resources.
		List<Map.Entry<String, Integer>> matching = new ArrayList<Map.Entry<String, Integer>>();
		for (Map.Entry<String, Integer> entry : PALETTE.entrySet()) {
			try {
				if (entry.getKey().matches(regex)) {
					matching.add(entry);
				}
			} catch (RuntimeException e) {
				// An invalid pattern matches nothing.
			}
		}
		if (matching.isEmpty()) {
			matching.addAll(PALETTE.entrySet());
		}
		Map.Entry<String, Integer> entry = matching.get(RANDOM.nextInt(matching.size()));
		return new AbstractMap.SimpleImmutableEntry<String, Integer>(entry);
	}
}
