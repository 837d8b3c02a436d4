/*
 * Adapter for the basket rows of an OrderFragment. getView fills each row_order row from a
 * Product, working out the pickup text and a line price of (base + options) × order count. The
 * plus, minus and delete buttons call the server on a worker thread through freezeStock or
 * releaseStock. Back on the UI thread, the result is applied to the shared Coffee object (its area
 * order lists, SQLite cache and success flag), the HomeActivity badge and session, and this
 * adapter's own product list. A freeze reply can carry an issue code, which is sent to one
 * do…Issue repair method and shown in a dialog.
 */
package com.hb.coffee.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.hb.coffee.HomeActivity;
import com.hb.coffee.OrderFragment;
import com.hb.coffee.R;
import com.hb.coffee.customviews.RoundedImageView;
import com.hb.coffee.model.Product;
import com.hb.coffee.model.ProductOption;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.Coffee;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class OrderAdapter extends BaseAdapter {

	/**
	 * The owning fragment. It supplies the activity, the loading overlay, refreshTotal and
	 * setUpList, and its activity is cast to HomeActivity wherever badge or session updates
	 * happen.
	 */
	OrderFragment context;
	LayoutInflater mInflater;
	/**
	 * Stored by reference, not copied, so when releaseStock removes a product whose count reaches
	 * zero, the caller's list shrinks too.
	 */
	List<Product> products;
	AQuery aQuery;
	/**
	 * When true, each row shows the add-to-basket icon, enabled or greyed out by stock, expiry and
	 * deliverability.
	 */
	boolean showAddToBasket;
	ImageOptions options;
	/**
	 * Optional listener for whole-row taps; taps are ignored while it is null.
	 */
	onRowClicked mRowClicked;
	/**
	 * Starts at -1 and is only read or written through getOpenPosition and setOpenPosition.
	 */
	private int openPosition = -1;
	/**
	 * Chooses the fallback for products with no delivery date string: when false, the row shows
	 * today's date as the pickup; when true, the pickup line is hidden.
	 */
	private boolean isPickUpTimeSetForArea = false;
	/**
	 * Callback for row taps, receiving the tapped position and the row view captured when the row
	 * was bound.
	 */
	public interface onRowClicked {
		void onRowItemClicked(int position, View v);
	}

	public void setCallBackRowItem(onRowClicked mClick) {
		mRowClicked = mClick;
	}

	/**
	 * The inflater is only created when the fragment is attached to an activity, and getView
	 * inflates with it, so the adapter must be built while the fragment has an activity. The
	 * coffee argument is the shared state object used for the user id, order lists, database
	 * helper and the server success flag.
	 */
	public OrderAdapter(OrderFragment context, List<Product> products,
			boolean showAddToBasket,Coffee coffee,boolean isPickUpTimeSetForArea) {
		this.context = context;
		this.products = products;

		if (context.getActivity() != null)
			mInflater = (LayoutInflater) context.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		aQuery = new AQuery(context.getActivity());
		this.showAddToBasket = showAddToBasket;

		options = new ImageOptions();
		options.fileCache = true;
		options.memCache = true;
		options.ratio = 1.0f;
		options.anchor = 0.0f;
		options.targetWidth = 200;
		this.coffee=coffee;
		this.isPickUpTimeSetForArea = isPickUpTimeSetForArea;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// Standard view recycling: a new row is inflated and its child views are looked up once
		// into a ViewHolder stored as the tag. A recycled row reuses that holder, so every field
		// below must be reset on each bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_order, null);
			holder = new ViewHolder();
			holder.txtProductName = (TextView) convertView
					.findViewById(R.id.txtProductName);
			holder.txtOptions = (TextView) convertView
					.findViewById(R.id.txtOptions);
			holder.txtTotalPrice = (TextView) convertView
					.findViewById(R.id.txtTotalPrice);
			holder.txtPickUpTime = (TextView) convertView
					.findViewById(R.id.txtPickUpTime);
			holder.imgAdd = (ImageView) convertView.findViewById(R.id.imgAdd);
			holder.imgPlus = (ImageView) convertView.findViewById(R.id.imgPlus);
			holder.imgMinus = (ImageView) convertView
					.findViewById(R.id.imgMinus);
			holder.imgDelete = (ImageView) convertView
					.findViewById(R.id.imgDelete);
			holder.imgProduct = (RoundedImageView) convertView
					.findViewById(R.id.imgProduct);
			holder.imgProduct2 = (RoundedImageView) convertView
					   .findViewById(R.id.imgProduct2);
			holder.imgProductBG = (ImageView) convertView
					.findViewById(R.id.imgProductBG);
			holder.imgProductBG2 = (ImageView) convertView
					.findViewById(R.id.imgProductBG2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getItem returns null only when the list is null or empty; the row is then returned
		// without any data bound.
		final Product product = (Product) getItem(position);

		if (product == null)
			return convertView;

		// A new listener is attached on every bind so it carries this row's current position and
		// view, not those from the row's earlier use.
		convertView.setOnClickListener(new rowItemClick(position, convertView));
		product.setView(convertView);
		// Date pattern is day-month-two-digit-year in the default locale. The same text fills the
		// "00-00-00" placeholder and the no-date fallback.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
		String currentDateandTime = sdf.format(new Date());

		// The delivery date string must be non-null, because equalsIgnoreCase is called on it. A
		// non-empty string is shown as is, except that a "00-00-00" part is replaced by today's
		// formatted date.
		if (!product.getDeliveryDateString().equalsIgnoreCase("")) {
			holder.txtPickUpTime.setVisibility(View.VISIBLE);
			if(product.getDeliveryDateString().contains("00-00-00")){
				holder.txtPickUpTime.setText("Afhentning: "+product.getDeliveryDateString().replace("00-00-00", currentDateandTime.trim()));
			}else{
				holder.txtPickUpTime.setText("Afhentning: "+product.getDeliveryDateString());
			}
		} else {
			if (!isPickUpTimeSetForArea) {
				holder.txtPickUpTime.setVisibility(View.VISIBLE);
				holder.txtPickUpTime.setText("Afhentning: "+currentDateandTime);
			} else {
				holder.txtPickUpTime.setVisibility(View.GONE);
			}
		}
		// The name line reads as count × name, e.g. "2 x Latte".
		holder.txtProductName.setText(product.getOrderCount() + " x "
				+ product.getName());

		String selectedOptionsName = product.getSelectedOptionNameWithoutCommaText();
		
		// An empty option name string is shown as "-" so the options line never collapses to
		// blank.
		if (selectedOptionsName.equalsIgnoreCase(""))
			holder.txtOptions.setText("-");
		else
			holder.txtOptions.setText(selectedOptionsName);

		// The plus, minus and delete controls live in relAddRemove and are only visible when the
		// product is flagged as opened.
		if (product.isOpened())
			convertView.findViewById(R.id.relAddRemove).setVisibility(
					View.VISIBLE);
		else
			convertView.findViewById(R.id.relAddRemove).setVisibility(
					View.GONE);
		
		// Unit price is the base price plus every comma-separated option price. The base must
		// parse as a float, and each option piece must too: an empty piece such as in "5,,2" would
		// throw. Example: base "25" with options "5,2.5" gives 32.5.
		float totalPrice = Float.parseFloat(product.getPrice());
		
		if(!product.getSelectedOptionsPrices().equalsIgnoreCase("")){
			String allPrices = product.getSelectedOptionsPrices();
			    String[] pricesArray = allPrices.split(",");
			    for (int i = 0 ; i < pricesArray.length ; i++) {
					float p = Float.parseFloat(pricesArray[i]);
					totalPrice = totalPrice+ p;
				}
		}
		
		// The unit price is multiplied by the order count and formatted with two decimals in
		// Locale.US, so the separator is always a dot. A whole amount loses its ".00": 2 × 30
		// gives "60.00", shown as "60 DKK", while 1 × 12.5 stays "12.50 DKK".
		String totalPriceStr = String.format(Locale.US, "%.2f", totalPrice*(product.getOrderCount()));
				
		if(totalPriceStr.endsWith(".00"))
			totalPriceStr = totalPriceStr.replace(".00", "");

		if(totalPriceStr.endsWith(".0"))
			totalPriceStr = totalPriceStr.replace(".0", "");
		
		holder.txtTotalPrice.setText(totalPriceStr
				+ " DKK");
		
		Drawable drawable = context.getResources().getDrawable(R.drawable.rounded_image_box);
		 int h = drawable.getIntrinsicHeight();
		    int w = drawable.getIntrinsicWidth();
		    
		    Log.e("Width-Height", w+"-"+h);
		
		holder.imgProductBG.setLayoutParams(new RelativeLayout.LayoutParams(
				CommonUtil.dpToPx(context.getActivity(), 80),
				CommonUtil.dpToPx(context.getActivity(), 80)));
		
		holder.imgProductBG2.setLayoutParams(new RelativeLayout.LayoutParams(
				CommonUtil.dpToPx(context.getActivity(), 80),
				CommonUtil.dpToPx(context.getActivity(), 80)));

		// The same product image URL is loaded into both rounded image views. Each callback forces
		// the 80 dp size again and shows no_img_cover when the bitmap is null or has no width, so
		// a failed download still fills the frame.
		aQuery.id(holder.imgProduct).image(product.getImageURL(),
				false, true, CommonUtil.dpToPx(context.getActivity(), 80), 0,
				new BitmapAjaxCallback() {
					@SuppressLint("NewApi")
					@Override
					public void callback(String url, ImageView iv, Bitmap bm,
							AjaxStatus status) {

						iv.setLayoutParams(new RelativeLayout.LayoutParams(CommonUtil.dpToPx(
								context.getActivity(), 80), CommonUtil.dpToPx(
								context.getActivity(), 80)));

						if (bm == null) {
							iv.setImageResource(R.drawable.no_img_cover);
						} else {
							if(bm.getWidth()<=0)
								iv.setImageResource(R.drawable.no_img_cover);
							else
								iv.setImageDrawable(new BitmapDrawable(bm));
						}
					}
				});
		
		aQuery.id(holder.imgProduct2).image(product.getImageURL(),
				false, true, CommonUtil.dpToPx(context.getActivity(), 80), 0,
				new BitmapAjaxCallback() {
					@SuppressLint("NewApi")
					@Override
					public void callback(String url, ImageView iv, Bitmap bm,
							AjaxStatus status) {

						iv.setLayoutParams(new RelativeLayout.LayoutParams(CommonUtil.dpToPx(
								context.getActivity(), 80), CommonUtil.dpToPx(
								context.getActivity(), 80)));

						if (bm == null) {
							iv.setImageResource(R.drawable.no_img_cover);
						} else {
							if(bm.getWidth()<=0)
								iv.setImageResource(R.drawable.no_img_cover);
							else
								iv.setImageDrawable(new BitmapDrawable(bm));
						}
					}
				});

		if (showAddToBasket) {
			holder.imgAdd.setVisibility(View.VISIBLE);
			// Stock is a numeric string here and must parse as a long. The icon is greyed out when
			// the product is expired, has zero or negative stock, or is not deliverable.
			long stock = Long.parseLong(product.getStock());
			if (product.isExpired() || stock <= 0
					|| !product.isDeliverable())
				holder.imgAdd.setImageResource(R.drawable.add_to_basket_disable);
			else
				holder.imgAdd.setImageResource(R.drawable.add_to_basket);

		} else {
			holder.imgAdd.setVisibility(View.GONE);
		}
		
		holder.imgProduct.setLayoutParams(holder.imgProductBG.getLayoutParams());
		holder.imgProduct2.setLayoutParams(holder.imgProductBG.getLayoutParams());

		// The three button listeners are one shared instance each for the whole adapter, so the
		// product is put in the view tag. This is how a click finds the product of the row the
		// button sits in now.
		holder.imgPlus.setTag(product);
		holder.imgMinus.setTag(product);
		holder.imgDelete.setTag(product);

		holder.imgDelete.setOnClickListener(deleteOnClickListener);
		holder.imgPlus.setOnClickListener(plusOnClickListener);
		holder.imgMinus.setOnClickListener(minusOnClickListener);

		return convertView;
	}

	/**
	 * Plus asks the server to hold one more unit; the count only goes up if the reply carries no
	 * issue code.
	 */
	View.OnClickListener plusOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			final Product product = (Product) v.getTag();
			freezeStock(product);

		}
	};

	/**
	 * Minus releases one unit. That removes one entry from the area order list, lowers the count
	 * by one, and drops the row once the count reaches zero.
	 */
	View.OnClickListener minusOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			final Product product = (Product) v.getTag();
			releaseStock(product, 1, false,true);

		}
	};

	/**
	 * Delete first asks for confirmation. The listener handed to the dialog releases the product's
	 * whole order count with delete set to true, which removes every entry for it.
	 */
	View.OnClickListener deleteOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Product product = (Product) v.getTag();
			CommonUtil
					.showAlertDialog(
							"",
							"Slet produkt fra kurven? \nPsst, du skal lige bekræfte!",
							"Ja, det er jeg godt klar over!", -1,
							"Nej, det var en fejl!", -1, true,
							context.getActivity(),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									releaseStock(product, product.getOrderCount(), true,true);
								}
							});

		}
	};

	// On click rows method
	public class rowItemClick implements View.OnClickListener {

		private int pos;
		private View mView;

		/**
		 * Captures the position and row view at bind time, and onClick passes them unchanged to
		 * mRowClicked.
		 */
		public rowItemClick(int position, View v) {
			this.pos = position;
			mView = v;
		}

		@Override
		public void onClick(View v) {
			if (mRowClicked != null) {
				mRowClicked.onRowItemClicked(pos, mView);
			}

		}

	}

	/**
	 * Cached child views of one row_order row, kept as the row's tag by getView.
	 */
	private class ViewHolder {
		TextView txtProductName;
		TextView txtOptions;
		TextView txtPickUpTime;
		RoundedImageView imgProduct;
		RoundedImageView imgProduct2;
		ImageView imgProductBG;
		ImageView imgProductBG2;
		TextView txtTotalPrice;
		ImageView imgAdd, imgPlus, imgMinus, imgDelete;
	}

	@Override
	public int getCount() {
		// Uses products directly, so the list must not be null when the framework asks for the
		// count.
		return products.size();
	}

	public int getOpenPosition() {
		return openPosition;
	}

	public void setOpenPosition(int openPosition) {
		this.openPosition = openPosition;
	}

	@Override
	public Object getItem(int index) {
		// Returns null for a null or empty list. Otherwise the index must be in range, because
		// List.get throws for out-of-range indices.
		return products != null && products.size() > 0 ? products.get(index)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// indexOf finds the first element equal to the item. The id equals the position unless an
		// earlier element is equal to this one, in which case duplicates share an id.
		return products.indexOf(getItem(position));
	}

	
	/**
	 * The shared state object passed to the constructor. It holds the user id, the current area's
	 * order lists, the SQLite helper and the success flag of the last server call.
	 */
	Coffee coffee;

	/**
	 * Adds one unit of newProduct. The loading overlay is shown first, then the server call runs
	 * off the UI thread. The result is applied in runOnUiThread, because it touches views, the
	 * adapter and the shared lists.
	 */
	private void freezeStock(final Product newProduct) {

		context.showLoadinglayout();

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Holds one unit for the user on the server. The reply list's first element
				// carries the server's current stock and, when there is a problem, an issue code
				// with corrected fields.
				final List<Product> products = AteaFacilityServer.freezeStock(
						coffee.getUserId_2(), coffee, newProduct, 1);

				// If the fragment has lost its activity by the time the server answers, nothing is
				// applied locally, even though the server call has already been made.
				if (context.getActivity() != null) {
					context.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							context.hideLoadinglayout();
							// Only coffee's success flag together with a non-empty reply lets
							// anything be applied. Otherwise the overlay is hidden and the basket
							// stays as it was.
							if (coffee.isSuccess()
									&& products != null && products.size() > 0) {

								Product product = products.get(0);
								
								// The cached product row gets the server's stock, passed through
								// Long.parseLong so it is stored as a plain number string, e.g.
								// "007" becomes "7". A non-numeric stock would throw here.
								Product dbProduct = coffee
										.getMySQLiteHelper(context.getActivity())
										.fetchProduct(product.getId());
								dbProduct.setStock("" + Long.parseLong(product.getStock()));
								coffee.getMySQLiteHelper(context.getActivity()).updateProduct(dbProduct);
								
								// Each known issue code runs its repair on the local copies and
								// then shows a dialog. getIssue must be non-null, since
								// equalsIgnoreCase is called on it. An unknown or empty code
								// counts as no issue.
								boolean isIssue = true;
								if(product.getIssue().equalsIgnoreCase("expiry_date")){
									doExpiryDateIssue(product,newProduct);
									CommonUtil.showDialog("Det er vi kede af :(","Bestillingsfristen for produktet er udløbet!","OK",null,context.getActivity());
								} else if(product.getIssue().equalsIgnoreCase("delivery_time")) {
									doDeliveryTimeIssue(product,newProduct);
									CommonUtil.showDialog("Det er vi kede af :(","Bestillingsfristen for produktet er udløbet!","OK",null,context.getActivity());
								} else if(product.getIssue().equalsIgnoreCase("stock")){
									doStockIssue(product,newProduct);
									CommonUtil.showDialog("Det er vi kede af :(","Produktet er pt. ikke på lager!","OK",null,context.getActivity());
								} else if(product.getIssue().equalsIgnoreCase("price")){
									doPriceIssue(product,newProduct);
									CommonUtil.showDialog("Det er vi kede af :(",product.getName()+" er blevet ændret af administrator. Klik OK for at opdatere.","OK",null,context.getActivity());
								} else if(product.getIssue().equalsIgnoreCase("product_name")){
									doProductNameIssue(product,newProduct);
									CommonUtil.showDialog("Det er vi kede af :(",product.getName()+" er blevet ændret af administrator. Klik OK for at opdatere.","OK",null,context.getActivity());
								} else if(product.getIssue().equalsIgnoreCase("product_option_values")){
									doProductOptionValuesIssues(product,newProduct);
									CommonUtil.showDialog("Det er vi kede af :(",product.getName()+" er blevet ændret af administrator. Klik OK for at opdatere.","OK",null,context.getActivity());
								} else if(product.getIssue().equalsIgnoreCase("option_not_available")){
									doOptionNotAvailableIssue(product,newProduct);
									CommonUtil.showDialog("Det er vi kede af :(",product.getName()+" er blevet ændret af administrator. Klik OK for at opdatere.","OK",null,context.getActivity());
								} else {
									// Success path: the count goes up by one, and the same product
									// reference is added to the area order list once more. This is
									// why that list holds one entry per ordered unit and why a
									// delete later removes orderCount entries.
									isIssue = false;
									newProduct
									.setOrderCount(newProduct.getOrderCount() + 1);
									coffee.getCurrentAreaOrderList().add(newProduct);
								}
								
								
								
								// The HomeActivity badge and cart total show the area order list's
								// size, which is the number of units, not distinct products. An
								// empty list hides the badge and clears the session instead.
								if (coffee.getCurrentAreaOrderList().size() > 0) {
									((HomeActivity) context.getActivity())
											.setMenuCount(
													coffee.getCurrentAreaOrderList()
															.size(),
													coffee.getCurrentAreaNumber());
									((HomeActivity) context.getActivity())
											.startTheSession();
									((HomeActivity) context.getActivity())
											.setCartTotal(coffee
													.getCurrentAreaOrderList()
													.size() + "");
								} else {
									((HomeActivity) context.getActivity())
											.hideMenuCount(coffee
													.getCurrentAreaNumber());
									((HomeActivity) context.getActivity())
											.clearTheSession();
								}
								context.refreshTotal();
								// After a repair the fragment rebuilds its list from the corrected
								// data. On plain success, refreshing the total and the adapter is
								// enough.
								if(isIssue){
									context.setUpList();
								}
								notifyDataSetChanged();
							}
						}
					});
				}

			}
		}).start();

	}

	/**
	 * Only acts if the unique list contains newProduct. removeAll with a singleton drops every
	 * equal entry from both lists, unlike remove. releaseStock then returns the full count to the
	 * server; its single remove finds nothing more, and the count drops to zero, which takes the
	 * row out of this adapter.
	 */
	private void doExpiryDateIssue(Product product,Product newProduct){
		if(coffee.getCurrentAreaUniqOrderList()!=null && coffee.getCurrentAreaUniqOrderList().contains(newProduct)){
			coffee.getCurrentAreaUniqOrderList().removeAll(Collections.singleton(newProduct));
			coffee.getCurrentAreaOrderList().removeAll(Collections.singleton(newProduct));
			releaseStock(newProduct, newProduct.getOrderCount(), false,true);
		}
	}
	
	/**
	 * Copies each non-null delivery field from the server reply onto newProduct, onto the equal
	 * element in the unique list, and onto every area order entry whose id matches
	 * case-insensitively. All of a product's basket entries therefore end up with the same pickup
	 * data.
	 */
	private void doDeliveryTimeIssue(Product product,Product newProduct){
		
		if(coffee.getCurrentAreaUniqOrderList()!=null && coffee.getCurrentAreaUniqOrderList().contains(newProduct)){
			int uniqIndex = coffee.getCurrentAreaUniqOrderList().indexOf(newProduct);
			if(product.getDeliveryDateString()!=null){
				newProduct.setDeliveryDateString(product.getDeliveryDateString());
				coffee.getCurrentAreaUniqOrderList().get(uniqIndex).setDeliveryDateString(product.getDeliveryDateString());
			}
			if(product.getDeliveryDate()!=null){
				newProduct.setDeliveryDate(product.getDeliveryDate());
				coffee.getCurrentAreaUniqOrderList().get(uniqIndex).setDeliveryDate(product.getDeliveryDate());
			}
			if(product.getDeliveryTime()!=null){
				newProduct.setDeliveryTime(product.getDeliveryTime());
				coffee.getCurrentAreaUniqOrderList().get(uniqIndex).setDeliveryTime(product.getDeliveryTime());
			}
			for(int i = 0;i<coffee.getCurrentAreaOrderList().size();i++){
				if(coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString())){
					if(product.getDeliveryDateString()!=null){
						coffee.getCurrentAreaOrderList().get(i).setDeliveryDateString(product.getDeliveryDateString());
					}
					if(product.getDeliveryDate()!=null){
						coffee.getCurrentAreaOrderList().get(i).setDeliveryDate(product.getDeliveryDate());
					}
					if(product.getDeliveryTime()!=null){
						coffee.getCurrentAreaOrderList().get(i).setDeliveryTime(product.getDeliveryTime());
					}
				}
			}
		}
	}
	
	/**
	 * Writes the server's stock onto each area order entry with the same id when it is non-null.
	 * newProduct and the unique list are not changed here.
	 */
	private void doStockIssue(Product product,Product newProduct){
		
		for(int i = 0;i<coffee.getCurrentAreaOrderList().size();i++){
			if(coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString())){
				if(product.getStock()!=null){
					coffee.getCurrentAreaOrderList().get(i).setStock(product.getStock());
				}
			}
		}

	}
	
	/**
	 * Swaps the base price inside the stored total while keeping the option share: new total = old
	 * total − old price + new price. Empty strings count as 0. Example: price "25" and total "30"
	 * with new price "28" give total "33.00".
	 */
	private void doPriceIssue(Product product,Product newProduct){
		String oldPriceStr = newProduct.getPrice();
		String newPriceStr = product.getPrice();
		String oldTotalPriceStr = newProduct.getTotalPrice();
		
		Double oldPrice = 0.0;
		Double newPrice = 0.0;
		Double oldTotalPrice = 0.0;
		Double newTotalPrice = 0.0;
		
			
			if(!TextUtils.isEmpty(oldPriceStr)){
				oldPrice = Double.parseDouble(oldPriceStr);
			}
			if(!TextUtils.isEmpty(newPriceStr)){
				newPrice = Double.parseDouble(newPriceStr);
			}
			if(!TextUtils.isEmpty(oldTotalPriceStr)){
				oldTotalPrice = Double.parseDouble(oldTotalPriceStr);
			}
			
			newTotalPrice = oldTotalPrice - oldPrice + newPrice;
			
		
		
		String newTotalPriceStr = String.format(Locale.US, "%.2f", newTotalPrice);
		newProduct.setPrice(newPriceStr);
		newProduct.setTotalPrice(newTotalPriceStr);
		
		// Each area order entry with the same id is recalculated from its own price and total. An
		// entry that is the same object as newProduct already holds the new values, so the formula
		// leaves it unchanged: 33 − 28 + 28 = 33.
		if(coffee.getCurrentAreaOrderList()!=null){
			for(int i = 0;i<coffee.getCurrentAreaOrderList().size();i++){
				if(coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString())){
					
					Product tempProduct = coffee.getCurrentAreaOrderList().get(i);
					
					oldPriceStr = tempProduct.getPrice();
					newPriceStr = product.getPrice();
					oldTotalPriceStr = tempProduct.getTotalPrice();
					
					oldPrice = 0.0;
					newPrice = 0.0;
					oldTotalPrice = 0.0;
					newTotalPrice = 0.0;
					
						
						if(!TextUtils.isEmpty(oldPriceStr)){
							oldPrice = Double.parseDouble(oldPriceStr);
						}
						if(!TextUtils.isEmpty(newPriceStr)){
							newPrice = Double.parseDouble(newPriceStr);
						}
						if(!TextUtils.isEmpty(oldTotalPriceStr)){
							oldTotalPrice = Double.parseDouble(oldTotalPriceStr);
						}
						
						newTotalPrice = oldTotalPrice - oldPrice + newPrice;
						
					
					
					newTotalPriceStr = String.format(Locale.US, "%.2f", newTotalPrice);
					coffee.getCurrentAreaOrderList().get(i).setPrice(product.getPrice());
					coffee.getCurrentAreaOrderList().get(i).setTotalPrice(newTotalPriceStr);
				}
			}
		}
	}
	
	/**
	 * The new name is always set on newProduct. The id-matching entries in the area order list are
	 * only renamed when that list contains an element equal to newProduct.
	 */
	private void doProductNameIssue(Product product,Product newProduct){
		
		newProduct.setName(product.getName());
		
		if(coffee.getCurrentAreaOrderList()!=null && coffee.getCurrentAreaOrderList().contains(newProduct)){
			for(int i = 0;i<coffee.getCurrentAreaOrderList().size();i++){
				if(coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId())){
					coffee.getCurrentAreaOrderList().get(i).setName(product.getName());
				}
			}
		}
		
	}
	
	@SuppressWarnings("deprecation")
	private void doProductOptionValuesIssues(Product product,Product newProduct){
		
		// The server sends three parallel comma lists: option ids, prices and names. They are
		// paired by index, and an id without both a price and a name at the same index is skipped.
		String apiIds = product.getSelectedOptions();
		String apiPrices =product.getSelectedOptionsPrices();
		String apiNames = product.getSelectedOptionNames();
		
		 String[] apiIdsArray = null;
	     String[] apiPricesArray = null;
	     String[] apiNamesArray = null;
	     
	     if(!TextUtils.isEmpty(apiIds)){
	    	 apiIdsArray = apiIds.split(",");
	    
	     if(!TextUtils.isEmpty(apiPrices)){
	    	 apiPricesArray = apiPrices.split(",");
	     }
	     if(!TextUtils.isEmpty(apiNames)){
	    	 apiNamesArray = apiNames.split(",");
	     }
	     
	     if(apiIdsArray!=null && apiIdsArray.length>0){
	    	 for(int i = 0;i<apiIdsArray.length;i++){
	    		 String apiId = null;
	    		 String apiPrice = null;
	    		 String apiName = null;
	    		 
	    		 apiId = apiIdsArray[i];
	    		 if(apiPricesArray!=null && i<apiPricesArray.length){
	    			 apiPrice = apiPricesArray[i];
	    		 }
	    		 
	    		 if(apiNamesArray!=null && i<apiNamesArray.length){
	    			 apiName = apiNamesArray[i];
	    		 }
	    		 
	    		 if(apiId!=null && apiPrice!=null && apiName!=null){
	    			 
	    			 // A fully paired option is written back to the local option table with status
	    			 // "Active" before the basket entries are patched.
	    			 coffee.getMySQLiteHelper(context.getActivity()).updateOptionData(apiId, apiPrice, apiName,"Active");
	    			 
	    			 if(coffee.getCurrentAreaOrderList()!=null && coffee.getCurrentAreaOrderList().size()>0){
	    					
	    					for(int j = 0;j<coffee.getCurrentAreaOrderList().size();j++){
	    						
	    						Product tempProduct = coffee.getCurrentAreaOrderList().get(j);
	    						HashSet<String> productOptionIdsSet = (HashSet<String>) tempProduct.getSelectedOptionsSet();
	    						List<ProductOption> productOptionsList = tempProduct.getProductOptions();
	    						
	    						String productOptionIds = tempProduct.getSelectedOptions();
	    						String productOptionPrices = tempProduct.getSelectedOptionsPrices();
	    						String productOptionNames = tempProduct.getSelectedOptionNames();
	    						
	    						String[] productOptionIdsArray = null;
	    					    String[] productOptionPricesArray = null;
	    					    String[] productOptionNamesArray = null;
	    					    
	    					    // The prices and names split here match the id list by position. A
	    					    // missing price or name list leaves those parts unchanged or
	    					    // dropped in the rebuilt strings.
	    					    if(!TextUtils.isEmpty(productOptionIds)){
	    					    	
	    					    	productOptionIdsArray = productOptionIds.split(",");
	    					    
	    					    	if(!TextUtils.isEmpty(productOptionPrices)){
	    					    		productOptionPricesArray = productOptionPrices.split(",");
	    					    	}
	    					    	
	    					    	if(!TextUtils.isEmpty(productOptionNames)){
	    					    		productOptionNamesArray = productOptionNames.split(",");
	    					    	}
	    					    	
	    					    	if(productOptionIdsArray!=null && productOptionIdsArray.length>0){
	    					    			
	    					    		Double selectedOptionsPrice = 0.0;
	    					    		String selectedNewOptionIds = "";
	    					    		String selectedNewOptionPrice = "";
	    					    		String selectedNewOptionName = "";
	    					    		
	    					    		// Walks the entry's selected options in order, overwriting
	    					    		// the price and name where the id equals apiId. It re-sums
	    					    		// every price and rebuilds the three comma strings; the
	    					    		// trailing comma is trimmed afterwards. Example: ids
	    					    		// "3,7", prices "5,2", with option 7 now priced 4, gives
	    					    		// prices "5,4" and an option sum of 9.
	    					    		for(int m = 0;m<productOptionIdsArray.length;m++){
    					    				selectedNewOptionIds += productOptionIdsArray[m] + ",";
    					    				if(productOptionIdsArray[m].equalsIgnoreCase(apiId)){
    					    					
    					    					if(productOptionPricesArray!=null && productOptionPricesArray.length>m){
    					    						productOptionPricesArray[m] = apiPrice;
    					    					}
    					    					
    					    					if(productOptionNamesArray!=null && productOptionNamesArray.length>m){
    					    						productOptionNamesArray[m] = apiName;
    					    					}
    					    				}
    					    				if(productOptionPricesArray!=null && m<productOptionPricesArray.length && !TextUtils.isEmpty(productOptionPricesArray[m])){
    					    					selectedOptionsPrice += Double.parseDouble(productOptionPricesArray[m]);
    					    				}
    					    				
    			    						if(productOptionPricesArray!=null && m<productOptionPricesArray.length){
    			    							selectedNewOptionPrice += productOptionPricesArray[m] + ",";
    			    						}
    			    						
    			    						if(productOptionNamesArray!=null && m<productOptionNamesArray.length){
    			    							selectedNewOptionName += productOptionNamesArray[m] + ",";
    			    						}
    			    					}
	    					    		
	    					    		if(selectedNewOptionIds!=null && selectedNewOptionIds.trim().endsWith(","))
											selectedNewOptionIds = selectedNewOptionIds.substring(0, selectedNewOptionIds.length()-1);
	    					    		
	    					    		if(selectedNewOptionPrice!=null && selectedNewOptionPrice.trim().endsWith(","))
	    					    			selectedNewOptionPrice = selectedNewOptionPrice.substring(0, selectedNewOptionPrice.length()-1);
	    					    		
	    					    		if(selectedNewOptionName!=null && selectedNewOptionName.trim().endsWith(","))
	    					    			selectedNewOptionName = selectedNewOptionName.substring(0, selectedNewOptionName.length()-1);
	    					    		
	    					    		tempProduct.setSelectedOptions(selectedNewOptionIds);
	    					    		tempProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
	    					    		tempProduct.setSelectedOptionNames(selectedNewOptionName);
	    					    		
	    					    		// The total is the option sum plus the entry's own base
	    					    		// price for one unit. It is not multiplied by the order count.
	    					    		Double totalPrice = selectedOptionsPrice + Double.parseDouble(tempProduct.getPrice());
	    					    		String totalPriceStr = String.format(Locale.US, "%.2f", totalPrice);
	    					    		 
	    					    		tempProduct.setTotalPrice(totalPriceStr);
	    					    	}
	    					    }
	    					    
	    					    // The entry's full option list is updated too, so the choice list
	    					    // offers the new name and price for apiId.
	    					    if(productOptionsList!=null){
	    					    	if(productOptionsList!=null && productOptionsList.size()>0){
	    					    		
	    					    		for(int m = 0;m<productOptionsList.size();m++){
	    					    			
	    					    			ProductOption option = productOptionsList.get(m);
	    					    			if(option!=null && option.getId()!=null && option.getId().equalsIgnoreCase(apiId)){
	    					    				option.setName(apiName);
		    					    			option.setPrice(apiPrice);
	    					    			}
	    					    		}
	    					    		tempProduct.setProductOptions(productOptionsList);
	    					    	}
	    					    }
	    					    if(productOptionIdsSet!=null && !productOptionIdsSet.contains(apiId)){
	    					    	productOptionIdsSet.remove(apiId);
	    					    	tempProduct.setSelectedOptionsSet(productOptionIdsSet);
	    					    }
	    					    
	    					}
	    				}
	    		 }
	    	 }
	     }
	     }
	}
	
	/**
	 * The server sends a comma list of option ids that are no longer available. Each one is set to
	 * "Disable" in the local table for this product. It is then removed from the selected options
	 * of every area order entry, matched by option id alone and not by product id.
	 */
	private void doOptionNotAvailableIssue(Product product,Product newProduct){
		
		String ids = product.getOptionNotAvailableIds();
		
		 String[] idsArray = null;
	     
	     if(!TextUtils.isEmpty(ids)){
	    	 idsArray = ids.split(",");
	     }
	     
	     if(idsArray!=null && idsArray.length>0){
	    	 for(int i = 0;i<idsArray.length;i++){
	    		 String optionId = null;
	    		 
	    		 optionId = idsArray[i];
	    		 
	    		 coffee.getMySQLiteHelper(context.getActivity()).updateProductOptionStatus(product.getId(), optionId,"Disable");
	    		 if(coffee.getCurrentAreaOrderList()!=null && coffee.getCurrentAreaOrderList().size()>0){
	    				
	    				for(int j = 0;j<coffee.getCurrentAreaOrderList().size();j++){
	    					Product tempProduct = coffee.getCurrentAreaOrderList().get(j);
	    					
	    					String productOptionIds = tempProduct.getSelectedOptions();
    						String productOptionPrices = tempProduct.getSelectedOptionsPrices();
    						String productOptionNames = tempProduct.getSelectedOptionNames();
	    					
    						if(!TextUtils.isEmpty(productOptionIds)){
    							
    							String[] productOptionIdsArray = productOptionIds.split(",");
    							String[] productOptionPricesArray = null;
        					    if(productOptionPrices!=null){
        					    	productOptionPricesArray = productOptionPrices.split(",");
        					    }
        					    
        					    String[] productOptionNamesArray = null;
        					    if(productOptionNames!=null){
        					    	productOptionNamesArray = productOptionNames.split(",");
        					    }
        					    
        					    HashSet<String> productOptionIdsSet = (HashSet<String>) tempProduct.getSelectedOptionsSet();

        					    if(productOptionIdsArray!=null && productOptionIdsArray.length>0){
        					    	
        					    	Double selectedOptionsPrice = 0.0;
        					    	String selectedNewOptionIds = "";
        				    		String selectedNewOptionPrice = "";
        				    		String selectedNewOptionName = "";
        					    	
        				    		// Rebuilds the ids, prices and names without the unavailable
        				    		// option and sums the prices that are left. The id is also
        				    		// removed from the entry's selected-option set. Example: ids
        				    		// "3,7,9", prices "5,2,1", removing 7 gives "3,9" and "5,1",
        				    		// with a sum of 6.
        				    		for(int k = 0;k<productOptionIdsArray.length;k++){
        				    			if(!productOptionIdsArray[k].equalsIgnoreCase(optionId)){
        				    				selectedNewOptionIds += productOptionIdsArray[k] + ",";
        				    				
        				    					if(productOptionPricesArray!=null && k<productOptionPricesArray.length){
        				    						String price = productOptionPricesArray[k];
        				    						if(!TextUtils.isEmpty(price)){
        				    							selectedOptionsPrice += Double.parseDouble(price);
        				    						}
        				    						
        				    						selectedNewOptionPrice += productOptionPricesArray[k] + ",";
        				    					}
        				    					
        				    					if(productOptionNamesArray!=null && k<productOptionNamesArray.length){
        				    						selectedNewOptionName += productOptionNamesArray[k] + ",";
        				    					}
        				    			} else {
        				    					if(productOptionIdsSet!=null && productOptionIdsSet.contains(optionId)){
        				    						productOptionIdsSet.remove(optionId);
        				    					}
        				    			}
        				    		}
        				    		
        				    		// As with option value changes, the total is the remaining
        				    		// option sum plus one unit's base price, so 6 + 25 gives
        				    		// "31.00". The base price must parse as a double.
        				    		Double newTotalPrice = selectedOptionsPrice + Double.parseDouble(tempProduct.getPrice());
        				    		String newTotalPriceStr = String.format(Locale.US, "%.2f", newTotalPrice);
        				    		tempProduct.setTotalPrice(newTotalPriceStr);
        				    		
        				    		if(selectedNewOptionIds!=null && selectedNewOptionIds.trim().endsWith(","))
										selectedNewOptionIds = selectedNewOptionIds.substring(0, selectedNewOptionIds.length()-1);
    					    		
        				    		if(selectedNewOptionPrice!=null && selectedNewOptionPrice.trim().endsWith(","))
        				    			selectedNewOptionPrice = selectedNewOptionPrice.substring(0, selectedNewOptionPrice.length()-1);
    					    		
        				    		if(selectedNewOptionName!=null && selectedNewOptionName.trim().endsWith(","))
        				    			selectedNewOptionName = selectedNewOptionName.substring(0, selectedNewOptionName.length()-1);
        				    		
        				    		tempProduct.setSelectedOptions(selectedNewOptionIds);
        				    		tempProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
        				    		tempProduct.setSelectedOptionNames(selectedNewOptionName);
    					    		
        				    		if(productOptionIdsSet!=null){
        				    			tempProduct.setSelectedOptionsSet(productOptionIdsSet);	
        				    		}
        				    	}
    						}
    						
    						// The entry's option list is pruned of the unavailable id as well, so
    						// the product stops offering it as a choice.
    						List<ProductOption> productOptionsList = tempProduct.getProductOptions();
    					    
    					    if(productOptionsList!=null){
    					    	if(productOptionsList!=null && productOptionsList.size()>0){
    					    		
    					    		for(int m = 0;m<productOptionsList.size();m++){
    					    			
    					    			ProductOption option = productOptionsList.get(m);
    					    			if(option!=null && option.getId()!=null && option.getId().equalsIgnoreCase(optionId)){
    					    				productOptionsList.remove(option);
    					    			}
    					    		}
    					    		tempProduct.setProductOptions(productOptionsList);
    					    	}
    					    }
	    				}
	    		 }
	    	 }
	     }
	}
	
	/**
	 * Returns count units to the server on a worker thread. With updateBasket false, the basket is
	 * left unchanged. Otherwise delete removes all of the product's entries from the
	 * area order list, and false removes one entry.
	 */
	private void releaseStock(final Product product, final int count,
			final boolean delete, final boolean updateBasket ) {

		// Same threading pattern as freezeStock: overlay first, server call on a worker thread,
		// all local changes in runOnUiThread. A failed release only hides the overlay.
		context.showLoadinglayout();
		new Thread(new Runnable() {

			@Override
			public void run() {

				final boolean success = AteaFacilityServer
						.releaseStock(coffee, product, count);

				if (context.getActivity() != null) {
					context.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							context.hideLoadinglayout();
							if (success) {

								((HomeActivity) context.getActivity())
										.startTheSession();

								coffee.getMySQLiteHelper(context
										.getActivity()).fetchProduct(
										product.getId());

								if(updateBasket){
								// List.remove(Object) drops only the first equal element, so the
								// loop removes as many entries as the order count. The bound is
								// read on each pass, but the count is only changed after the loop,
								// e.g. a count of 3 removes three entries.
								if (delete) {

									for (int i = 0; i < product.getOrderCount(); i++) {
										coffee.getCurrentAreaOrderList()
												.remove(product);
									}
									
								} else {
									coffee.getCurrentAreaOrderList().remove(
											product);
								}
								
								// The count drops by the released amount. Minus on a count of 2
								// leaves 1. Reaching 0 takes the product out of this adapter's
								// list, and so out of the caller's list too.
								product.setOrderCount(product.getOrderCount()
										- count);

								if (product.getOrderCount() == 0) {
									products.remove(product);
								}

								((HomeActivity) context.getActivity())
										.setMenuCount(
												coffee.getCurrentAreaOrderList()
														.size(),
												coffee.getCurrentAreaNumber());
								((HomeActivity) context.getActivity())
										.setCartTotal(coffee
												.getCurrentAreaOrderList()
												.size() + "");

								// When the basket for this area becomes empty, an "update_data"
								// local broadcast is sent, the session is cleared and the
								// fragment's back stack is popped at once, so the user leaves the
								// empty basket screen.
								if (coffee.getCurrentAreaOrderList().size() == 0) {
									Intent i = new Intent("update_data");
									LocalBroadcastManager.getInstance(context.getActivity()).sendBroadcast(i);
									((HomeActivity) context.getActivity())
											.clearTheSession();
									context.getFragmentManager()
											.popBackStackImmediate();
								}

								// Totals and rows are refreshed last, after the lists and badge
								// already show the release.
								context.refreshTotal();
								notifyDataSetChanged();
								}
							}
						}

					});
				}
			}
		}).start();

	}

}
