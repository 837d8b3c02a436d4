package com.hb.coffee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hb.coffee.model.Area;
import com.hb.coffee.utils.CommonUtil;
import com.hb.lib.coffee.Coffee;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a top bar with the menu and cart buttons, the fragment container and the side menu.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	public static int screenWidth;

	private Coffee coffee;
	private View menuLayout, btnCart;
	private LinearLayout lnrMenu;
	private TextView txtCartCount;
	/** The count badges of the area entries, by area number. */
	private final List<TextView> menuCounts = new ArrayList<TextView>();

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
		menuLayout.setOnClickListener(this);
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
		default:
			break;
		}
	}

	/** The side menu. */
	public HomeActivity getSlidingMenu() {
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
		lnrMenu.removeAllViews();
		menuCounts.clear();
		addMenuEntry(coffee.getName() + "\n" + (coffee.getLocation() == null ? "" : coffee.getLocation()), null);
		List<Area> areas = coffee.getAreas();
		for (int i = 0; i < areas.size(); i++) {
			menuCounts.add(addMenuEntry(areas.get(i).getName(), null));
		}
		addMenuEntry("Log ud", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
	}

	/** Adds a side-menu row; answers its count badge. */
	private TextView addMenuEntry(String title, final View.OnClickListener listener) {
		View row = LayoutInflater.from(this).inflate(R.layout.row_menu, lnrMenu, false);
		((TextView) row.findViewById(R.id.txtMenuTitle)).setText(title);
		row.setTag(title);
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
		return (TextView) row.findViewById(R.id.txtMenuCount);
	}

	/** Opens a top-level screen from the side menu. */
	private void showScreen(Fragment fragment) {
		CommonUtil.clearBackstack(getSupportFragmentManager());
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	private void logout() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		for (String key : new String[] { "isLoggedIn", "userName", "password", "isLoginOffice365", "isLoginOtherCompany",
				"isLoginWithAxcess", "isLoginLocal" }) {
			editor.remove(key);
		}
		editor.commit();
		coffee.clearAllCarts();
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

	/** Back goes to the screen on top first, where it listens for it. */
	@Override
	public void onBackPressed() {
		String selected = coffee.getSelectedFragment();
		if (selected.equals("ProfileFragment")) {
			sendBroadcast(new Intent("OnProfileFragmentBackpressed"));
		} else if (selected.equals("VoucherFragment")) {
			sendBroadcast(new Intent("OnVoucherFragmentBackpressed"));
		} else if (selected.equals("ChargingStartPayment")) {
			sendBroadcast(new Intent("OnChargingStartPaymentPressed"));
		} else if (menuLayout.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			showMenu();
		}
	}
}
