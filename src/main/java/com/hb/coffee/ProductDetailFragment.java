/*
 * Shows one product's detail screen and lets the user order it. getDataFromServer fetches the
 * product on a worker thread, saves it to SQLite, patches cached order entries, and then calls
 * updateUI, which rereads the product from the database and posts all view changes to the UI
 * thread. A tap on the basket adds orderCount units, 1 by default. A long press opens a wheel for
 * picking a quantity, and the zoom-out animation's end adds that quantity. addToBasket deep-copies
 * the product through serialization and stamps the chosen options and count on the copy; online it
 * asks the server to freeze stock and applies whichever issue the server reports, offline it
 * appends the copy directly. The shared fields orderCount and selectedOrderCount go back to 1 and
 * 0 after every attempt.
 */
package com.hb.coffee;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hb.coffee.animation.AnimatorPath;
import com.hb.coffee.animation.PathEvaluator;
import com.hb.coffee.animation.PathPoint;
import com.hb.coffee.model.Product;
import com.hb.coffee.model.ProductOption;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.FragmentUtils;
import com.hb.coffee.utils.Log;
import com.hb.coffee.utils.StaticUtils;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;
import com.lukedeighton.wheelview.CircleDrawable;
import com.lukedeighton.wheelview.TextDrawable;
import com.lukedeighton.wheelview.WheelView;
import com.lukedeighton.wheelview.adapter.WheelArrayAdapter;
import com.lukedeighton.wheelview.utils.MaterialColor;
import com.splunk.mint.Mint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The fragment is its own click, long-click and view-animation listener, so the zoom animations of
 * the quantity overlay report back through onAnimationEnd below.
 */
public class ProductDetailFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener,Animation.AnimationListener {
	public static final String TAG = ProductDetailFragment.class.getSimpleName();
	private View rootView;
	private Coffee coffee;
	private Product product;
	private String productId, areaId, categoryId, categoryName;
	private ImageView imgCover, imgOptionArrow, imgAddToBasketMain, imgAddToBasketTemp, imgInfo;
	private TextView txtTitle, txtDesc, txtNodata, txtPrice;
	private RelativeLayout rlDescription, relDropDown;
	private LinearLayout lnrOptions;
	private ImageView imgfavorite;
	/**
	 * orderCount is the quantity that addToBasket orders. selectedOrderCount is non-zero only
	 * after a wheel slot was tapped, and onAnimationEnd adds to the basket only in that case.
	 * Every exit path resets the pair to 1 and 0.
	 */
	private int orderCount = 1, selectedOrderCount = 0;
	private List<String> selectedOptionIds;
	private FrameLayout animatedFrame;
	private Animation animZoomIn, animZoomOut;
	/**
	 * Number of wheel slots, kept between 8 and 50 by setItemCountFromAvailableProductStock; it
	 * stays 8 when the stock string is empty.
	 */
	private int itemCount = 8;
	private WheelView wheelView;
	/**
	 * Stays -1 until updateUI parses the product's stock. The wheel's click guard and
	 * MaterialAdapter's greying threshold both read it, so slots at or past the stock count are
	 * greyed and cannot be picked.
	 */
	private long availableStock = -1;
	private View loadingLayout;
	private TextView txtAnimationCount;
	private ObjectAnimator anim;
	/**
	 * These defaults remain only when no activity is attached at measuring time;
	 * drawTextCountPerfect compares the width against 1070 to choose padding.
	 */
	private int deviceWidth = 720, deviceHeight = 1280;
	/**
	 * Lets onDestroy unregister only a receiver that setValues actually registered, because
	 * unregistering an unknown receiver throws IllegalArgumentException.
	 */
	private boolean isReceiverRegistered = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any exception thrown during setup is printed and swallowed, so whatever view was
		// inflated is still returned (null if inflation itself threw).
		try {
			rootView = inflater.inflate(R.layout.fragment_product_detail, container, false);
			initialSetUp();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rootView;
	}

	/**
	 * The order matters. coffee must be set before anything touches the application object. The
	 * zoom animations and their listener must exist before the overlay can open. The bundle ids
	 * must be read before setValues, because updateUI fetches the product by productId.
	 */
	private void initialSetUp() {
		coffee = (Coffee) getActivity().getApplication();
		getDeviceResolution();
		animZoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoomin);
		animZoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoomout);
		animZoomIn.setAnimationListener(this);
		animZoomOut.setAnimationListener(this);
		getBundleData();
		setReferences();
		setClickEvents();
		setValues();
	}

	/**
	 * Without arguments all four ids stay null; updateUI then finds no product and pops this
	 * fragment off the back stack.
	 */
	private void getBundleData() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			areaId = bundle.getString("areaId");
			categoryId = bundle.getString("categoryId");
			categoryName = bundle.getString("categoryName");
			productId = bundle.getString("productId");
		}
	}

	private void setReferences() {
		txtAnimationCount = (TextView) rootView.findViewById(R.id.txtAnimatedCount);
		imgCover = (ImageView) rootView.findViewById(R.id.imgCover);
		lnrOptions = (LinearLayout) rootView.findViewById(R.id.lnrOptions);
		relDropDown = (RelativeLayout) rootView.findViewById(R.id.relDropDown);
		imgOptionArrow = (ImageView) rootView.findViewById(R.id.imgOptionArrow);
		imgAddToBasketMain = (ImageView) rootView.findViewById(R.id.imgAddToBasketMain);
		imgAddToBasketTemp = (ImageView) rootView.findViewById(R.id.imgAddToBasketTemp);
		imgInfo = (ImageView) rootView.findViewById(R.id.imgInfo);
		imgfavorite = (ImageView) rootView.findViewById(R.id.imgFavorite);
		animatedFrame = (FrameLayout) rootView.findViewById(R.id.animated_layout);
		rlDescription = (RelativeLayout) rootView.findViewById(R.id.relDetail);
		txtNodata = (TextView) rootView.findViewById(R.id.txtNoData);
		txtTitle = (TextView) rootView.findViewById(R.id.txtProductTitle);
		txtDesc = (TextView) rootView.findViewById(R.id.txtDesc);
		txtPrice = (TextView) rootView.findViewById(R.id.txtPrice);
		loadingLayout = rootView.findViewById(R.id.loadingLayout);
	}

	/**
	 * onClick has no branch for imgInfo, so taps on it do nothing until setInfoStatus installs
	 * infoClickListener in place of this listener.
	 */
	private void setClickEvents() {
		rootView.findViewById(R.id.imgMenu).setOnClickListener(this);
		relDropDown.setOnClickListener(this);
		imgAddToBasketTemp.setOnClickListener(this);
		imgAddToBasketMain.setOnClickListener(this);
		imgAddToBasketMain.setOnLongClickListener(this);
		imgInfo.setOnClickListener(this);
		imgfavorite.setOnClickListener(this);
	}

	/**
	 * updateUI runs synchronously here and reads the cached product from the database.
	 * getDataFromServer then starts its own thread, so the product checked below for wheel setup
	 * is the cached one. If nothing is cached, the wheel is built later, on the first long press.
	 */
	private void setValues() {
		txtNodata.setText(getResources().getString(R.string.ingen_record_fundet));
		if (getActivity() != null) {
			// Listens for the "OnOrderFragmentEnter" broadcast, which closes an open quantity
			// overlay without ordering anything.
			getActivity().registerReceiver(OnCartClickEnterOrderFragment, new IntentFilter("OnOrderFragmentEnter"));
			isReceiverRegistered = true;
		}
		refreshCart();
		updateUI();
		getDataFromServer();
		if (product != null) {
			setUpCircularMenu(rootView);
			// Switches the application's current area index to the product's area, so that later
			// cart and order-list lookups use that area.
			if (!TextUtils.isEmpty(product.getAreaId())) {
				coffee.setCurrentAreaNumber(coffee.getCurrentAreaNumberById(product.getAreaId()));
			}
		}
	}

/**
 * Reads the real screen size in pixels, which replaces the 720 by 1280 defaults.
 */
private void getDeviceResolution() {
		if (getActivity() != null) {
			DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
			deviceWidth = displayMetrics.widthPixels;
			deviceHeight = displayMetrics.heightPixels;
		}
	}
   /**
    * Closes the quantity overlay when the order screen is entered. selectedOrderCount is zeroed
    * before the zoom-out starts, so onAnimationEnd sees 0 and does not call addToBasket; the wheel
    * slot of the current quantity (orderCount - 1) loses its highlight.
    */
   private BroadcastReceiver OnCartClickEnterOrderFragment = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// handler was created on the thread that built the fragment, so the overlay is
			// closed on that thread's looper.
			handler.post(new Runnable() {
				@Override
				public void run() 
				{					
					// When the overlay is already hidden, the quantity state is left untouched.
					if (animatedFrame.getVisibility() == View.VISIBLE) 
					{
						resetCircularMenuText(wheelView, orderCount - 1, false);
						orderCount = 1;
						selectedOrderCount = 0;
						animatedFrame.startAnimation(animZoomOut);
						animatedFrame.setVisibility(View.GONE);					
					}
				}
			});			
		}
   };
   /**
    * Instance initializers run in textual order, so the handler is created after the receiver
    * object. The receiver reads it only when a broadcast arrives, by which time the handler is
    * set.
    */
   private Handler handler = new Handler();
	/**
	 * Rebuilds the wheel from scratch. It runs on setup and again on every long press, so a
	 * changed stock is picked up each time the overlay opens. The slot count comes from the
	 * product's stock, and availableStock is passed to the adapter to grey out slots that cannot
	 * be ordered.
	 */
	private void setUpCircularMenu(View view) {
		wheelView = (WheelView) view.findViewById(R.id.wheelview);
		setItemCountFromAvailableProductStock(product);
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(itemCount);
		for (int i = 0; i < itemCount; i++) {
			// Each slot gets a random material color whose resource name matches the pattern:
			// non-digit characters followed by "_500" at the end.
			Map.Entry<String, Integer> entry = MaterialColor.random(getActivity(), "\\D*_500$");
			entries.add(entry);
		}
		wheelView.setAdapter(new MaterialAdapter(entries, getActivity(), availableStock));
		wheelView.setOnWheelItemClickListener(new WheelView.OnWheelItemClickListener() {
			@Override
			public void onWheelItemClick(WheelView parent, int position, boolean isSelected) {
				// For example, with a stock of 3, a tap on position 4 is ignored, while a tap on
				// position 2 sets orderCount and selectedOrderCount to 3 and highlights that slot
				// in green.
				if (position < availableStock) 
				{
					orderCount = position + 1;
					selectedOrderCount = orderCount;
					resetCircularMenuText(parent, position, true);
					parent.setSelectionColor(getResources().getColor(R.color.circle_green));
				}
			}
		});
	}

	/**
	 * Relies on MaterialAdapter's layout of the drawable: layer 0 is the CircleDrawable and layer
	 * 1 is the TextDrawable. Any other drawable fails the casts. The circle fill always turns
	 * green. With true, the position is marked selected and the text is copied into tempText. With
	 * false, selectedPosition becomes -1 and tempText is cleared. A null wheel (before setup) or a
	 * detached fragment makes the call do nothing.
	 */
	private void resetCircularMenuText(WheelView parent, int position, boolean setTextColor) {
		if (parent != null && getActivity() != null) {
			int colorGreen = getResources().getColor(R.color.circle_green);
			LayerDrawable layerDrawable = (LayerDrawable) parent.getAdapter().getDrawable(position);
			TextDrawable txtDrawable = ((TextDrawable) layerDrawable.getDrawable(1));
			CircleDrawable circleDrawable = ((CircleDrawable) layerDrawable.getDrawable(0));
			circleDrawable.getPaint().setColor(colorGreen);
			if (setTextColor) {
				txtDrawable.txtColor = colorGreen;
				circleDrawable.ringColor = colorGreen;
				circleDrawable.selectedPosition = position;
				txtDrawable.tempText = txtDrawable.getText();
			} else {
				circleDrawable.selectedPosition = -1;
				txtDrawable.tempText = "";
			}
			layerDrawable.invalidateDrawable(txtDrawable);
		}
	}

	/**
	 * Offline, nothing happens, not even a UI refresh. Otherwise, the area id and category name
	 * from the arguments are stamped on the fetched product before it is persisted.
	 * doProductChangesIfAny then patches cached orders on this worker thread. updateUI runs even
	 * when the server returned null, and then falls back to the database copy.
	 */
	private void getDataFromServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (CommonUtil.isNetworkConnected(getActivity())) {
					product = AteaFacilityServer.getProduct(coffee, categoryId, areaId, productId, "", getActivity());
					if (product != null) {
						if (areaId != null) {
							product.setAreaId(areaId);
						}
						if (categoryName != null) {
							product.setCategoryName(categoryName);
						}
						coffee.getMySQLiteHelper(getActivity()).updateProduct(product);
						doProductChangesIfAny();
					}
					updateUI();
				}
			}
		}).start();
	}

	/**
	 * Maps stock to wheel slots. For example, a stock of 5 gives 8 slots (the extras are greyed),
	 * 20 gives 20, and 120 gives 50. A non-numeric stock string throws NumberFormatException.
	 */
	private void setItemCountFromAvailableProductStock(Product product) {
		if (product != null && !TextUtils.isEmpty(product.getStock())) {
			long availableStock = Long.parseLong(product.getStock());
			if (availableStock <= 8) {
				itemCount = 8;
			} else if (availableStock > 8 && availableStock <= 50) {
				itemCount = (int) availableStock;
			} else {
				itemCount = 50;
			}
		}
	}

	/**
	 * Can run on the UI thread or on a worker thread. The database read happens on the caller's
	 * thread, and every view change is posted with runOnUiThread. When no product with an id is
	 * stored, the fragment pops itself, but only while coffee still names it as the selected
	 * fragment, so a late call after onDestroy does nothing.
	 */
	private void updateUI() {
		product = coffee.getMySQLiteHelper(getActivity()).fetchProduct(productId);
		if (product == null || product.getId() == null) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (coffee.getSelectedFragment().equalsIgnoreCase("ProductDetailFragment")) {
							getActivity().getSupportFragmentManager().popBackStackImmediate();
						}
					}
				});
			}
			return;
		}
		// As in addToBasket, an empty stock counts as 0.
		availableStock = 0;
		if (!TextUtils.isEmpty(product.getStock())) {
			availableStock = Long.parseLong(product.getStock());
		}
		// Reset before the UI runnable refills it. Several ids become a fixed-size Arrays.asList
		// view, for example "3,7" gives ["3","7"], while a single id is trimmed and added to this
		// mutable list. Ids split from a comma list are not trimmed before matching.
		selectedOptionIds = new ArrayList<String>();
		// The ids and category name from the arguments always override the stored values, so the
		// product keeps the identity this screen was opened with.
		product.setAreaId(areaId);
		product.setCategoryId(categoryId);
		product.setId(productId);
		product.setCategoryName(categoryName);
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (product != null) {
							txtNodata.setVisibility(View.GONE);
							if (!TextUtils.isEmpty(product.getImageURL())) {
								AQuery aQuery = new AQuery(getActivity());
								aQuery.id(imgCover).image(product.getImageURL(),false,true,HomeActivity.screenWidth,0,null,0,1.0f);
								
								
							}
							txtTitle.setText(product.getName());
							if (!TextUtils.isEmpty(product.getDescription().trim())) {
								rlDescription.setVisibility(View.VISIBLE);
								txtDesc.setText(product.getDescription().trim());
							} else {
								rlDescription.setVisibility(View.GONE);
							}
							if (!TextUtils.isEmpty(product.getSelectedOptions())) {
								if (product.getSelectedOptions().contains(",")) {
									String selectedOptionIdArray[] = product.getSelectedOptions().split(",");
									selectedOptionIds = Arrays.asList(selectedOptionIdArray);
								} else {
									selectedOptionIds.add(product.getSelectedOptions().trim());
								}
							}
							LayoutInflater inflater = getActivity().getLayoutInflater();
							// Cleared first so that repeated updateUI calls, one from the cache
							// and one after the server fetch, do not stack duplicate option rows.
							lnrOptions.removeAllViews();
							if (product.getProductOptions().size() == 0) {
								relDropDown.setVisibility(View.GONE);
							} else {
								relDropDown.setVisibility(View.VISIBLE);								
								lnrOptions.removeAllViews();
								for (int i = 0; i < product.getProductOptions().size(); i++) {
									ProductOption option = product.getProductOptions().get(i);
									// Inactive options get no row, so they cannot be checked,
									// priced, sent to the server or saved as favorites.
									if (!option.isActive()) {
										continue;
									}
									View view = inflater.inflate(R.layout.row_product_option, null);
									((TextView) view.findViewById(R.id.txtTitleOption)).setText(option
											.getNameWithCommaChange());
									((TextView) view.findViewById(R.id.txtPriceOption)).setText(option.getPrice()+ " DKK");
									CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkMark);
									// The checkbox tag carries the ProductOption that the
									// getSelectedOptions helpers and setNewPrice read. The row tag
									// carries the checkbox, so a tap anywhere on the row toggles
									// it.
									checkBox.setTag(option);
									// The listener is attached before the saved selection is
									// restored, so each restored check already recomputes the
									// price; setNewPrice runs once more after the loop in any
									// case.
									checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											setNewPrice();
										}
									});
									if (selectedOptionIds.contains(option.getId())) {
										checkBox.setChecked(true);
									}
									view.setTag(checkBox);
									lnrOptions.addView(view);
									view.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											CheckBox checkBox = (CheckBox) v.getTag();
											if (checkBox.isChecked()) {
												checkBox.setChecked(false);
											} else {
												checkBox.setChecked(true);
											}
										}
									});
								}
								// When every option was inactive, no rows were added and the
								// dropdown header is hidden again.
								if (lnrOptions != null && lnrOptions.getChildCount() > 0) {
									relDropDown.setVisibility(View.VISIBLE);
								} else {
									relDropDown.setVisibility(View.GONE);
								}
							}
							// These four read the freshly rendered product: the price from the
							// checked rows, the info icon, the favorite star and whether the
							// basket button is enabled.
							setNewPrice();
							setInfoStatus();
							updateFavoriteStatus();
							setAddToBasketStatus();
						} else {
							txtNodata.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// A plain tap on the basket orders orderCount units, 1 unless a wheel pick is pending. The
		// dropdown header toggles the option list and flips its arrow. The overlay's own basket
		// button closes it, and the zoom-out end then adds whatever quantity was picked.
		switch (v.getId()) {
		case R.id.imgMenu:
			((HomeActivity) getActivity()).getSlidingMenu().showMenu();
			break;
		case R.id.imgFavorite:
			onFavoriteClick();
			break;
		case R.id.imgAddToBasketMain:
			addToBasket();
			break;
		case R.id.relDropDown:
			if (lnrOptions.getVisibility() == View.VISIBLE) {
				lnrOptions.setVisibility(View.GONE);
				imgOptionArrow.setImageResource(R.drawable.arrow_down);
			} else {
				lnrOptions.setVisibility(View.VISIBLE);
				imgOptionArrow.setImageResource(R.drawable.arrow_up);
			}
			break;
		case R.id.imgAddToBasketTemp:
			// onAnimationEnd calls addToBasket for this zoom-out when selectedOrderCount is above
			// 0, so closing the overlay is what commits a wheel pick.
			animatedFrame.startAnimation(animZoomOut);
			animatedFrame.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * There are three outcomes. An unavailable product (expired, stock 0 or less, or not
	 * deliverable) only resets the quantity. Enough stock builds an order copy and submits it. Too
	 * little stock offers the remaining units in a dialog.
	 */
	private void addToBasket() {
		if (product == null) {
			return;
		}
		// A local variable that shadows the field; it is re-read from the product so the check
		// uses the current stock string, where an empty string counts as 0.
		long availableStock = 0;
		if(!TextUtils.isEmpty(product.getStock())){
			availableStock = Long.parseLong(product.getStock());
		}
		if (product.isExpired() || availableStock <= 0 || !product.isDeliverable()) {
			resetCircularMenuText(wheelView, orderCount - 1, false);
			orderCount= 1;
			selectedOrderCount = 0;
			return;
		}
		// For example, with a stock of 3 and orderCount 5, the else branch offers the 3 units. Its
		// OK button sets orderCount to 3 and calls addToBasket again, which then passes this
		// check.
		if (availableStock >= orderCount) {
			Product newProduct = null;
			// CHECK IF object is same or not
			try {
				// A serialize and deserialize round trip gives a deep copy, so stamping options,
				// prices and count on the order entry leaves the displayed product untouched.
				// Product must be Serializable for this to work. The identity comparison below
				// only logs.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(product);
				oos.flush();
				oos.close();
				bos.close();
				byte[] byteData = bos.toByteArray();
				ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
				newProduct = (Product) new ObjectInputStream(bais).readObject();
				if (newProduct == product) {
					Log.e("Product Detail", "Objects are same.");
				}else{
					Log.e("Product Detail", "Objects are not same.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			newProduct.setSelectedOptions(getSelectedOptions());
			newProduct.setSelectedOptionsSet(getSelectedOptionsSet());
			newProduct.setSelectedOptionNames(getSelectedOptionsNames());
			newProduct.setSelectedOptionsPrices(getSelectedOptionsPrices());
			// The line total is taken from the rendered price label, for example "42.5 DKK"
			// becomes "42.5", so it includes the checked options' prices.
			newProduct.setTotalPrice(txtPrice.getText().toString().replace(" DKK", ""));
			newProduct.setOrderCount(orderCount);
			// The flying count animation starts before the network check, so it shows on both the
			// online and the offline path.
			initializeAnimation();
			if (CommonUtil.isNetworkConnected(getActivity())) {
				freezeStock(newProduct);
			} else {
				// The offline path switches the current area to the product's area if it differs,
				// then appends the same copy orderCount times. With orderCount 3 the list gains
				// three references to one object, and the menu badge shows the list size.
				if (!newProduct.getAreaId().equalsIgnoreCase(coffee.getAreas().get(coffee.getCurrentAreaNumber()).getId())) {
					coffee.setCurrentAreaNumber(coffee.getCurrentAreaNumberById(newProduct.getAreaId()));
				}
				if (newProduct != null && newProduct.getOrderCount() > 0) {
					for (int i = 0; i < newProduct.getOrderCount(); i++) {
						coffee.getCurrentAreaOrderList().add(newProduct);
					}
				}
				((HomeActivity) getActivity()).startTheSession();
				//to set the menuCount if the user is not connected to the internet
				if (coffee.getCurrentAreaOrderList().size() > 0) {
					((HomeActivity) getActivity()).setMenuCount(coffee.getCurrentAreaOrderList().size(),coffee.getCurrentAreaNumber());
				} else {
					((HomeActivity) getActivity()).hideMenuCount(coffee.getCurrentAreaNumber());
				}
				// As after an online add, the wheel and quantity go back to 1 with no pick.
				resetCircularMenuText(wheelView, orderCount - 1, false);
				orderCount = 1;
				selectedOrderCount = 0;
			}
		} else {
			// Shows the partial-stock offer, naming the units left, instead of adding anything.
			if (getActivity() != null && availableStock > 0) {
				showFreezeAlertDialog("Der er kun " + product.getStock() + " " + product.getName() + " tilgængelige. Ønsker du at tilføje dem til din indkøbskurv?",
						null, getActivity());
			}
		}
	}

	/**
	 * Class.getMethod finds only public methods, so this method must stay public for the lookup
	 * below to succeed. The Method and this fragment are passed to
	 * CommonUtil.showNoInternetDialog.
	 */
	public void onFavoriteClick() {
		if (CommonUtil.isNetworkConnected(getActivity())) {
			if (product != null) {
				// Asks the server to remove a current favorite and to add a product that is not
				// one.
				addRemoveFavorites(product.isFavorite() ? false : true);
			}
		} else {
			try {
				Method method = getClass().getMethod("onFavoriteClick");
				CommonUtil.showNoInternetDialog(method, this, getActivity());
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the loading layer, then calls the server on a worker thread with the orderCount value
	 * at that moment. On the UI thread it branches on coffee.isSuccess(). On success with a
	 * non-empty list, the first product's issue string picks a handler that patches newProduct and
	 * the cached entries and shows a dialog; no matching issue adds the copy like the offline path
	 * does. A success with an empty list only hides the loading layer.
	 */
	private void freezeStock(final Product newProduct) {
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					newProduct.setTotalPrice(txtPrice.getText().toString().replace("DKK", "").trim());
					final List<Product> products = AteaFacilityServer.freezeStock(coffee.getUserId_2(), coffee, newProduct, orderCount);
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingLayout.setVisibility(View.GONE);
								if (coffee.isSuccess()) {									
										if (products != null && products.size() > 0) {
											// Extracting Product
											Product responseProduct = products.get(0);
											// The server's copy of the product is saved before any
											// issue is handled, so the next updateUI shows its
											// stock, price and name.
											coffee.getMySQLiteHelper(getActivity()).updateProduct(responseProduct);
											if (responseProduct.getIssue().equalsIgnoreCase("expiry_date")) {
												// contains and removeAll use Product.equals.
												// removeAll with a singleton drops every copy added
												// for this order, and the stock is released for
												// newProduct's count on a separate thread.
												if (coffee.getCurrentAreaOrderList() != null && coffee.getCurrentAreaOrderList().contains(newProduct)) {
													coffee.getCurrentAreaOrderList().removeAll(Collections.singleton(newProduct));													
													new Thread(new Runnable() {
														@Override
														public void run() {
															AteaFacilityServer.releaseStock(coffee, newProduct, newProduct.getOrderCount());
														}
													}).start();
												}
												CommonUtil.showDialog("Det er vi kede af :(", "Bestillingsfristen for produktet er udløbet!", "OK", null,getActivity());
											} else if (responseProduct.getIssue().equalsIgnoreCase("delivery_time")) {
												if (coffee.getCurrentAreaOrderList() != null && coffee.getCurrentAreaOrderList().contains(newProduct)) {
												}
												doDeliveryTimeIssue(responseProduct, newProduct);
												CommonUtil.showDialog("Det er vi kede af :(", "Bestillingsfristen for produktet er udløbet!", "OK", null,getActivity());
											} else if (responseProduct.getIssue().equalsIgnoreCase("stock")) {
												doStockIssue(responseProduct, newProduct);
												CommonUtil.showDialog("Det er vi kede af :(", "Produktet er pt. ikke på lager!","OK", null, getActivity());
											} else if (responseProduct.getIssue().equalsIgnoreCase("price")) {
												doPriceIssue(responseProduct, newProduct);
												CommonUtil.showDialog("Det er vi kede af :(",responseProduct.getName() + " er blevet ændret af administrator. Klik OK for at opdatere.","OK", null, getActivity());
											} else if (responseProduct.getIssue().equalsIgnoreCase("product_name")) {
												doProductNameIssue(responseProduct, newProduct);
												CommonUtil.showDialog("Det er vi kede af :(",responseProduct.getName() + " er blevet ændret af administrator. Klik OK for at opdatere.","OK", null, getActivity());
											} else if (responseProduct.getIssue().equalsIgnoreCase("product_option_values")) {
												doProductOptionValuesIssues(responseProduct, newProduct);
												CommonUtil.showDialog("Det er vi kede af :(",responseProduct.getName() + " er blevet ændret af administrator. Klik OK for at opdatere.","OK", null, getActivity());
											} else if(responseProduct.getIssue().equalsIgnoreCase("option_not_available")) {
												doOptionNotAvailableIssue(responseProduct, newProduct);
												CommonUtil.showDialog("Det er vi kede af :(",responseProduct.getName() + " er blevet ændret af administrator. Klik OK for at opdatere.","OK", null, getActivity());
											}else {																							
												// No issue was reported: the area is switched if
												// needed, the copy is appended orderCount times, and
												// the session starts, just as on the offline path.
												if (!newProduct.getAreaId().equalsIgnoreCase(coffee.getAreas().get(coffee.getCurrentAreaNumber()).getId())) 
												{													
													coffee.setCurrentAreaNumber(coffee.getCurrentAreaNumberById(newProduct.getAreaId()));		
													
												Log.d("current area number id from product detail fragment",String.valueOf(coffee.getCurrentAreaNumberById(newProduct.getAreaId())));											
												}
												if (newProduct != null && newProduct.getOrderCount() > 0) 
												{
													for (int i = 0; i < newProduct.getOrderCount(); i++) 
													{
														coffee.getCurrentAreaOrderList().add(newProduct);
													}
												}
												((HomeActivity) getActivity()).startTheSession();
											}
											// The badge is refreshed after any issue handler,
											// because expiry handling can shrink the list to zero.
											if (coffee.getCurrentAreaOrderList().size() > 0) {
												((HomeActivity) getActivity()).setMenuCount(coffee.getCurrentAreaOrderList().size(), coffee.getCurrentAreaNumber());
											} else {
												((HomeActivity) getActivity()).hideMenuCount(coffee.getCurrentAreaNumber());
											}
											// This Handler is created inside the UI runnable, so
											// the delayed reset runs on the main thread. After 500
											// ms it hides the count, refreshes the cart, resets
											// the wheel and quantity, and fetches the product
											// again so the screen shows server state.
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() 
												{
													txtAnimationCount.setVisibility(View.GONE);
													refreshCart();
													resetCircularMenuText(wheelView, orderCount - 1, false);
													orderCount = 1;
													selectedOrderCount = 0;
													getDataFromServer();
												}
											}, 500);
										}
									
								} else {
									// Failure path: the count and wheel are reset at once, and no
									// cached order changes.
									txtAnimationCount.setVisibility(View.GONE);
									resetCircularMenuText(wheelView, orderCount - 1, false);
									orderCount = 1;
									selectedOrderCount = 0;
								}
							}
						});
					}
				}
			}
		}).start();
	}
	//Do any required product changes if any for the selected orders.
	private void doProductChangesIfAny(){
		// For each cached order entry, an entry with the same product id takes the server's price
		// and name, and its total becomes the plain price when it has no options. Then, for every
		// server option, the entry's parallel id, price and name lists are rebuilt with matching
		// values replaced, and its total is recomputed. This part runs for entries of any product.
		// Example: base "30", ids "3,7", prices "5,10", and server option 7 at "12" give prices
		// "5,12" and a total of "47.00".
		if(coffee.getCurrentAreaOrderList()!= null ){
			for(int j =0;j<coffee.getCurrentAreaOrderList().size();j++){
				if(product!= null){
					Product storedProduct = coffee.getCurrentAreaOrderList().get(j);
					if(storedProduct.getId().equalsIgnoreCase(product.getId())){
						storedProduct.setPrice(product.getPrice());
						storedProduct.setName(product.getName());
						if (TextUtils.isEmpty(storedProduct.getSelectedOptions())) {
							storedProduct.setTotalPrice(product.getPrice());
						}
					}   								
					// Get fetched product option values
					List<ProductOption> serverProductOptionList = product.getProductOptions();
					if(serverProductOptionList!= null && serverProductOptionList.size()>0){
						for(int l=0;l<serverProductOptionList.size();l++){
							ProductOption serverProductOption = serverProductOptionList.get(l);
							String optionIDs = storedProduct.getSelectedOptions();
							String optionPrices = storedProduct.getSelectedOptionsPrices();														  
							String optionNames = storedProduct.getSelectedOptionNames();
							if (!TextUtils.isEmpty(optionIDs)) {
								String[] optionIDsArray = optionIDs.split(",");
								String[] optionPricesArray = null;
								if (optionPrices != null) {
									optionPricesArray = optionPrices.split(",");
								}
								String[] optionNamesArray = null;
								if (optionNames!= null) {
									optionNamesArray = optionNames.split(",");
								}
								HashSet<String> optionIdsSet = (HashSet<String>) storedProduct.getSelectedOptionsSet();
								Double dPrice = 0.0;
								if (optionIDsArray != null && optionIDsArray.length > 0) {
									String selectedNewOptionIds = "";
									String selectedNewOptionPrice = "";
									String selectedNewOptionName = "";
									for (int k = 0; k < optionIDsArray.length; k++) {
										String id = "";
										String price = "";
										String name = "";
										if(optionIDsArray[k] != null){
											id = optionIDsArray[k];
											selectedNewOptionIds = selectedNewOptionIds	+ optionIDsArray[k] + ",";
											if(optionIdsSet != null && !optionIdsSet.contains(optionIDsArray[k])){
												optionIdsSet.remove(optionIDsArray[k]);
											}
										}
										if(optionPricesArray != null && k < optionPricesArray.length){											
											if(serverProductOption.getId().equalsIgnoreCase(id)){
												optionPricesArray[k]  = serverProductOption.getPrice();
											}
											price = optionPricesArray[k];
											if (!TextUtils.isEmpty(price)) {
												dPrice = dPrice + Double.parseDouble(price);
											}
											selectedNewOptionPrice = selectedNewOptionPrice + optionPricesArray[k] + ",";
										}
										if(optionNamesArray != null && k < optionNamesArray.length){
											if(serverProductOption.getId().equalsIgnoreCase(id)){
												optionNamesArray[k]  = serverProductOption.getName();
											}
											name = optionNamesArray[k];											
											selectedNewOptionName = selectedNewOptionName + optionNamesArray[k] + ",";
										}	
										// id, price and name start as empty strings, so
										// updateOptionData runs for every selected id; a price or
										// name list shorter than the id list passes "" in that
										// slot.
										if(id != null && price != null && name != null){
											coffee.getMySQLiteHelper(getActivity()).updateOptionData(id, price, name,"Active");
										}
									}
									// Each rebuilt list carries one trailing comma, for example
									// "3,7,", which is cut here to "3,7".
									if (selectedNewOptionIds != null && selectedNewOptionIds.trim().endsWith(",")) {
										selectedNewOptionIds = selectedNewOptionIds.substring(0,selectedNewOptionIds.length() - 1);
									}
									
									if (selectedNewOptionPrice != null && selectedNewOptionPrice.trim().endsWith(",")) {
										selectedNewOptionPrice = selectedNewOptionPrice.substring(0, selectedNewOptionPrice.length() - 1);
									}
									if (selectedNewOptionName != null && selectedNewOptionName.trim().endsWith(",")) {
										selectedNewOptionName = selectedNewOptionName.substring(0, selectedNewOptionName.length() - 1);
									}									
									storedProduct.setSelectedOptions(selectedNewOptionIds);
									storedProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
									storedProduct.setSelectedOptionNames(selectedNewOptionName);
									if(optionIdsSet != null){
										storedProduct.setSelectedOptionsSet(optionIdsSet);
									}
						
									// Settotal price accordingly
									Double dTotalPrice = dPrice	+ Double.parseDouble(storedProduct.getPrice());
									// Locale.US keeps a dot as the decimal separator, so the
									// stored total parses back with Double.parseDouble. The
									// entry's base price must itself be numeric.
									String newTotalPrice = String.format(Locale.US, "%.2f", dTotalPrice);
									storedProduct.setTotalPrice(newTotalPrice);
								}
							}
							// Also brings the entry's full option list in line by id, so an option
							// that is selected later shows the server's name and price.
							List<ProductOption> productOptionList = storedProduct.getProductOptions();
							if (productOptionList != null && productOptionList.size() > 0) {									
								for(int m=0;m<productOptionList.size();m++){
									ProductOption option = productOptionList.get(m);
									if(option != null && option.getId()!= null && option.getId().equalsIgnoreCase(serverProductOption.getId())){
										option.setName(serverProductOption.getName());
										option.setPrice(serverProductOption.getPrice());
									}
								}
								storedProduct.setProductOptions(productOptionList);							
							}
												
						}					
					}
					
				}
			}
		}
	}
	/**
	 * Does the same patching with the loops swapped: the outer loop runs over the server options
	 * and the inner one over the cached entries. The name and price copy therefore repeats once
	 * per server option and is skipped entirely when the server product has no options.
	 */
	private void doProductChangesIfAny1() {
		if (product != null) {
			List<ProductOption> serverProductOptionList = product.getProductOptions();
			if (serverProductOptionList != null && serverProductOptionList.size() > 0) {
				for (int l = 0; l < serverProductOptionList.size(); l++) {
					ProductOption serverProductOption = serverProductOptionList.get(l);
					if (coffee.getCurrentAreaOrderList() != null) {
						for (int j = 0; j < coffee.getCurrentAreaOrderList().size(); j++) {
							Product storedProduct = coffee.getCurrentAreaOrderList().get(j);
							if (storedProduct.getId().equalsIgnoreCase(product.getId())) {
								storedProduct.setPrice(product.getPrice());
								storedProduct.setName(product.getName());
							}
							String optionIDs = storedProduct.getSelectedOptions();
							String optionPrices = storedProduct.getSelectedOptionsPrices();
							String optionNames = storedProduct.getSelectedOptionNames();
							if (!TextUtils.isEmpty(optionIDs)) {
								String[] optionIDsArray = optionIDs.split(",");
								String[] optionPricesArray = null;
								if (optionPrices != null) {
									optionPricesArray = optionPrices.split(",");
								}
								String[] optionNamesArray = null;
								if (optionNames != null) {
									optionNamesArray = optionNames.split(",");
								}
								HashSet<String> optionIdsSet = (HashSet<String>) storedProduct.getSelectedOptionsSet();
								Double dPrice = 0.0;
								if (optionIDsArray != null && optionIDsArray.length > 0) {
									String selectedNewOptionIds = "";
									String selectedNewOptionPrice = "";
									String selectedNewOptionName = "";
									for (int k = 0; k < optionIDsArray.length; k++) {
										String id = "";
										String price = "";
										String name = "";
										if (optionIDsArray[k] != null) {
											id = optionIDsArray[k];
											selectedNewOptionIds = selectedNewOptionIds + optionIDsArray[k] + ",";
											if (optionIdsSet != null && !optionIdsSet.contains(optionIDsArray[k])) {
												optionIdsSet.remove(optionIDsArray[k]);
											}
										}
										if (optionPricesArray != null && k < optionPricesArray.length) {
											if (serverProductOption.getId().equalsIgnoreCase(id)) {
												optionPricesArray[k] = serverProductOption.getPrice();
											}
											price = optionPricesArray[k];
											if (!TextUtils.isEmpty(price)) {
												dPrice = dPrice + Double.parseDouble(price);
											}
											selectedNewOptionPrice = selectedNewOptionPrice + optionPricesArray[k] + ",";
										}
										if (optionNamesArray != null && k < optionNamesArray.length) {
											if (serverProductOption.getId().equalsIgnoreCase(id)) {
												optionNamesArray[k] = serverProductOption.getName();
											}
											name = optionNamesArray[k];
											selectedNewOptionName = selectedNewOptionName + optionNamesArray[k] + ",";
										}
										if (id != null && price != null && name != null) {
											coffee.getMySQLiteHelper(getActivity()).updateOptionData(id, price,name, "Active");
										}
									}
									if (selectedNewOptionIds != null && selectedNewOptionIds.trim().endsWith(",")) {
										selectedNewOptionIds = selectedNewOptionIds.substring(0, selectedNewOptionIds.length() - 1);
									}

									if (selectedNewOptionPrice != null && selectedNewOptionPrice.trim().endsWith(",")) {
										selectedNewOptionPrice = selectedNewOptionPrice.substring(0,selectedNewOptionPrice.length() - 1);
									}
									if (selectedNewOptionName != null && selectedNewOptionName.trim().endsWith(",")) {
										selectedNewOptionName = selectedNewOptionName.substring(0,selectedNewOptionName.length() - 1);
									}
									storedProduct.setSelectedOptions(selectedNewOptionIds);
									storedProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
									storedProduct.setSelectedOptionNames(selectedNewOptionName);
									if (optionIdsSet != null) {
										storedProduct.setSelectedOptionsSet(optionIdsSet);
									}

									// Settotal price accordingly
									Double dTotalPrice = dPrice + Double.parseDouble(storedProduct.getPrice());
									String newTotalPrice = String.format(Locale.US, "%.2f", dTotalPrice);
									storedProduct.setTotalPrice(newTotalPrice);
								}
							}
							List<ProductOption> productOptionList = storedProduct.getProductOptions();
							if (productOptionList != null && productOptionList.size() > 0) {
								for (int m = 0; m < productOptionList.size(); m++) {
									ProductOption option = productOptionList.get(m);
									if (option != null && option.getId() != null && option.getId().equalsIgnoreCase(serverProductOption.getId())) {
										option.setName(serverProductOption.getName());
										option.setPrice(serverProductOption.getPrice());
									}
								}
								storedProduct.setProductOptions(productOptionList);
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Acts only when newProduct (by equals) is in the unique order list. Non-null delivery date
	 * string, date and time from the response are copied to newProduct, to the unique-list element
	 * at its index and to every entry in the full list whose id matches, compared as strings
	 * ignoring case.
	 */
	private void doDeliveryTimeIssue(Product responseProduct, Product newProduct) {
		if (coffee.getCurrentAreaUniqOrderList() != null && coffee.getCurrentAreaUniqOrderList().contains(newProduct)) {
			int index = coffee.getCurrentAreaUniqOrderList().indexOf(newProduct);
			if (responseProduct.getDeliveryDateString() != null) {
				newProduct.setDeliveryDateString(responseProduct.getDeliveryDateString());
				coffee.getCurrentAreaUniqOrderList().get(index).setDeliveryDateString(responseProduct.getDeliveryDateString());
			}
			if (responseProduct.getDeliveryDate() != null) {
				newProduct.setDeliveryDate(responseProduct.getDeliveryDate());
				coffee.getCurrentAreaUniqOrderList().get(index).setDeliveryDate(responseProduct.getDeliveryDate());
			}
			if (responseProduct.getDeliveryTime() != null) {
				newProduct.setDeliveryTime(responseProduct.getDeliveryTime());
				coffee.getCurrentAreaUniqOrderList().get(index).setDeliveryTime(responseProduct.getDeliveryTime());
			}
			for (int i = 0; i < coffee.getCurrentAreaOrderList().size(); i++) {
				if (coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString())) {
					if (responseProduct.getDeliveryDateString() != null) {
						coffee.getCurrentAreaOrderList().get(i).setDeliveryDateString(responseProduct.getDeliveryDateString());
					}
					if (responseProduct.getDeliveryDate() != null) {
						coffee.getCurrentAreaOrderList().get(i).setDeliveryDate(responseProduct.getDeliveryDate());
					}
					if (responseProduct.getDeliveryTime() != null) {
						coffee.getCurrentAreaOrderList().get(i).setDeliveryTime(responseProduct.getDeliveryTime());
					}
				}
			}
		}
	}

	/**
	 * An empty stock in the response leaves newProduct and every cached entry unchanged.
	 */
	private void doStockIssue(Product responseProduct, Product newProduct) {
		if (!TextUtils.isEmpty(responseProduct.getStock())) {
			newProduct.setStock(responseProduct.getStock());
			if (coffee.getCurrentAreaOrderList() != null) {
				for (int i = 0; i < coffee.getCurrentAreaOrderList().size(); i++) {
					if (coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString())) {
						coffee.getCurrentAreaOrderList().get(i).setStock(responseProduct.getStock());
					}
				}
			}
		}
	}

	/**
	 * Swaps the base price inside a total without touching option prices: new total = old total -
	 * old price + new price. For example, 45 - 30 + 35 gives "50.00". Empty strings count as 0.
	 * newProduct and each cached entry with the same id are recomputed from their own old price
	 * and total.
	 */
	private void doPriceIssue(Product responseProduct, Product newProduct) {
		// change to new price
		String oldPrice = newProduct.getPrice();
		String newPrice = responseProduct.getPrice();
		String oldTotalPrice = newProduct.getTotalPrice();
		Double dOldPrice = 0.0, dNewPrice = 0.0, dOldTotalPrice = 0.0, dNewTotalPrice = 0.0;
		if (!TextUtils.isEmpty(oldPrice)) {
			dOldPrice = Double.parseDouble(oldPrice);
		}
		if (!TextUtils.isEmpty(newPrice)) {
			dNewPrice = Double.parseDouble(newPrice);
		}
		if (!TextUtils.isEmpty(oldTotalPrice)) {
			dOldTotalPrice = Double.parseDouble(oldTotalPrice);
		}
		dNewTotalPrice = dOldTotalPrice - dOldPrice + dNewPrice;
		String newTotalPrice = String.format(Locale.US, "%.2f", dNewTotalPrice);
		newProduct.setPrice(newPrice);
		newProduct.setTotalPrice(newTotalPrice);
		if (coffee.getCurrentAreaOrderList() != null) {
			for (int i = 0; i < coffee.getCurrentAreaOrderList().size(); i++) {
				if (coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString())) {
					Product storedProduct = coffee.getCurrentAreaOrderList().get(i);
					oldPrice = storedProduct.getPrice();
					newPrice = responseProduct.getPrice();
					oldTotalPrice = storedProduct.getTotalPrice();
					dOldPrice = 0.0;
					dNewPrice = 0.0;
					dOldTotalPrice = 0.0;
					dNewTotalPrice = 0.0;
					if (!TextUtils.isEmpty(oldPrice)) {
						dOldPrice = Double.parseDouble(oldPrice);
					}
					if (!TextUtils.isEmpty(newPrice)) {
						dNewPrice = Double.parseDouble(newPrice);
					}
					if (!TextUtils.isEmpty(oldTotalPrice)) {
						dOldTotalPrice = Double.parseDouble(oldTotalPrice);
					}
					dNewTotalPrice = dOldTotalPrice - dOldPrice + dNewPrice;
					newTotalPrice = String.format(Locale.US, "%.2f", dNewTotalPrice);
					coffee.getCurrentAreaOrderList().get(i).setPrice(responseProduct.getPrice());
					coffee.getCurrentAreaOrderList().get(i).setTotalPrice(newTotalPrice);
				}
			}
		}
	}

	/**
	 * newProduct is always renamed, but cached entries are renamed only when newProduct itself is
	 * in the list by equals; the matches are found by id.
	 */
	private void doProductNameIssue(Product responseProduct, Product newProduct) {
		newProduct.setName(responseProduct.getName());
		if (coffee.getCurrentAreaOrderList() != null && coffee.getCurrentAreaOrderList().contains(newProduct)) {
			for (int i = 0; i < coffee.getCurrentAreaOrderList().size(); i++) {
				if (coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId())) {
					coffee.getCurrentAreaOrderList().get(i).setName(responseProduct.getName());
				}
			}
		}
	}

	/**
	 * The response's option ids, prices and names are parallel comma lists matched by position.
	 * Each stored entry's total becomes the sum of its option prices plus its own base price.
	 */
	private void doProductOptionValuesIssues(Product responseProduct, Product newProduct) {
		// For each response option, the database is updated first. Then every cached entry,
		// whatever its product, has that option's price and name replaced wherever its id appears,
		// and its total is rebuilt. Example: stored ids "3,7", prices "5,10", base "30", and
		// response option 7 at "12" give prices "5,12" and total "47.00". Entries whose id matches
		// newProduct copy the results into newProduct.
		String optionIDs = responseProduct.getSelectedOptions();
		String optionPrices = responseProduct.getSelectedOptionsPrices();
		String optionNames = responseProduct.getSelectedOptionNames();
		if (!TextUtils.isEmpty(optionIDs)) {
			String[] optionIDsArray = optionIDs.split(",");
			String[] optionPricesArray = null;
			if (!TextUtils.isEmpty(optionPrices)) {
				optionPricesArray = optionPrices.split(",");
			}
			String[] optionNamesArray = null;
			if (!TextUtils.isEmpty(optionNames)) {
				optionNamesArray = optionNames.split(",");
			}
			if (optionIDsArray != null && optionIDsArray.length > 0) {
				for (int k = 0; k < optionIDsArray.length; k++) {
					String price = null;
					String name = null;
					String id = optionIDsArray[k];
					if (optionPricesArray != null && k < optionPricesArray.length) {
						price = optionPricesArray[k];
					}
					if (optionNamesArray != null && k < optionNamesArray.length) {
						name = optionNamesArray[k];
					}
					// A response option that lacks a price or a name at its position is skipped
					// completely, including the database write.
					if (id != null && price != null && name != null) {
						coffee.getMySQLiteHelper(getActivity()).updateOptionData(id, price, name,"Active");
						if (coffee.getCurrentAreaOrderList() != null && coffee.getCurrentAreaOrderList().size() > 0) {
							for (int j = 0; j < coffee.getCurrentAreaOrderList().size(); j++) {
								Product storedProduct = coffee.getCurrentAreaOrderList().get(j);
								HashSet<String> optionIdsSet = (HashSet<String>) storedProduct.getSelectedOptionsSet();
								List<ProductOption> productOptionList = storedProduct.getProductOptions();
								String storedProductOptionIDs = storedProduct.getSelectedOptions();
								String storedProductOptionPrices = storedProduct.getSelectedOptionsPrices();
								String storedProductOptionNames = storedProduct.getSelectedOptionNames();
								if (!TextUtils.isEmpty(storedProductOptionIDs)) {
									String[] storedProductOptionIDsArray = storedProductOptionIDs.split(",");
									String[] storedProductOptionPricesArray = null;
									if (!TextUtils.isEmpty(storedProductOptionPrices)) {
										storedProductOptionPricesArray = storedProductOptionPrices.split(",");
									}
									String[] storedProductOptionNamesArray = null;
									if (!TextUtils.isEmpty(storedProductOptionNames)) {
										storedProductOptionNamesArray = storedProductOptionNames.split(",");
									}
									if (storedProductOptionIDsArray != null && storedProductOptionIDsArray.length > 0) {
										Double storedSelectedProductOptionPrices = 0.0;
										String selectedNewOptionIds = "", selectedNewOptionPrice = "", selectedNewOptionName = "";
										for (int m = 0; m < storedProductOptionIDsArray.length; m++) {
											selectedNewOptionIds = selectedNewOptionIds + storedProductOptionIDsArray[m] + ",";
											if (storedProductOptionIDsArray[m].equalsIgnoreCase(id)) {
												if (storedProductOptionPricesArray != null && storedProductOptionPricesArray.length > m) {
													storedProductOptionPricesArray[m] = price;
												}
												if (storedProductOptionNamesArray != null && storedProductOptionNamesArray.length > m) {
													storedProductOptionNamesArray[m] = name;
												}
											}
											if (storedProductOptionPricesArray != null && m < storedProductOptionPricesArray.length && !TextUtils.isEmpty(storedProductOptionPricesArray[m])) {
												storedSelectedProductOptionPrices = storedSelectedProductOptionPrices + Double.parseDouble(storedProductOptionPricesArray[m]);
											}
											if (storedProductOptionPricesArray != null && m < storedProductOptionPricesArray.length) {
												selectedNewOptionPrice = selectedNewOptionPrice + storedProductOptionPricesArray[m] + ",";
											}
											if (storedProductOptionNamesArray != null && m < storedProductOptionNamesArray.length) {
												selectedNewOptionName = selectedNewOptionName + storedProductOptionNamesArray[m] + ",";
											}
										}
										if (selectedNewOptionIds != null && selectedNewOptionIds.trim().endsWith(",")) {
											selectedNewOptionIds = selectedNewOptionIds.substring(0,selectedNewOptionIds.length() - 1);
										}
										if (selectedNewOptionPrice != null && selectedNewOptionPrice.trim().endsWith(",")) {
											selectedNewOptionPrice = selectedNewOptionPrice.substring(0,selectedNewOptionPrice.length() - 1);
										}
										if (selectedNewOptionName != null && selectedNewOptionName.trim().endsWith(",")) {
											selectedNewOptionName = selectedNewOptionName.substring(0,selectedNewOptionName.length() - 1);
										}
										storedProduct.setSelectedOptions(selectedNewOptionIds);
										storedProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
										storedProduct.setSelectedOptionNames(selectedNewOptionName);
										Double dTotalPrice = storedSelectedProductOptionPrices + Double.parseDouble(storedProduct.getPrice());
										String newTotalPrice = String.format(Locale.US, "%.2f",dTotalPrice);
										storedProduct.setTotalPrice(newTotalPrice);
										// newProduct is not always an element of the list, so
										// entries with the same id copy their rebuilt lists and
										// total into it, keeping the submitted copy consistent.
										if (storedProduct.getId().toString().equalsIgnoreCase(newProduct.getId().toString())) 
										{
											newProduct.setTotalPrice(newTotalPrice);
											newProduct.setSelectedOptions(selectedNewOptionIds);
											newProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
											newProduct.setSelectedOptionNames(selectedNewOptionName);
										}
									}
								}
								if (productOptionList != null && productOptionList.size() > 0) {
									for (int m = 0; m < productOptionList.size(); m++) {
										ProductOption option = productOptionList.get(m);
										if (option != null && option.getId() != null && option.getId().equalsIgnoreCase(id)) {
											option.setName(name);
											option.setPrice(price);
										}
									}
									storedProduct.setProductOptions(productOptionList);
									if (storedProduct.getId().toString().equalsIgnoreCase(newProduct.getId().toString())) {
										newProduct.setProductOptions(productOptionList);
									}
								}
								if (optionIdsSet != null && !optionIdsSet.contains(id)) {
									optionIdsSet.remove(id);
									storedProduct.setSelectedOptionsSet(optionIdsSet);
									if (storedProduct.getId().toString().equalsIgnoreCase(newProduct.getId().toString())) {
										newProduct.setSelectedOptionsSet(optionIdsSet);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For each unavailable option id, the option is marked "Disable" in the database under this
	 * screen's productId. Every cached entry then drops that id from its parallel lists and its id
	 * set, and its total is recomputed from the options it keeps. Example: ids "3,7", prices
	 * "5,10", base "30", with 7 removed, give "3", "5" and "35.00". Entries with the same id as
	 * newProduct are copied into it.
	 */
	private void doOptionNotAvailableIssue(Product responseProduct,Product newProduct) {
		String removeOptiondIds = responseProduct.getOptionNotAvailableIds();
		if(!TextUtils.isEmpty(removeOptiondIds)){
			String[] removeOptionIdsArray = removeOptiondIds.split(",");
			if(removeOptionIdsArray!= null && removeOptionIdsArray.length >0){
				for(int i=0;i<removeOptionIdsArray.length;i++){
					String removeOptionId = removeOptionIdsArray[i];
					coffee.getMySQLiteHelper(getActivity()).updateProductOptionStatus(productId, removeOptionId,"Disable");									
					if(coffee.getCurrentAreaOrderList()!= null && coffee.getCurrentAreaOrderList().size()> 0){
						for(int j=0;j<coffee.getCurrentAreaOrderList().size();j++){
							Product storedProduct = coffee.getCurrentAreaOrderList().get(j);													
							String storedOptionIDs = storedProduct.getSelectedOptions();
							String storedOptionPrices = storedProduct.getSelectedOptionsPrices();													
							String storedOptionNames = storedProduct.getSelectedOptionNames();
							if (!TextUtils.isEmpty(storedOptionIDs)) {
								String[] storedOptionIDsArray = storedOptionIDs.split(",");
								String[] storedOptionPricesArray = null;
								if (storedOptionPrices != null) {
									storedOptionPricesArray = storedOptionPrices.split(",");
								}
								String[] storedOptionNamesArray = null;
								if (storedOptionNames!= null) {
									storedOptionNamesArray = storedOptionNames.split(",");
								}
								HashSet<String> optionIdsSet = (HashSet<String>) storedProduct.getSelectedOptionsSet();
								if (storedOptionIDsArray != null && storedOptionIDsArray.length > 0) {
									Double dSelectedOptionsPrice = 0.0;
									String selectedNewOptionIds = "";
									String selectedNewOptionPrice = "";
									String selectedNewOptionName = "";
									for (int k = 0; k < storedOptionIDsArray.length; k++) {
										if(!storedOptionIDsArray[k].equalsIgnoreCase(removeOptionId)){
											selectedNewOptionIds = selectedNewOptionIds	+ storedOptionIDsArray[k] + ",";
											if(storedOptionPricesArray != null && k < storedOptionPricesArray.length){																	
												String price = storedOptionPricesArray[k];
												if (!TextUtils.isEmpty(price)) {
													dSelectedOptionsPrice = dSelectedOptionsPrice + Double.parseDouble(price);
												}
												selectedNewOptionPrice = selectedNewOptionPrice + storedOptionPricesArray[k] + ",";
											}
											if(storedOptionNamesArray != null && k < storedOptionNamesArray.length){																	
												selectedNewOptionName = selectedNewOptionName + storedOptionNamesArray[k] + ",";
											}	
										}else{
											if(optionIdsSet != null && optionIdsSet.contains(removeOptionId)){
												optionIdsSet.remove(removeOptionId);
											}
										}
									}
									// Settotal price accordingly
									Double dTotalPrice = dSelectedOptionsPrice	+ Double.parseDouble(storedProduct.getPrice());
									String newTotalPrice = String.format(Locale.US, "%.2f", dTotalPrice);
									storedProduct.setTotalPrice(newTotalPrice);
									// set all values again
									
									if (selectedNewOptionIds != null && selectedNewOptionIds.trim().endsWith(",")) {
										selectedNewOptionIds = selectedNewOptionIds.substring(0,selectedNewOptionIds.length() - 1);
									}									
									if (selectedNewOptionPrice != null && selectedNewOptionPrice.trim().endsWith(",")) {
										selectedNewOptionPrice = selectedNewOptionPrice.substring(0, selectedNewOptionPrice.length() - 1);
									}
									if (selectedNewOptionName != null && selectedNewOptionName.trim().endsWith(",")) {
										selectedNewOptionName = selectedNewOptionName.substring(0, selectedNewOptionName.length() - 1);
									}									
									storedProduct.setSelectedOptions(selectedNewOptionIds);
									storedProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
									storedProduct.setSelectedOptionNames(selectedNewOptionName);
									if(optionIdsSet != null){
										storedProduct.setSelectedOptionsSet(optionIdsSet);
									}
									if(storedProduct.getId().toString().equalsIgnoreCase(newProduct.getId().toString())){
										newProduct.setTotalPrice(newTotalPrice);
										newProduct.setSelectedOptions(selectedNewOptionIds);
										newProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
										newProduct.setSelectedOptionNames(selectedNewOptionName);
										if(optionIdsSet != null){
											newProduct.setSelectedOptionsSet(optionIdsSet);
										}
									}
								}
							}
							List<ProductOption> productOptionList = storedProduct.getProductOptions();
							if (productOptionList != null && productOptionList.size() > 0) {
								for(int m=0;m<productOptionList.size();m++){
									ProductOption option = productOptionList.get(m);
									if(option != null && option.getId() != null && option.getId().equalsIgnoreCase(removeOptionId)){
										productOptionList.remove(option);
									}
								}
								storedProduct.setProductOptions(productOptionList);
								if(storedProduct.equals(newProduct)){
									newProduct.setProductOptions(productOptionList);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The server call runs on a worker thread with productId and the checked option ids. On
	 * success a confirmation is shown, the local flag is flipped, and the new state is saved under
	 * the product's area, id and options before the star is redrawn. On failure
	 * coffee.getMessage() is shown. Failure leaves the flag as it was.
	 */
	private void addRemoveFavorites(final boolean add) {
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = AteaFacilityServer.addRemoveFavorites(productId, getSelectedOptions(), add, coffee);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingLayout.setVisibility(View.GONE);
							if (success) {
								if (add) {
									Mint.logEvent("Added to favorite");
									CommonUtil.showDialog("Yeah det lykkedes!",product.getName() + " er nu tilføjet til dine favoritter!","Okay, mega fedt!", null, getActivity());
								} else {
									CommonUtil.showDialog("Yeah det lykkedes!", product.getName() + " er nu fjernet fra dine favoritter!", "Okay, mega fedt!", null, getActivity());
								}
								product.setFavorite(!product.isFavorite());
								coffee.getMySQLiteHelper(getActivity()).setProductFavorite(product.getAreaId(),	product.getId(), product.isFavorite(),getSelectedOptions());
								updateFavoriteStatus();
							} else {
								CommonUtil.showDialog(getActivity().getString(R.string.app_name), coffee.getMessage(), "OK", null,getActivity());
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Each row's checkbox carries its ProductOption as tag, and the ids are joined with
	 * commas without a trailing one, for example "3,7".
	 */
	private String getSelectedOptions() {
		String selectedOptions = "";
		for (int i = 0; i < lnrOptions.getChildCount(); i++) {
			try {
				if (((CheckBox) lnrOptions.getChildAt(i).findViewById(R.id.checkMark)).isChecked()) {
					// The first id gets no leading comma; every later id is prefixed with one. A
					// row that throws, for example because its tag is not a ProductOption, is
					// printed and skipped.
					if (selectedOptions.trim().equalsIgnoreCase("")) {
						selectedOptions = selectedOptions + ((ProductOption) lnrOptions.getChildAt(i).findViewById(R.id.checkMark).getTag()).getId();
					} else {
						selectedOptions = selectedOptions + "," + ((ProductOption) lnrOptions.getChildAt(i).findViewById(R.id.checkMark).getTag()).getId();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return selectedOptions;
	}
	/**
	 * Walks the rows in the same order as getSelectedOptions, so names, ids and prices line up by
	 * position. The issue handlers rely on that alignment when they split these strings on commas.
	 */
	private String getSelectedOptionsNames() {
		String selectedOptionsNames = "";
		for (int i = 0; i < lnrOptions.getChildCount(); i++) {
			try {
				if (((CheckBox) lnrOptions.getChildAt(i).findViewById(R.id.checkMark)).isChecked()) {
					if (selectedOptionsNames.trim().equalsIgnoreCase("")) {
						selectedOptionsNames = selectedOptionsNames + ((ProductOption) lnrOptions.getChildAt(i).findViewById(R.id.checkMark).getTag()).getName();
					} else {
						selectedOptionsNames = selectedOptionsNames + "," + ((ProductOption) lnrOptions.getChildAt(i).findViewById(R.id.checkMark).getTag()).getName();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return selectedOptionsNames;
	}
	private String getSelectedOptionsPrices() {
		String selectedOptionsPrices = "";
		for (int i = 0; i < lnrOptions.getChildCount(); i++) {
			try {
				if (((CheckBox) lnrOptions.getChildAt(i).findViewById(R.id.checkMark)).isChecked()) {
					if (selectedOptionsPrices.trim().equalsIgnoreCase("")) {
						selectedOptionsPrices = selectedOptionsPrices + ((ProductOption) lnrOptions.getChildAt(i).findViewById(R.id.checkMark).getTag()).getPrice();
					} else {
						selectedOptionsPrices = selectedOptionsPrices + "," + ((ProductOption) lnrOptions.getChildAt(i).findViewById(R.id.checkMark).getTag()).getPrice();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return selectedOptionsPrices;
	}
	/**
	 * The same checked ids as a set: order is lost and duplicates collapse. The issue handlers
	 * remove ids from this set when an option is withdrawn.
	 */
	private Set<String> getSelectedOptionsSet() {
		Set<String> selectedOptions = new HashSet<String>();
		for (int i = 0; i < lnrOptions.getChildCount(); i++) {
			try {
				if (((CheckBox) lnrOptions.getChildAt(i).findViewById(R.id.checkMark)).isChecked()) {
					selectedOptions.add(((ProductOption) lnrOptions.getChildAt(i).findViewById(R.id.checkMark).getTag()).getId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return selectedOptions;
	}

	/**
	 * The displayed price is the base price plus every checked option's price, in float. An
	 * unparsable base price throws before the loop, while the loop catches errors per row. %.2f
	 * always yields two decimals, so only whole amounts are shortened: 30 + 12 shows "42 DKK", and
	 * 30 + 12.5 shows "42.50 DKK".
	 */
	private void setNewPrice() {
		float price = Float.parseFloat(product.getPrice());
		for (int i = 0; i < lnrOptions.getChildCount(); i++) {
			try {
				if (((CheckBox) lnrOptions.getChildAt(i).findViewById(R.id.checkMark)).isChecked()) {
					price += Float.parseFloat(((ProductOption) lnrOptions.getChildAt(i).findViewById(R.id.checkMark).getTag()).getPrice());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//format to two digit
		String amount = String.format(Locale.US, "%.2f", price);
		//remove two digits extra after point
		if (amount.endsWith(".00")) {
			amount = amount.replace(".00", "");
		}
		if (amount.endsWith(".0")) {
			amount = amount.replace(".0", "");
		}
		txtPrice.setText(amount + " DKK");
	}

	/**
	 * Yellow star for a favorite, grey otherwise.
	 */
	private void updateFavoriteStatus() {
		if (product.isFavorite()) {
			imgfavorite.setImageResource(R.drawable.favorite_yellow);
		} else {
			imgfavorite.setImageResource(R.drawable.btn_favotites_gry);
		}
	}

	/**
	 * An unavailable product gets the disabled image, and its long-press listener is removed so
	 * the quantity wheel cannot open. A plain tap still reaches addToBasket, which repeats the
	 * same check and only resets the quantity.
	 */
	private void setAddToBasketStatus() 
	{
		long stock = 0;
		if(!TextUtils.isEmpty(product.getStock())){
			stock = Long.parseLong(product.getStock());
		}
		if (product.isExpired() || stock <= 0 || !product.isDeliverable()) 
		{
			imgAddToBasketMain.setImageResource(R.drawable.add_to_basket_disable);
			imgAddToBasketMain.setOnLongClickListener(null);
		} 
		else 
		{
			imgAddToBasketMain.setImageResource(R.drawable.add_to_basket);
			imgAddToBasketMain.setOnLongClickListener(this);
		}
	}

	/**
	 * Builds the info dialog text from the product at click time, and the order of the checks
	 * decides which message wins. For example, a product with stock 0 that is also expired shows
	 * the stock message. A deliverable product that is not expired and has both date strings shows
	 * its order deadline.
	 */
	View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			String dialogTitle = "Det er vi kede af :(";
			String dialogMessage = "";	
			long stock = 0;
			if(!TextUtils.isEmpty(product.getStock())){
				stock = Long.parseLong(product.getStock());
			}
			final boolean isExpired = product.isExpired();
			final boolean isDeliverable = product.isDeliverable();
			String productExpireDate = product.getExpireDateOnly();
			String productExpireTime = product.getExpireTimeOnly();
			String productExpireDateTime = product.getExpireDateString();
			String productDeliveryDate = product.getDeliveryDate();
			String productDeliveryTime = product.getDeliveryTime();
			String productDeliveryDateTime = product.getDeliveryDateString();
			if(productExpireDate != null){
				productExpireDate = productExpireDate.trim();
			}
			if(productExpireTime != null){
				productExpireTime = productExpireTime.trim();
			}
			if(productExpireDateTime != null){
				productExpireDateTime = productExpireDateTime.trim();
			}else{
				productExpireDateTime = "";
			}
			if(productDeliveryDate != null){
				productDeliveryDate = productDeliveryDate.trim();
			}else{
				productDeliveryDate = "";
			}
			if(productDeliveryTime != null){
				productDeliveryTime = productDeliveryTime.trim();
			}
			if(productDeliveryDateTime != null){
				productDeliveryDateTime = productDeliveryDateTime.trim();
			}else{
				productDeliveryDateTime = "";
			}
			if(stock<=0){
				dialogMessage = "Produktet er pt. ikke på lager!";
			}else if(!isExpired && isDeliverable && !TextUtils.isEmpty(productDeliveryDateTime) && !TextUtils.isEmpty(productExpireDateTime)){
				dialogTitle = "Kantine Service";
				if(!TextUtils.isEmpty(productExpireDateTime)){
					dialogMessage = "Bestillingsfristen for det produkt er " + productExpireDateTime;
				}else if(!TextUtils.isEmpty(productDeliveryDateTime)){
					dialogMessage = "Produktet skal afhentes " + productDeliveryDateTime;
				}
			}else if(isExpired){
				dialogMessage = "Bestillingsfristen for produktet er udløbet!";
			}else if(!isExpired && !TextUtils.isEmpty(productExpireDateTime)){
				dialogTitle = "Kantine Service";
				dialogMessage = "Dette produkt skal bestilles inden " + productExpireDateTime;
			}else if(isDeliverable){
				dialogTitle = "Kantine Service";
				if(!TextUtils.isEmpty(productDeliveryDate)){
					dialogMessage = "Produktet skal afhentes " + productDeliveryDateTime;
				}else if(!TextUtils.isEmpty(productDeliveryDateTime)){
					// a zero time part after the "|" separator is cut off
					if(productDeliveryDateTime.contains("00-00-00") && productDeliveryDateTime.contains("|")){
						dialogMessage = "Produktet skal afhentes " + productDeliveryDateTime.substring(0, productDeliveryDateTime.indexOf("|"));
					}else{
						dialogMessage = "Produktet skal afhentes " + productDeliveryDateTime;
					}
				}
			}else{
				dialogMessage = "Afhentnings tidspunktet for dette produkt er overskredet.";
			}
			CommonUtil.showInfoDialog(dialogTitle, dialogMessage, getActivity());
		}
	};

	/**
	 * The info icon shows whenever the product cannot be ordered or carries any expiry or delivery
	 * text, and its tap listener is set here. Otherwise the icon is hidden and the price label is
	 * made visible.
	 */
	private void setInfoStatus() 
	{
		long stock = 0;
		if(!TextUtils.isEmpty(product.getStock())){
			stock = Long.parseLong(product.getStock());
		}
		boolean isExpired = product.isExpired();
		boolean isDeliverable = product.isDeliverable();
		String productExpireDate = product.getExpireDateOnly();
		String productExpireTime = product.getExpireTimeOnly();
		String productExpireDateTime = product.getExpireDateString();
		String productDeliveryDate = product.getDeliveryDate();
		String productDeliveryTime = product.getDeliveryTime();
		String productDeliveryDateTime = product.getDeliveryDateString();
		if(productExpireDate != null){
			productExpireDate = productExpireDate.trim();
		}
		if(productExpireTime != null){
			productExpireTime = productExpireTime.trim();
		}
		if(productExpireDateTime != null){
			productExpireDateTime = productExpireDateTime.trim();
		}else{
			productExpireDateTime = "";
		}
		if(productDeliveryDate != null){
			productDeliveryDate = productDeliveryDate.trim();
		}
		if(productDeliveryTime != null){
			productDeliveryTime = productDeliveryTime.trim();
		}
		if(productDeliveryDateTime != null){
			productDeliveryDateTime = productDeliveryDateTime.trim();
		}else{
			productDeliveryDateTime = "";
		}
		if (isExpired || stock <= 0 || !isDeliverable || !productDeliveryDateTime.equalsIgnoreCase("") || !productExpireDateTime.equalsIgnoreCase("")){
			imgInfo.setVisibility(View.VISIBLE);
			imgInfo.setOnClickListener(infoClickListener);
		} else {
			imgInfo.setVisibility(View.GONE);
			txtPrice.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Area indexes 0, 1 and 2 map to the three cart lists. Any other index leaves the list null,
	 * which hides the cart. The badge shows the number of list entries, so units ordered as
	 * repeated copies each count.
	 */
	private void refreshCart() {
		List<Product> cartProducts = null;
		switch (coffee.getCurrentAreaNumberById(areaId)) {
		case 0:
			cartProducts = coffee.getCartArea1();
			break;
		case 1:
			cartProducts = coffee.getCartArea2();
			break;
		case 2:
			cartProducts = coffee.getCartArea3();
			break;
		default:
			break;
		}
		if (cartProducts != null && cartProducts.size() > 0) {
			if (getActivity() != null) {
				((HomeActivity) getActivity()).showCart();
				((HomeActivity) getActivity()).setCartTotal("" + cartProducts.size());
			}
		}else if (getActivity() != null) {
			((HomeActivity) getActivity()).hideCart();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// updateUI pops the back stack only while this name is the selected fragment; onDestroy
		// clears it again.
		coffee.setSelectedFragment("ProductDetailFragment");
		checkForAreaStatus();		
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Clears the wheel highlight for the current quantity on leaving the screen; orderCount
		// itself is not reset here.
		resetCircularMenuText(wheelView, orderCount - 1, false);
	}
	@Override
	public void onDestroy() {
		// Clearing the selected fragment name keeps a late updateUI from a worker thread from
		// popping the back stack after this fragment is gone. The receiver is unregistered only if
		// it was registered and an activity is still attached.
		super.onDestroy();
		if (coffee != null) {
			coffee.setSelectedFragment("");
			if (isReceiverRegistered) {
				if (getActivity() != null) {
					getActivity().unregisterReceiver(OnCartClickEnterOrderFragment);
				}
			}
		}
	}

	/**
	 * Fetches the area status on a worker thread. On the UI thread, the current product is written
	 * back to the database when it has an id. Any status other than "Active" opens the
	 * unavailable-area dialog unless one is already open.
	 */
	private void checkForAreaStatus() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null && CommonUtil.isNetworkConnected(getActivity())) 
				{
					Log.e(TAG, "checkForAreaStatus() getProductsResumeStatus");
					final String statusAfterResume = AteaFacilityServer.getProductResumeStatus(coffee, categoryId, areaId, productId, "", getActivity());
					if (getActivity() != null) 
					{
						getActivity().runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								if (product != null && product.getId() != null) 
								{
									coffee.getMySQLiteHelper(getActivity()).updateProduct(product);
								}
								if (!statusAfterResume.equalsIgnoreCase("Active")) 
								{
									if(!coffee.isAreaInActiveDialogOpen()) 
									{
										StaticUtils.showAreaUnAvailableDialog(getActivity());
									}
								}
							}
						});
					}
				}
			}
		}).start();
	}
	/**
	 * The path starts at the basket button's screen position. curveTo receives that position, half
	 * of each coordinate and a final point at the same x with y 25; for example (600,1100),
	 * (300,550), (600,25). ObjectAnimator finds setButtonLoc by reflection from the "buttonLoc"
	 * property name, so that public setter must keep its name.
	 */
	private void initializeAnimation() {
		AnimatorPath path = new AnimatorPath();
		int addToBasketPosition[]= new int[2];
		imgAddToBasketMain.getLocationOnScreen(addToBasketPosition);	
		// left corner
		path.moveTo(addToBasketPosition[0], addToBasketPosition[1]);
		path.curveTo(addToBasketPosition[0], addToBasketPosition[1], addToBasketPosition[0]/2, addToBasketPosition[1]/2,addToBasketPosition[0], 25);
		anim = ObjectAnimator.ofObject(this, "buttonLoc", new PathEvaluator(),	path.getPoints().toArray());
		anim.setDuration(1000);
		drawTextCountPerfect();
		txtAnimationCount.setText(orderCount+"");
		txtAnimationCount.setVisibility(View.VISIBLE);
		anim.start();
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the offline path hides the count and refreshes the cart here, and the
				// refresh is skipped while the loading layer shows. Online, freezeStock's delayed
				// runnable does this work.
				if(getActivity() != null && !CommonUtil.isNetworkConnected(getActivity())){
					txtAnimationCount.setVisibility(View.GONE);
					((HomeActivity) getActivity()).showCart();
					if(loadingLayout.getVisibility()!= View.VISIBLE){
						refreshCart();
					}
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
	}	
	
	/**
	 * Padding depends on screen width and the number of digits. For example, on a 720 px wide
	 * screen a count of 12 gets 5 px sides with 3 px top and bottom. Counts of 100 or more keep
	 * whatever padding was set before.
	 */
	private void drawTextCountPerfect(){
			if(deviceWidth< 1070){
				if(orderCount <10){
					txtAnimationCount.setPadding(10, 0, 10, 0);
				}else if((orderCount>9) && (orderCount<100)){	
					txtAnimationCount.setPadding(5, 3, 5, 3);
				}
			}else{
				if(orderCount <10){
					txtAnimationCount.setPadding(15, 0, 15, 0);
				}else if((orderCount>9) && (orderCount<100)){	
					txtAnimationCount.setPadding(6, 3, 6, 3);
				}
			}
		
	}
	/**
	 * Called by the animator on each frame with the evaluated path point, whose coordinates become
	 * the count label's translation.
	 */
	public void setButtonLoc(PathPoint newLoc) {
		txtAnimationCount.setTranslationX(newLoc.mX);
		txtAnimationCount.setTranslationY(newLoc.mY);
	}
	
	/**
	 * Each slot's drawable is a circle layer over a text layer. The text shows position + 1, and
	 * slots at or beyond disableAfter get a translucent grey fill. For example, with a stock of 3,
	 * slots labelled 1 to 3 keep the default color and 4 onward are greyed.
	 */
	static class MaterialAdapter extends WheelArrayAdapter<Map.Entry<String, Integer>> {

		private Context mContext;
		private long disableAfter;

		MaterialAdapter(List<Map.Entry<String, Integer>> entries, Context context, long availableStock) {
			super(entries);
			mContext = context;
			disableAfter = availableStock;
		}

		@Override
		public Drawable getDrawable(int position) {
			int color = -1;
			if(position > (disableAfter-1)){
				color = mContext.getResources().getColor(R.color.transparent_40_grey);
			}			
			Drawable[] drawable = {
					new CircleDrawable(new OvalShape(), color, position),
					new TextDrawable(String.valueOf(position + 1), Color.BLACK, mContext)
			};			
			return new LayerDrawable(drawable);

		}
	}

	@Override
	public void update() {
		Log.e(TAG, "update()");
		getDataFromServer();
	}
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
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
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.imgAddToBasketMain:
			animatedFrame.setVisibility(View.VISIBLE);
			setUpCircularMenu(rootView);
			wheelView.setPosition(0);
			wheelView.invalidate();
			animatedFrame.startAnimation(animZoomIn);
			break;

		default:
			break;
		}
		return true;
	}
	/**
	 * A non-cancelable dialog that fills the screen width. OK sets orderCount to the full stock
	 * and calls addToBasket again, and that call then passes the stock check. The retry button
	 * only resets the quantity state.
	 */
	public void showFreezeAlertDialog(String message, final View focusView, final Context context) {
		final String title = "Kantine Service";
		final Dialog alertDialog = new Dialog(context,R.style.AlertDialogCustom);
		alertDialog.setCancelable(false);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.layout_alert);
		TextView txtTitle = (TextView) alertDialog.findViewById(R.id.txtTitle);
		TextView txtMessage = (TextView) alertDialog.findViewById(R.id.txtMessage);
		alertDialog.getWindow().getAttributes().windowAnimations = R.style.AlertDialogCustom;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = alertDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		if (title != null) {
			txtTitle.setText(title);
		}
		txtMessage.setText(message);
		TextView btnOK = (TextView) alertDialog.findViewById(R.id.btnOK);
		btnOK.setText("OK");
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				orderCount = Integer.parseInt(product.getStock());
				selectedOrderCount = orderCount;
				addToBasket();
			}
		});
		TextView btnCancel = (TextView) alertDialog.findViewById(R.id.btnCancel);
		btnCancel.setText("Prøv igen");
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{	
				// The highlight is cleared only when a wheel pick above 1 was pending.
				if(orderCount>1)
				{
					resetCircularMenuText(wheelView, orderCount - 1, false);					
				}
				orderCount = 1;
				selectedOrderCount = 0;
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == animZoomOut) {
			if(selectedOrderCount>0){
				addToBasket();
			}			
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

}
