/*
 * Subclasses supply the OK and cancel callbacks that showAlert calls into; showAlertWithListener
 * instead takes its action with each call.
 */
package com.hb.lib.coffee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base of the start, login and register screens: their alerts.
 */
public abstract class BaseActivity extends FragmentActivity {

	public abstract void onAlertOK();

	public abstract void onAlertCancel();

	/** One-button alert; OK calls {@link #onAlertOK()}. */
	public void showAlert(String title, String message, boolean cancelable) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onAlertOK();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Runs only when a cancelable alert is backed out of, never after OK, so
						// each alert ends in at most one of the two callbacks.
						onAlertCancel();
					}
				}).show();
	}

	/** Alert with one button that runs the listener, then dismisses. */
	public void showAlertWithListener(String title, String message, String buttonText, boolean cancelable,
			final View.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No view was clicked, so the listener receives null as its view.
						listener.onClick(null);
					}
				}).show();
	}
}
