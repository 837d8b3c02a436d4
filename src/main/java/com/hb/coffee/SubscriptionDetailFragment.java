/*
 * Shows one Subscription passed in the fragment arguments under the key subscription: its name
 * goes in the title and its content string is rendered as HTML in the WebView, while the cart and
 * the menu icon are hidden. initComponent must read the bundle and look up the views before
 * setValues uses them.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hb.coffee.model.Subscription;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

public class SubscriptionDetailFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private WebView webView;
	private TextView txtTitle;
	private Subscription subscription;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			rootView = inflater.inflate(R.layout.fragment_document, container, false);
			initComponent(rootView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	private void initComponent(View rootView) {
		initialSetUp();
		getBundleData();
		setReferences(rootView);
		setClickEvents();
		setValues();

	}

	private void initialSetUp() {
		((HomeActivity) getActivity()).hideCart();
	}

	/**
	 * Expects arguments holding a Serializable Subscription; without them getArguments() returns
	 * null and the exception is caught in onCreateView, leaving the inflated view unfilled.
	 */
	private void getBundleData() {
		subscription = (Subscription) getArguments().getSerializable("subscription");
	}


	private void setReferences(View view) {
		webView = (WebView) rootView.findViewById(R.id.webView);
		txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
		ImageView imgMenu = (ImageView) rootView.findViewById(R.id.imgMenu);
		imgMenu.setVisibility(View.GONE);
	}

	private void setClickEvents() {
		ImageView imgMenu = (ImageView) rootView.findViewById(R.id.imgMenu);
		imgMenu.setOnClickListener(this);
	}

	private void setValues() {
		txtTitle.setText(subscription.getName());
		// The content is loaded as an in-memory UTF-8 HTML string rather than fetched from a URL.
		webView.loadDataWithBaseURL(null, subscription.getContent(), "text/html", "UTF-8", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		Coffee coffee = (Coffee) getActivity().getApplication();
		coffee.setSelectedFragment("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgMenu:
				break;
		}
	}

	@Override
	public void update() {

	}
}
