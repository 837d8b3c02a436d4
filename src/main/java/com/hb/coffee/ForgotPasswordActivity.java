/*
 * Sends a user name or e-mail to the backend through AteaFacilityServer.forgotPassword on a worker
 * thread, with a loading overlay over the screen meanwhile. When the call returns, the overlay
 * goes and the message held by the Coffee application is shown in an alert. The call's result is
 * kept in success, which decides whether OK on that alert closes the screen.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.BaseActivity;
import com.hb.lib.coffee.Coffee;

/**
 * Asks the backend for a new password for a user name or e-mail.
 */
public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

	private EditText edtUserName;
	private View loadingLayout;
	/**
	 * Result of the last request. It is written by the worker thread before the alert is posted
	 * and read by onAlertOK when the user taps OK.
	 */
	private boolean success;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		loadingLayout = findViewById(R.id.loadingLayout);
		findViewById(R.id.btnSend).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Trimmed first, so input of only spaces counts as empty and is refused before any request
		// is made.
		final String userName = edtUserName.getText().toString().trim();
		if (TextUtils.isEmpty(userName)) {
			showAlert("Atea Facility", "Indtast et brugernavn eller en email.", true);
			return;
		}
		final Coffee coffee = (Coffee) getApplication();
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A blocking network call, so it runs off the UI thread. The alert below shows
				// coffee.getMessage() as it stands after this call has returned.
				success = AteaFacilityServer.forgotPassword(userName, coffee);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						showAlert("Atea Facility", coffee.getMessage(), true);
					}
				});
			}
		}).start();
	}

	/** OK after a request that went through returns to the login screen. */
	@Override
	public void onAlertOK() {
		if (success) {
			finish();
		}
	}

	@Override
	public void onAlertCancel() {
	}
}
