package com.hb.coffee;

import com.hb.lib.coffee.BaseFragment;

/**
 * The user's favourite products.
 */
public class FavoriteFragment extends BaseFragment {

	@Override
	public void update() {
	}
}
