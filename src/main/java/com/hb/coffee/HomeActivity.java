/*
 * Hosts the main screen: a fragment container, a side menu built from the current location's areas
 * and a set of fixed screens, and a cart button with a count badge. Fragments call back into it to
 * show or hide the cart, set the per-area unit badges and start or end a basket session. The
 * session is a 15-minute timer on sessionHandler. When it fires, or on logout, every cart is
 * cleared locally and its units are released to stock on a worker thread. Back is handed to
 * certain screens by broadcast, chosen by coffee.getSelectedFragment().
 */
package com.hb.coffee;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hb.coffee.carcharging.ChargingPointsFragment;
import com.hb.coffee.carcharging.ChargingStopFragment;
import com.hb.coffee.meetingroom.MeetingRoomFragment;
import com.hb.coffee.model.Area;
import com.hb.coffee.model.CarChargingPosts;
import com.hb.coffee.model.Document;
import com.hb.coffee.model.Location;
import com.hb.coffee.model.Product;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.lib.coffee.Coffee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The main screen: a top bar with the menu and cart buttons, the fragment container and the side menu.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Static, so it holds the width in pixels of the most recently created HomeActivity.
	 */
	public static int screenWidth;

	private Coffee coffee;
	private View menuLayout, btnCart;
	private LinearLayout lnrMenu;
	private TextView txtCartCount;
	/** The count badges of the area entries, by area number. */
	private final List<TextView> menuCounts = new ArrayList<TextView>();
	/** How long a basket keeps its reserved stock. */
	private static final long SESSION_MILLIS = 15 * 60 * 1000;
	/**
	 * Created along with the activity on the UI thread, so sessionExpiry runs there and may touch
	 * views. Every post first removes the pending one, so at most one expiry is ever waiting.
	 */
	private final Handler sessionHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		coffee = (Coffee) getApplication();
		menuLayout = findViewById(R.id.menuLayout);
		lnrMenu = (LinearLayout) findViewById(R.id.lnrMenu);
		btnCart = findViewById(R.id.btnCart);
		txtCartCount = (TextView) findViewById(R.id.txtCartCount);
		findViewById(R.id.btnMenu).setOnClickListener(this);
		btnCart.setOnClickListener(this);
		// Only local broadcasts of "update_data" reach this receiver. onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateData, new IntentFilter("update_data"));
		menuLayout.setOnClickListener(this);
		// The screen opens with the cart hidden and the menu built and shown, so the side menu is
		// the first thing the user sees.
		hideCart();
		refresh();
		showMenu();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMenu:
			if (menuLayout.getVisibility() == View.VISIBLE) {
				hideMenu();
			} else {
				showMenu();
			}
			break;
		case R.id.menuLayout:
			hideMenu();
			break;
		case R.id.btnCart:
			// Tells listeners of "OnOrderFragmentEnter" first. It then adds the basket on top of
			// the current screen instead of replacing it, with a back-stack entry, so a pop
			// returns to the screen below.
			sendBroadcast(new Intent("OnOrderFragmentEnter"));
			getSupportFragmentManager().beginTransaction().addToBackStack(OrderFragment.class.getSimpleName())
					.add(R.id.container, new OrderFragment()).commit();
			break;
		default:
			break;
		}
	}

	/** The basket was emptied: the cart button goes. */
	private final BroadcastReceiver updateData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideCart();
		}
	};

	@Override
	protected void onDestroy() {
		// Removing the pending expiry keeps it from running after the activity is gone. The carts
		// and reserved stock are not released here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateData);
		sessionHandler.removeCallbacks(sessionExpiry);
		super.onDestroy();
	}

	/** The side menu. */
	public HomeActivity getSlidingMenu() {
		// Returns the activity itself, which offers showMenu and hideMenu.
		return this;
	}

	public void showMenu() {
		menuLayout.setVisibility(View.VISIBLE);
	}

	public void hideMenu() {
		menuLayout.setVisibility(View.GONE);
	}

	/** Rebuilds the side menu: the user, the areas of the chosen location, then the other screens. */
	public void refresh() {
		// Starts from an empty menu so repeated calls do not add duplicate rows.
		lnrMenu.removeAllViews();
		// Cleared together with the rows, so that index i again matches area i when the badges are
		// re-added below.
		menuCounts.clear();
		// Copies into coffee the areas of the location whose id equals coffee.getLocationId(). If
		// no location matches, coffee keeps the areas it already had.
		for (Location location : coffee.getMySQLiteHelper(this).fetchAllLocations()) {
			if (location.getId().equals(coffee.getLocationId())) {
				coffee.setAreas(location.getAreas());
			}
		}
		// Header row with the user's name and location on two lines. It has no listener, so
		// tapping it does nothing.
		addMenuEntry(coffee.getName() + "\n" + (coffee.getLocation() == null ? "" : coffee.getLocation()), null);
		List<Area> areas = coffee.getAreas();
		for (int i = 0; i < areas.size(); i++) {
			// Captured for each iteration, so each row's listener opens its own area index.
			final int areaNumber = i;
			// An area named exactly "Meeting Room" opens the meeting-room booking instead of a
			// category list, and is shown under a Danish title.
			final boolean meetingRoom = "Meeting Room".equals(areas.get(i).getName());
			// Badges are added in area order, so menuCounts.get(i) always belongs to areas.get(i).
			menuCounts.add(addMenuEntry(meetingRoom ? "Møderumsbooking" : areas.get(i).getName(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (meetingRoom) {
						showScreen(new MeetingRoomFragment());
					} else {
						showArea(areaNumber);
					}
				}
			}));
		}
		addMenuEntry("Favoritter", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new FavoriteFragment());
			}
		});
		addMenuEntry("Ordrehistorik", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new OrderHistoryFragment());
			}
		});
		addMenuEntry("Profil", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new ProfileFragment());
			}
		});
		addMenuEntry("Lokation", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new LocationFragment());
			}
		});
		addMenuEntry("Abonnementer", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new SubscriptionFragment());
			}
		});
		// One row per document held by coffee. Each row passes its Document to DocumentFragment
		// under "doc".
		for (final Document document : coffee.getDocuments()) {
			addMenuEntry(document.getTitle(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DocumentFragment fragment = new DocumentFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("doc", document);
					fragment.setArguments(bundle);
					showScreen(fragment);
				}
			});
		}
		addMenuEntry("Notifikationer", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new NotificationFragment());
			}
		});
		addMenuEntry("Automater", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new QRCodeScannerFragment());
			}
		});
		addMenuEntry("Ladestander", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCarCharging();
			}
		});
		addMenuEntry("Log ud", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
	}

	/** The running charge, or else the charger service's posts to pick one from. */
	private void openCarCharging() {
		// While the "isCarCharging" preference is true, the charging-stop screen opens directly
		// and the server is not asked.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isCarCharging", false)) {
			showScreen(new ChargingStopFragment());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A network call on a worker thread. The dialog code after it runs back on the UI
				// thread.
				final List<CarChargingPosts> posts = AteaFacilityServer.carChargerLogin(coffee);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty list shows coffee's current message instead of a picker.
						if (posts.isEmpty()) {
							CommonUtil.showAteaDialog(coffee.getMessage(), -1, HomeActivity.this, true);
							return;
						}
						// Titles are built in list order, so the dialog's which index picks the
						// same element from posts.
						String[] titles = new String[posts.size()];
						for (int i = 0; i < titles.length; i++) {
							titles[i] = posts.get(i).getPostTitle();
						}
						new AlertDialog.Builder(HomeActivity.this).setItems(titles, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ChargingPointsFragment fragment = new ChargingPointsFragment();
								Bundle bundle = new Bundle();
								bundle.putSerializable("ChargingPosts", posts.get(which));
								fragment.setArguments(bundle);
								showScreen(fragment);
							}
						}).show();
					}
				});
			}
		}).start();
	}

	/** Adds a side-menu row; answers its count badge. */
	private TextView addMenuEntry(String title, final View.OnClickListener listener) {
		// Inflated against the menu so the row's layout params apply, but not attached yet.
		// addView attaches it below.
		View row = LayoutInflater.from(this).inflate(R.layout.row_menu, lnrMenu, false);
		((TextView) row.findViewById(R.id.txtMenuTitle)).setText(title);
		row.setTag(title);
		// Rows without a listener, such as the header, stay unclickable. Every other row closes
		// the menu before running its action.
		if (listener != null) {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideMenu();
					listener.onClick(v);
				}
			});
		}
		lnrMenu.addView(row);
		// The badge view is always returned, but only area rows keep theirs in menuCounts.
		return (TextView) row.findViewById(R.id.txtMenuCount);
	}

	/** Opens the categories of that area, which becomes the current one. */
	private void showArea(int areaNumber) {
		Area area = coffee.getAreas().get(areaNumber);
		// Sets coffee's current area number before the category screen opens, and passes that
		// screen the area's id and name under "areaId" and "area".
		coffee.setCurrentAreaNumber(areaNumber);
		CategoryFragment fragment = new CategoryFragment();
		Bundle bundle = new Bundle();
		bundle.putString("areaId", area.getId());
		bundle.putString("area", area.getName());
		fragment.setArguments(bundle);
		showScreen(fragment);
	}

	/** Opens a top-level screen from the side menu. */
	private void showScreen(Fragment fragment) {
		// Clearing the back stack makes each menu screen a fresh root. Back from it then finds
		// nothing to pop and opens the menu.
		CommonUtil.clearBackstack(getSupportFragmentManager());
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	private void logout() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Removes the login flags and stored credentials. commit() writes them synchronously
		// before the login screen starts.
		for (String key : new String[] { "isLoggedIn", "userName", "password", "isLoginOffice365", "isLoginOtherCompany",
				"isLoginWithAxcess", "isLoginLocal" }) {
			editor.remove(key);
		}
		editor.commit();
		// Ends the basket session now: the reserved stock goes back and the carts are emptied.
		sessionHandler.removeCallbacks(sessionExpiry);
		// Runs the expiry directly on the UI thread. The pending post was removed just before, so
		// it cannot run a second time.
		sessionExpiry.run();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	public void hideCart() {
		btnCart.setVisibility(View.GONE);
		txtCartCount.setVisibility(View.GONE);
	}

	public void showCart() {
		btnCart.setVisibility(View.VISIBLE);
		txtCartCount.setVisibility(View.VISIBLE);
	}

	public void setCartTotal(String total) {
		txtCartCount.setText(total);
	}

	/** Shows the unit count on that area's side-menu entry. */
	public void setMenuCount(int count, int areaNumber) {
		// Numbers outside the current rows are ignored, for example an area number kept from
		// before refresh() rebuilt fewer rows.
		if (areaNumber >= 0 && areaNumber < menuCounts.size()) {
			menuCounts.get(areaNumber).setText(String.valueOf(count));
			menuCounts.get(areaNumber).setVisibility(View.VISIBLE);
		}
	}

	public void hideMenuCount(int areaNumber) {
		if (areaNumber >= 0 && areaNumber < menuCounts.size()) {
			menuCounts.get(areaNumber).setVisibility(View.GONE);
		}
	}

	/** Starts or restarts the basket session: the stock reserved for the carts is held this long. */
	public void startTheSession() {
		// Removing first moves the deadline to 15 minutes from now on every call. For example,
		// calls at minute 0 and minute 10 expire at minute 25.
		sessionHandler.removeCallbacks(sessionExpiry);
		sessionHandler.postDelayed(sessionExpiry, SESSION_MILLIS);
	}

	/** Ends the basket session (order placed or basket emptied). */
	public void clearTheSession() {
		// Only cancels the timer. The carts and their reserved stock are left as they are.
		sessionHandler.removeCallbacks(sessionExpiry);
	}

	/** The session ran out: the carts' reserved units go back to stock and the carts are emptied. */
	private final Runnable sessionExpiry = new Runnable() {
		@Override
		public void run() {
			// Copies all three carts before clearAllCarts, because the release below still needs
			// the units after the carts are emptied.
			final List<Product> units = new ArrayList<Product>(coffee.getCartArea1());
			units.addAll(coffee.getCartArea2());
			units.addAll(coffee.getCartArea3());
			coffee.clearAllCarts();
			hideCart();
			for (int i = 0; i < menuCounts.size(); i++) {
				hideMenuCount(i);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The set visits each distinct product once, in first-seen order, and
					// frequency counts its units in the copy. For example, units [A, A, B] release
					// 2 of A and 1 of B. Which products count as the same follows Product's equals
					// and hashCode.
					for (Product product : new LinkedHashSet<Product>(units)) {
						AteaFacilityServer.releaseStock(coffee, product, Collections.frequency(units, product));
					}
				}
			}).start();
		}
	};

	/** Back goes to the screen on top first, where it listens for it. */
	@Override
	public void onBackPressed() {
		// Screens registered by name in coffee only get a broadcast here, and this method does no
		// navigation for them.
		String selected = coffee.getSelectedFragment();
		if (selected.equals("ProfileFragment")) {
			sendBroadcast(new Intent("OnProfileFragmentBackpressed"));
		} else if (selected.equals("VoucherFragment")) {
			sendBroadcast(new Intent("OnVoucherFragmentBackpressed"));
		} else if (selected.equals("ChargingStartPayment")) {
			sendBroadcast(new Intent("OnChargingStartPaymentPressed"));
		} else if (menuLayout.getVisibility() == View.VISIBLE) {
			// An open menu is closed before anything is popped.
			hideMenu();
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			// With nothing left to pop, Back opens the menu and never finishes the activity.
			showMenu();
		}
	}
}
