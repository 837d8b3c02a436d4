/*
 * Lists the subscriptions of the current location: it first fills the list from the local
 * database, then 600 ms later fetches subscriptions from the server on a worker thread and, when
 * that call returns any, rereads the database on the UI thread. Each refresh builds a new
 * SubscriptionAdapter from the database rows, not from the fetched list, and toggles the no-data
 * text. getActivity() is checked because the fragment may be detached by the time the fetch
 * finishes.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hb.coffee.adapters.SubscriptionAdapter;
import com.hb.coffee.model.Subscription;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.FragmentUtils;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubscriptionFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Rows read from the database and sorted by subscribed status; the list the adapter shows.
	 */
	private List<Subscription> subscriptions;
	private View rootView;
	private TextView txtNoData;
	private ListView listView;
	private SubscriptionAdapter adapter;
	private Coffee coffee;
	public View loadingLayout;
	/**
	 * Last server result; only its size is used, to decide whether to redraw.
	 */
	private List<Subscription> newSubscriptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			rootView = inflater.inflate(R.layout.fragment_subscription, container, false);
			initComponent(rootView);


		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	private void initComponent(View rootView) {
		initialSetUp();
		setReferences(rootView);
		setClickEvents();
		setValues();
	}

	private void initialSetUp() {
		((HomeActivity) getActivity()).hideCart();
		coffee = (Coffee) getActivity().getApplication();
	}


	private void setReferences(View view) {
		listView = (ListView) rootView.findViewById(R.id.listView1);
		txtNoData = (TextView) rootView.findViewById(R.id.txtNoData);
		loadingLayout = rootView.findViewById(R.id.loadingLayout);
	}

	private void setClickEvents() {
		ImageView imgMenu = (ImageView) rootView.findViewById(R.id.imgMenu);
		imgMenu.setOnClickListener(this);
	}

	/**
	 * Cached rows appear at once; the server fetch is posted 600 ms later on the UI thread's
	 * handler, and loadData itself moves the network call to a new thread.
	 */
	private void setValues() {

		setDataFromDB();
		Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					loadData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 600);
	}

	private void setDataFromDB() {
		subscriptions = coffee.getMySQLiteHelper(getActivity()).fetchSubscriptions(coffee.getLocationId());
		if (subscriptions != null && subscriptions.size() > 0) {
			// Sorts in place by the ascending natural order of each subscription's subscribed
			// status, before the adapter is built.
			Collections.sort(subscriptions, new Comparator<Subscription>() {
				@Override
				public int compare(final Subscription object1, final Subscription object2) {
					return object1.getUserSubscribedStatus().compareTo(object2.getUserSubscribedStatus());
				}
			});
			adapter = new SubscriptionAdapter(this, subscriptions, coffee);
			listView.setAdapter(adapter);
			txtNoData.setVisibility(View.GONE);
		} else {
			txtNoData.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		coffee.setSelectedFragment("Abonnementer");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void loadData() {
		// Does nothing offline or when detached; the loading layout is hidden only when the server
		// returns at least one subscription, so it stays visible after an empty or failed fetch.
		if (getActivity() != null && CommonUtil.isNetworkConnected(getActivity())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						newSubscriptions = AteaFacilityServer.getSubscriptions((Coffee) getActivity().getApplication(), getActivity());
						if (newSubscriptions.size() > 0 && getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										loadingLayout.setVisibility(View.GONE);
										setDataFromDB();
										Log.e("Subscriptions Size", "" + subscriptions.size());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}


	/**
	 * Same steps as loadData: fetch on a new thread, then reread the database on the UI thread
	 * when anything came back.
	 */
	public void loadDataFirstTime() {
		if (getActivity() != null && CommonUtil.isNetworkConnected(getActivity())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						newSubscriptions = AteaFacilityServer.getSubscriptions((Coffee) getActivity().getApplication(), getActivity());
						if (newSubscriptions.size() > 0 && getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										loadingLayout.setVisibility(View.GONE);
										setDataFromDB();
										Log.e("Subscriptions Size", "" + subscriptions.size());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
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
		// Redraws from the database without calling the server.
		setDataFromDB();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// When FragmentUtils.sDisableFragmentAnimations is set, an empty Animation with zero
		// duration replaces the transition, so the fragment appears without animation.
		Animation animation;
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
