package com.hb.lib.coffee;

import android.support.v4.app.Fragment;

/**
 * Base of the screens shown in HomeActivity's container.
 */
public abstract class BaseFragment extends Fragment {

	/** Refreshes the screen. */
	public abstract void update();
}
