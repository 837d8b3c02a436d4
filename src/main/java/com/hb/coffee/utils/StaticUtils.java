/*
 * Two unrelated UI helpers: a closed-area alert that raises a flag on the Coffee application
 * object while the dialog exists, and open and close slides for one panel. The two slides share
 * the panel's animator, and each cancels the other's slide before starting its own.
 */
package com.hb.coffee.utils;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import com.hb.coffee.HomeActivity;
import com.hb.lib.coffee.Coffee;

/**
 * The "area unavailable" dialog and the sliding payment panel.
 */
public class StaticUtils {

	private static final long SLIDE_DURATION = 300;

	/**
	 * Tells the user that the current area is closed. Coffee's areaInActiveDialogOpen flag is set
	 * while the dialog shows; OK opens the side menu, where another area can be chosen.
	 */
	public static void showAreaUnAvailableDialog(final Activity activity) {
		// A finishing activity can no longer show a window, so the method returns before the flag
		// is touched.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final Coffee coffee = (Coffee) activity.getApplication();
		// Raised before show() and lowered only by the dismiss listener, which runs however the
		// dialog closes, so the flag spans exactly the dialog's lifetime.
		coffee.setAreaInActiveDialogOpen(true);
		new AlertDialog.Builder(activity)
				.setTitle("Vi gør opmærksom på...")
				.setMessage("Området er lukket i øjeblikket. Vælg et andet område i menuen.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (activity instanceof HomeActivity) {
							((HomeActivity) activity).showMenu();
						}
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						coffee.setAreaInActiveDialogOpen(false);
					}
				})
				.show();
	}

	/** Makes the panel VISIBLE and slides it in from the right edge (width px away). */
	public static void btnOpenListRowByClicked(Activity activity, RelativeLayout view, int width,
			Animator.AnimatorListener listener) {
		view.animate().cancel();
		// Starts width pixels to the right and animates back to 0; e.g. width 720 moves the panel
		// from x=720 to x=0 over SLIDE_DURATION ms.
		view.setTranslationX(width);
		view.setVisibility(View.VISIBLE);
		view.animate().translationX(0).setDuration(SLIDE_DURATION).setListener(listener);
	}

	/** Slides the panel out to the right (width px) and then makes it GONE. */
	public static void btnCloseListRowByClicked(Activity activity, final RelativeLayout view, int width,
			Animator.AnimatorListener listener) {
		view.animate().cancel();
		view.animate().translationX(width).setDuration(SLIDE_DURATION).setListener(listener)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						// withEndAction does not run for a cancelled slide, so an open that
						// interrupts this leaves the panel visible. Resetting the translation
						// leaves the hidden panel at its rest position.
						view.setVisibility(View.GONE);
						view.setTranslationX(0);
					}
				});
	}
}
