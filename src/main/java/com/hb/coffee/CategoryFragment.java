/*
 * Shows one area's product categories in a grid with a cover image and a search box, and opens a
 * product list when a category is picked. The area id and name come from the arguments. Categories
 * are read from the local SQLite helper, filtered and sorted, shown at once, and read again from
 * the database after a background server fetch returns data. A per-area visit counter in the
 * default shared preferences cycles through 1, 2 and 3, and category images are shuffled in the
 * database when it reads 2. On each resume the area's status is fetched on a background thread,
 * and a dialog appears if it is not "Active".
 */
package com.hb.coffee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.hb.coffee.adapters.CategoryAdapter;
import com.hb.coffee.model.Category;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.FragmentUtils;
import com.hb.coffee.utils.Log;
import com.hb.coffee.utils.StaticUtils;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CategoryFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	public static final String TAG = CategoryFragment.class.getSimpleName();

	private TextView txtTitle, txtNodata;
	private ImageView imgCover;
	private AutoCompleteTextView edtSearch;
	private GridView gridView;

	private Coffee coffee;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private Handler handler;

	/**
	 * categories backs the grid and the search box; newCategories holds the last server result and
	 * is only checked for being non-empty.
	 */
	private List<Category> categories, newCategories;
	private CategoryAdapter adapter;
	private String areaId, area;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_category, container,
				false);
		try {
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
		setClickEvents(rootView);
		setValues();
	}

	private void initialSetUp() {
		pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		editor = pref.edit();
		// Created on the UI thread; updateUI posts its image and adapter work through it, so that
		// work runs on the main thread.
		handler = new Handler();
		coffee = (Coffee) getActivity().getApplication();
	}

	private void getBundleData() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			areaId = bundle.getString("areaId");
			area = bundle.getString("area");
		}
	}

	private void setReferences(View rootView) {
		imgCover = (ImageView) rootView.findViewById(R.id.imgCover);
		edtSearch = (AutoCompleteTextView) rootView
				.findViewById(R.id.edtSearch);
		gridView = (GridView) rootView.findViewById(R.id.gridView1);
		txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
		txtNodata = (TextView) rootView.findViewById(R.id.txtNoData);
	}

	private void setClickEvents(View rootView) {
		rootView.findViewById(R.id.imgMenu).setOnClickListener(this);
		gridView.setOnItemClickListener(this);
		rootView.findViewById(R.id.imgSearch).setOnClickListener(this);

	}

	private void setValues() {

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The key is the area id and it defaults to 1. Stored values go 1 to 2, 2 to 3 with a
		// shuffle, then 3 back to 1, so images are shuffled on the 2nd, 5th, 8th… visit.
		int categoryVisitCount = sharedPreferences.getInt(areaId, 1);
		if (categoryVisitCount == 2) {
			shuffleCategoryImages();
		}

		if (categoryVisitCount >= 3) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(areaId, 1);
			editor.commit();
		} else {
			categoryVisitCount++;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(areaId, categoryVisitCount);
			editor.commit();
		}

		// Local data is shown first; getDataFromServer may refresh it afterwards.
		txtTitle.setText(area);
		refreshCart();
		updateUI();
		getDataFromServer();
	}

	private void shuffleCategoryImages() {

		// Runs on a plain thread so the database write stays off the UI thread. Nothing waits for
		// it, so updateUI may read categories before the shuffle ends.
		new Thread(new Runnable() {

			@Override
			public void run() {

				coffee.getMySQLiteHelper(getActivity()).shuffleCategoryImages(
						areaId);
			}
		}).start();

	}

	private void getDataFromServer() {
		// Does nothing when offline or detached. The activity is checked again inside the thread
		// because the fragment can detach while the request runs.
		if (getActivity() != null && CommonUtil.isNetworkConnected(getActivity())) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null) {
						newCategories = AteaFacilityServer.getCategories(
								areaId, coffee, getActivity());
						// The result is not shown directly: on a non-empty result updateUI reads
						// the categories from the database again on the UI thread.
						if (newCategories != null && newCategories.size() > 0
								&& getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									updateUI();
								}
							});
						}
					}
				}
			}).start();
		}

	}

	private void updateUI() {
		txtTitle.setVisibility(View.VISIBLE);
		txtNodata.setVisibility(View.GONE);

		// Read synchronously on the calling thread, which is the UI thread from both setValues and
		// the posted refresh.
		categories = coffee.getMySQLiteHelper(getActivity()).fetchCategories(
				areaId);
		if (categories != null && categories.size() > 0) {
			Log.e("Categories From DB", categories.size() + "");
			for (Iterator<Category> iterator = categories.iterator(); iterator
					.hasNext();) {
				Category category = iterator.next();
				// A category whose product count is the string "0" is dropped, while a null count
				// keeps it. Iterator.remove lets the list shrink during the walk.
				if (category.getProductCount() != null
						&& category.getProductCount().equalsIgnoreCase("0")) {
					iterator.remove();
				}
			}
			// Sorted ascending by numeric seqNo, so "10" follows "2" unlike string order; a
			// non-numeric or null seqNo throws out of updateUI.
			Collections.sort(categories, new Comparator<Category>() {
				public int compare(Category lhs, Category rhs) {
					return Integer.parseInt(lhs.getSeqNo())
							- Integer.parseInt(rhs.getSeqNo());
				}
			});
			// A zero delay still defers the image and adapter work to a later pass of the UI
			// message queue, after the current setup returns.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AQuery aQuery = new AQuery(getActivity());
					ImageOptions options = new ImageOptions();
					// The cover is cached on disk but not in memory and requested at screen width.
					options.fileCache = true;
					options.memCache = false;
					options.ratio = 1.0f;
					options.anchor = 1.0f;
					options.targetWidth = HomeActivity.screenWidth;
					try {
						// The URL comes from the area at the current area number. A missing entry
						// throws into the catch below, which also skips the adapter update.
						aQuery.id(imgCover)
								.image(coffee
										.getAreas()
										.get(coffee.getCurrentAreaNumber())
										.getImageURL(), false, true,
										options.targetWidth, 0,
										new BitmapAjaxCallback() {
											@SuppressLint("NewApi")
											public void callback(String url,
													ImageView iv, Bitmap bm,
													AjaxStatus status) {
												try {
													// A failed load or a bitmap of width 0 or less gets the placeholder
													// cover.
													if (bm == null || bm.getWidth() <= 0) {
														iv.setBackgroundResource(R.drawable.no_img_cover);
													} else {
														// setBackground exists only from API 16, so older
														// devices use setBackgroundDrawable.
														if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
															iv.setBackgroundDrawable(new BitmapDrawable(
																	bm));
														} else {
															iv.setBackground(new BitmapDrawable(
																	bm));
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
						// The grid adapter is created once; later refreshes pass the new list to
						// it.
						if (adapter == null) {
							adapter = new CategoryAdapter(getActivity(),
									categories);
							gridView.setAdapter(adapter);
						} else {
							adapter.setListData(categories);
						}
						setSearchAdapter();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0);

		} else {
			// With no categories the no-data text is shown and the title is hidden but keeps its
			// space.
			txtNodata.setVisibility(View.VISIBLE);
			txtTitle.setVisibility(View.INVISIBLE);
			txtNodata.setText("Ingen record fundet.");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgMenu:
			((HomeActivity) getActivity()).getSlidingMenu().showMenu();
			break;
		case R.id.imgSearch:
			// Closing search clears the text and shows the cart again if it has items; opening it
			// hides the cart and brings up the keyboard.
			if (edtSearch.getVisibility() == View.VISIBLE) {
				edtSearch.setText("");
				edtSearch.setVisibility(View.INVISIBLE);
				refreshCart();
			} else {
				edtSearch.setVisibility(View.VISIBLE);
				((HomeActivity) getActivity()).hideCart();
				edtSearch.requestFocus();
				CommonUtil.showKeyboard(edtSearch, getActivity());
			}
			break;
		}

	}

	private void setSearchAdapter() {
		ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(
				getActivity(), R.layout.row_autoxomplete_search, categories);
		edtSearch.setAdapter(adapter);
		edtSearch.setThreshold(0);
		edtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				CommonUtil.hideKeyboard(edtSearch, getActivity());
				// The item is taken from the dropdown's adapter rather than from categories,
				// because filtering changes positions.
				Category category = (Category) arg0.getAdapter().getItem(
						position);
				startProductListingFragment(category);
			}
		});

	}

	/**
	 * The product list is added over this fragment rather than replacing it, and goes on the back
	 * stack so Back returns here. commitAllowingStateLoss lets the commit proceed even after state
	 * has been saved.
	 */
	private void startProductListingFragment(Category category) {
		if (category != null) {
			ProductListingFragment productListingFragment = new ProductListingFragment();
			Bundle bundle = new Bundle();
			bundle.putString("areaId", areaId);
			bundle.putString("area", area);
			bundle.putString("categoryId", category.getId());
			bundle.putString("categoryName", category.getName());
			productListingFragment.setArguments(bundle);
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.enter_from_right_1,
					R.anim.exit_to_left_1, R.anim.enter_from_left_1,
					R.anim.exit_to_right_1);
			ft.addToBackStack(FavoriteFragment.class.getSimpleName());
			ft.add(R.id.container, productListingFragment)
					.commitAllowingStateLoss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Grid positions map directly onto categories, since the grid adapter was given that same
		// list.
		if (categories != null && categories.size() > 0) {
			Category category = categories.get(position);
			startProductListingFragment(category);
		}
	}

	private void refreshCart() {
		// Shows the cart with the number of orders in the current area's list; when that list is
		// null or empty the cart is left as it is.
		if (coffee.getCurrentAreaOrderList() != null
				&& coffee.getCurrentAreaOrderList().size() > 0) {
			((HomeActivity) getActivity()).showCart();
			((HomeActivity) getActivity()).setCartTotal(""
					+ coffee.getCurrentAreaOrderList().size());
		}
	}

	/**
	 * The network call runs off the UI thread and the dialog is shown on it. The application's
	 * open-dialog flag prevents stacking a second dialog.
	 */
	private void checkForAreaStatus() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null
						&& CommonUtil.isNetworkConnected(getActivity())) {
					final String statusAfterResume = AteaFacilityServer
							.getCategoriesResumeStatus(areaId, coffee,
									getActivity());
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!statusAfterResume.equalsIgnoreCase("Active")
										&& !coffee.isAreaInActiveDialogOpen()) {
									StaticUtils
											.showAreaUnAvailableDialog(getActivity());
								}
							}
						});
					}
				}
			}
		}).start();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG + area, "onAttach");
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		Log.i(TAG + area, "onCreate");
	}

	@Override
	public void onActivityCreated(Bundle saved) {
		super.onActivityCreated(saved);
		Log.i(TAG + area, "onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG + area, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment name is recorded on the application before the area status check starts.
		coffee.setSelectedFragment(CategoryFragment.class.getSimpleName());
		checkForAreaStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG + area, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG + area, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle toSave) {
		Log.i(TAG + area, "onSaveinstanceState");
	}

	/**
	 * Refreshes from the database first, then from the server when online.
	 */
	@Override
	public void update() {
		Log.e(TAG, "update()");
		updateUI();
		getDataFromServer();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;
		// When the shared flag is set, a zero-length empty animation replaces the transition so
		// fragment changes appear instantly.
		if (FragmentUtils.sDisableFragmentAnimations) {
			animation = new Animation() {
			};
			animation.setDuration(0);
		} else {
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}

		return animation;
	}
}
