/*
 * Lists one category's products, two per row. The area, category id and category name come from
 * the arguments. getProducts runs on a worker thread, and setData pairs the result into ProductDuo
 * rows. The adapter is created on the first load and refilled on later ones through update().
 */
package com.hb.coffee;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hb.coffee.adapters.ProductAdapter;
import com.hb.coffee.model.Product;
import com.hb.coffee.model.ProductDuo;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of one category, two a row; a branded product (one with a label) gets a row of its own.
 */
public class ProductListingFragment extends BaseFragment {

	private Coffee coffee;
	private String areaId, categoryId, categoryName;
	private ListView listView;
	private TextView txtNoData;
	private ProductAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_product_listing, container, false);
		coffee = (Coffee) getActivity().getApplication();
		Bundle bundle = getArguments();
		if (bundle != null) {
			areaId = bundle.getString("areaId");
			categoryId = bundle.getString("categoryId");
			categoryName = bundle.getString("categoryName");
		}
		((TextView) rootView.findViewById(R.id.txtTitle)).setText(categoryName);
		listView = (ListView) rootView.findViewById(R.id.listView);
		txtNoData = (TextView) rootView.findViewById(R.id.txtNoData);
		getDataFromServer();
		return rootView;
	}

	private void getDataFromServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Product> products = AteaFacilityServer.getProducts(areaId, categoryId, coffee, coffee);
				// The result is dropped if the fragment was detached while loading.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setData(products);
						}
					});
				}
			}
		}).start();
	}

	private void setData(List<Product> products) {
		List<ProductDuo> productDuos = new ArrayList<ProductDuo>();
		int brandedCount = 0;
		// A row holding one unlabelled product that is waiting for a second.
		ProductDuo open = null;
		for (Product product : products) {
			ProductDuo productDuo = new ProductDuo();
			// A labelled product always gets a row of its own and leaves open untouched, so a
			// later unlabelled product can still fill the earlier half row. For example, plain P1,
			// branded B, plain P2 give rows [P1, P2] then [B].
			if (!TextUtils.isEmpty(product.getProductLable())) {
				productDuo.setContainsBranded(true);
				// Counts labelled products, which is also the number of branded rows.
				brandedCount++;
			} else if (open != null) {
				open.getProducts().add(product);
				open = null;
				continue;
			} else {
				open = productDuo;
			}
			productDuo.getProducts().add(product);
			productDuos.add(productDuo);
		}
		// The empty-data text shows only when no products came back.
		txtNoData.setVisibility(productDuos.isEmpty() ? View.VISIBLE : View.GONE);
		// Later loads refill the same adapter instead of setting a new one.
		if (adapter == null) {
			adapter = new ProductAdapter(this, productDuos, brandedCount, areaId, categoryId, categoryName);
			listView.setAdapter(adapter);
		} else {
			adapter.setAdapterData(productDuos, brandedCount, areaId, categoryId, categoryName);
		}
	}

	@Override
	public void update() {
		getDataFromServer();
	}
}
