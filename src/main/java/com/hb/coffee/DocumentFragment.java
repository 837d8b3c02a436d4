/*
 * Shows one document passed in the arguments: its title in a text view and its HTML content in a
 * web view, with a menu button that opens the sliding menu.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.hb.coffee.model.Document;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

public class DocumentFragment extends BaseFragment implements View.OnClickListener {

	private View rootView;
	private Document document;
	private WebView webView;
	private TextView txtTitle;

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

	/**
	 * setReferences must run before setValues, which writes to the web view and the title view.
	 */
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

	private void getBundleData() {
		Bundle bundle = getArguments();

		if (bundle != null) {
			// Without a "doc" argument document stays null, so setValues throws. onCreateView
			// catches that and returns the view unfilled.
			document = (Document) bundle.getSerializable("doc");
		}
	}

	private void setReferences(View rootView) {
		webView = (WebView) rootView.findViewById(R.id.webView);
		txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
	}

	private void setClickEvents() {
		rootView.findViewById(R.id.imgMenu).setOnClickListener(this);
	}

	private void setValues() {
		txtTitle.setText(document.getTitle());
		// The content is loaded as an HTML string with UTF-8 encoding, not from a URL, so a "#" or
		// "%" in it is plain text.
		webView.loadDataWithBaseURL(null, document.getContent(), "text/html", "utf-8", null);
	}
	@Override
	public void onResume() {
		// An empty name is stored as the selected fragment while a document is showing.
		super.onResume();
		((Coffee)getActivity().getApplication()).setSelectedFragment("");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgMenu:
			((HomeActivity) getActivity()).getSlidingMenu().showMenu();
			break;
		}
	}

	@Override
	public void update() {
	}
}
