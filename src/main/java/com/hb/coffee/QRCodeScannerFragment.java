/*
 * Turns a tap on a full-screen prompt into a camera scan, and a scanned machine code into a
 * VoucherFragment whose arguments are that code's seven string fields. Parsing happens on the UI
 * thread. Text that is not JSON, or that lacks a key, shows a dialog and opens nothing.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hb.coffee.utils.CommonUtil;
import com.hb.lib.coffee.BaseFragment;
import com.hb.stub.camera.Camera;

import org.json.JSONObject;

/**
 * Scans a vending machine's QR code and opens its payment screen. Tapping the screen asks the camera for the text
 * of the code in front of it and hands it to {@link #onScanned(String)}. A machine's code is a JSON object with the
 * Strings "model", "spotLocation", "imei", "tenant", "userName", "password" and "baseURL" (the machine's facility
 * service).
 */
public class QRCodeScannerFragment extends BaseFragment {

	/**
	 * Copied from the code into the voucher's arguments under the same names.
	 */
	private static final String[] KEYS = { "model", "spotLocation", "imei", "tenant", "userName", "password", "baseURL" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((HomeActivity) getActivity()).hideCart();
		TextView txtScan = new TextView(getActivity());
		txtScan.setGravity(Gravity.CENTER);
		txtScan.setText("Scan QR-koden på automaten");
		txtScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null result is ignored and leaves the prompt as it was.
				String text = Camera.scan();
				if (text != null) {
					onScanned(text);
				}
			}
		});
		return txtScan;
	}

	@Override
	public void update() {
	}

	/** A machine's code opens VoucherFragment on the back stack; any other code is refused. */
	private void onScanned(String text) {
		Bundle bundle = new Bundle();
		// getString throws when a key is missing, so all seven keys must be present. A code
		// missing any one is refused whole and is never passed on partly filled.
		try {
			JSONObject code = new JSONObject(text);
			for (String key : KEYS) {
				bundle.putString(key, code.getString(key));
			}
		} catch (Exception e) {
			CommonUtil.showAteaDialog("Vi gør opmærksom på...", "QR-koden tilhører ikke en automat.", -1, getActivity(), true);
			return;
		}
		VoucherFragment voucherFragment = new VoucherFragment();
		voucherFragment.setArguments(bundle);
		// Replaces the scanner but records the change on the back stack, so a pop brings the
		// scanner back.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, voucherFragment)
				.addToBackStack(null).commit();
	}
}
