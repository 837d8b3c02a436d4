/*
 * Adapts a list of ProductDuo rows for a list view, drawing each row either as one branded product
 * at full width or as up to two normal products side by side. getView picks the layout from
 * getItemViewType, loads images through one shared AQuery and a shared ImageOptions whose ratio is
 * changed on every bind, and calls setInfoStatus to show either a price or an info icon. Tapping a
 * product opens ProductDetailFragment through startProductDetail, and tapping the info icon opens
 * a dialog built in infoClickListener. setAdapterData swaps the rows and the area and category
 * context, then refreshes the list.
 */
package com.hb.coffee.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.hb.coffee.HomeActivity;
import com.hb.coffee.ProductDetailFragment;
import com.hb.coffee.ProductListingFragment;
import com.hb.coffee.R;
import com.hb.coffee.model.Product;
import com.hb.coffee.model.ProductDuo;
import com.hb.coffee.utils.CommonUtil;

import java.util.List;
import java.util.Locale;

public class ProductAdapter extends BaseAdapter{

	/**
	 * View type ids double as indexes, so they must stay in the range 0 to TYPE_MAX_COUNT - 1.
	 */
	private static final int TYPE_NORMAL=0;
	private static final int TYPE_BRANDED=1;
	
	String areaId;
	String categoryId;
	String categoryName;
	int brandedCount;
	ProductListingFragment fragment;
	List<ProductDuo> productDuos;
	ImageOptions options;
	AQuery listAq;
	LayoutInflater mInflater;
	
	private static final int TYPE_MAX_COUNT = TYPE_BRANDED + 1;
	
	public ProductAdapter(ProductListingFragment fragment,List<ProductDuo> productDuos, int brandedCount, String areaId, String categoryId, String categoryName) {
		super();
		this.fragment=fragment;
		this.productDuos=productDuos;
		this.brandedCount=brandedCount;
		this.areaId=areaId;
		this.categoryId=categoryId;
		this.categoryName=categoryName;
		
		// The inflater is only set when the fragment is attached, and getView inflates with it, so
		// the adapter must be built while an activity is present.
		if(fragment.getActivity()!=null)
			mInflater=(LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		options=new ImageOptions();
		
		// These limits are set through static methods, so they apply to every AQuery request in
		// the process, not only to this list.
		AjaxCallback.setNetworkLimit(25);
		BitmapAjaxCallback.setIconCacheLimit(100);
		BitmapAjaxCallback.setCacheLimit(100);
		
		listAq=new AQuery(fragment.getActivity());
		options.fileCache = true;
		options.memCache=true;
		options.ratio = 0.5f;
		options.anchor = 0.0f;
		// Images are downsampled to a quarter of the screen width, e.g. 270 px on a 1080 px
		// screen.
		options.targetWidth = HomeActivity.screenWidth/4;
		
	}
	
	/**
	 * Replaces the row list and the ids that startProductDetail puts into the detail fragment's
	 * arguments, then redraws the list.
	 */
	public void setAdapterData(List<ProductDuo> productDuos, int brandedCount, String areaId, String categoryId, String categoryName){
		this.productDuos=productDuos;
		this.brandedCount=brandedCount;
		this.areaId=areaId;
		this.categoryId=categoryId;
		this.categoryName=categoryName;
		notifyDataSetChanged();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Because getViewTypeCount returns two types, a recycled convertView always comes from the
		// same type, so its holder matches this layout.
		int type=getItemViewType(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			switch (type) {
			case TYPE_NORMAL:
				convertView = mInflater.inflate(R.layout.row_product_listing, null);
				holder.txtProductName=(TextView)convertView.findViewById(R.id.txtName);
				holder.imgProduct=(ImageView)convertView.findViewById(R.id.imgProduct);
				holder.txtProductName2=(TextView)convertView.findViewById(R.id.txtName2);
				holder.imgProduct2=(ImageView)convertView.findViewById(R.id.imgProduct2);
				holder.rel2=(RelativeLayout)convertView.findViewById(R.id.rel2);
				
				holder.rel1=(RelativeLayout)convertView.findViewById(R.id.rel1);
				holder.txtPrice=(TextView)convertView.findViewById(R.id.txtPrice);
				holder.imgInfo=(ImageView)convertView.findViewById(R.id.imgInfo);
				
				holder.txtPrice2=(TextView)convertView.findViewById(R.id.txtPrice2);
				holder.imgInfo2=(ImageView)convertView.findViewById(R.id.imgInfo2);
				holder.txtLable=(TextView)convertView.findViewById(R.id.txtLable);
				
				// Each of the two images is a square half the screen wide, e.g. 540 x 540 px on a
				// 1080 px screen.
				holder.imgProduct.setLayoutParams(new RelativeLayout.LayoutParams(HomeActivity.screenWidth/2, HomeActivity.screenWidth/2));
				holder.imgProduct2.setLayoutParams(new RelativeLayout.LayoutParams(HomeActivity.screenWidth/2, HomeActivity.screenWidth/2));
				break;
			case TYPE_BRANDED:
				convertView = mInflater.inflate(R.layout.row_product_listing_branded, null);
				holder.txtProductName=(TextView)convertView.findViewById(R.id.txtName);
				holder.imgProduct=(ImageView)convertView.findViewById(R.id.imgProduct);
				holder.txtProductName2=(TextView)convertView.findViewById(R.id.txtName2);
				holder.imgProduct2=(ImageView)convertView.findViewById(R.id.imgProduct2);
				holder.rel2=(RelativeLayout)convertView.findViewById(R.id.rel2);
				
				holder.rel1=(RelativeLayout)convertView.findViewById(R.id.rel1);
				holder.txtPrice=(TextView)convertView.findViewById(R.id.txtPrice);
				holder.imgInfo=(ImageView)convertView.findViewById(R.id.imgInfo);
				
				holder.txtPrice2=(TextView)convertView.findViewById(R.id.txtPrice2);
				holder.imgInfo2=(ImageView)convertView.findViewById(R.id.imgInfo2);
				holder.txtLable=(TextView)convertView.findViewById(R.id.txtLable);
				
				// A branded row is full width and half as tall, e.g. 1080 x 540 px; rel1 gets
				// LinearLayout params, which must match the type of its parent in this layout.
				holder.imgProduct.setLayoutParams(new RelativeLayout.LayoutParams(HomeActivity.screenWidth, HomeActivity.screenWidth/2));
				holder.rel1.setLayoutParams(new LinearLayout.LayoutParams(HomeActivity.screenWidth, HomeActivity.screenWidth/2));
				break;
			default:
				break;
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ProductDuo productDuo=(ProductDuo)getItem(position);
		
		// A branded duo shows only its first product, so the second slot is hidden.
		if(productDuo.isContainsBranded()){
			
			holder.rel2.setVisibility(View.GONE);
			
			Product product1=productDuo.getProducts().get(0);
			holder.txtProductName.setText(product1.getName());
			
			// options is shared by all rows and the normal branch sets ratio to 1.0, so it must be
			// reset here or a branded image bound after a normal row would be cropped square.
			options.ratio = 0.5f;
			listAq.id(holder.imgProduct).image(product1.getImageURL(), options);
			
			// Recycled views keep earlier state, so the label is shown again here because normal
			// rows hide it.
			holder.txtLable.setVisibility(View.VISIBLE);
			holder.txtLable.setText(product1.getProductLable());
			
			setInfoStatus(holder.imgInfo,holder.txtPrice,product1);
			
			// The product goes into the view's tag, so the listener reads whichever product the
			// recycled row holds when it is tapped.
			holder.rel1.setTag(product1);
			holder.rel1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Product product=(Product)v.getTag();
					startProductDetail(product);
				}
			});
		}else{
			
			// Set visible first because a recycled row may have had this slot hidden.
			holder.rel2.setVisibility(View.VISIBLE);
			
			Product product1=productDuo.getProducts().get(0);
			holder.txtProductName.setText(product1.getName());
			holder.txtLable.setVisibility(View.GONE);
			// Points listAq at this row before its image views are looked up by id.
			listAq.recycle(convertView);
			options.ratio=1.0f;
			listAq.id(holder.imgProduct).image(product1.getImageURL(), options);
			
			setInfoStatus(holder.imgInfo,holder.txtPrice,product1);
			
			holder.rel1.setTag(product1);
			holder.rel1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Product product=(Product)v.getTag();
					startProductDetail(product);
				}
			});
			
			// A complete duo has a second product at index 1; otherwise the slot is made INVISIBLE
			// rather than GONE so it keeps its space and the single product stays half width.
			if(productDuo.isComplete()){
				
				Product product2=productDuo.getProducts().get(1);
				holder.txtProductName2.setText(product2.getName());
				listAq.recycle(convertView);
				listAq.id(holder.imgProduct2).image(product2.getImageURL(), options);
				
				setInfoStatus(holder.imgInfo2,holder.txtPrice2,product2);
				
				holder.rel2.setTag(product2);
				holder.rel2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Product product=(Product)v.getTag();
						startProductDetail(product);
					}
				});
			}else{
				
				holder.rel2.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}

	/**
	 * Shows the price when the product is orderable, otherwise the info icon; an empty stock
	 * string counts as zero stock and so as not orderable.
	 */
	private void setInfoStatus(ImageView imgInfo, TextView txtPrice, Product product) {
		long stock=0;
		if(!TextUtils.isEmpty(product.getStock()))
			stock=Long.parseLong(product.getStock());
		
		boolean isExpired=product.isExpired();
		boolean isDeliverable = product.isDeliverable();
		String expireDate=product.getExpireDateOnly();
		String expireTime=product.getExpireTimeOnly();
		String expireDateTime=product.getExpireDateString();
		
		String deliveryDate=product.getDeliveryDate();
		String deliveryTime=product.getDeliveryTime();
		String deliveryDateTime=product.getDeliveryDateString();
		
		if(expireDate!=null)
			expireDate=expireDate.trim();
		if(expireTime!=null)
			expireTime=expireTime.trim();
		if(expireDateTime!=null)
			expireDateTime=expireDateTime.trim();
		if(deliveryDate!=null)
			deliveryDate=deliveryDate.trim();
		if(deliveryTime!=null)
			deliveryTime=deliveryTime.trim();
		if(deliveryDateTime!=null)
			deliveryDateTime=deliveryDateTime.trim();
		
		// The tag carries the product to infoClickListener, which rebuilds its message from it.
		imgInfo.setTag(product);
		
		if(isExpired || stock<=0 || !isDeliverable){
			// not orderable: show the info icon instead of the price
			imgInfo.setVisibility(View.VISIBLE);
			imgInfo.setOnClickListener(infoClickListener);
			txtPrice.setVisibility(View.GONE);
			
		}else{
			
			imgInfo.setVisibility(View.GONE);
			// The listener is cleared so a recycled icon does not keep a listener for an earlier
			// product.
			imgInfo.setOnClickListener(null);
			txtPrice.setVisibility(View.VISIBLE);
			
			
			// Locale.US fixes the decimal point as '.', which the suffix checks below rely on;
			// e.g. "12" becomes "12.00" and then "12", while "12.5" stays "12.50".
			String price = String.format(Locale.US, "%.02f", Float.parseFloat(product.getPrice()));
			// strip zero decimals from the displayed price
			if(price.endsWith(".00"))
				price=price.replace(".00", "");
			
			if(price.endsWith(".0"))
				price=price.replace(".0", "");
			
			// The currency suffix is added after the zero decimals are stripped, e.g. "12 DKK".
			txtPrice.setText(price+" DKK");
		}
	}

	/**
	 * Builds the dialog title and message from the tagged product, checking cases in order: out of
	 * stock first, then orderable with both a deadline and a pickup time, expired, a deadline
	 * only, deliverable, and finally a pickup time that has passed. For example, a stock of "0"
	 * gives the out-of-stock message whatever the dates are.
	 */
	View.OnClickListener infoClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Product product=(Product)v.getTag();
			if(product!=null){
				String msg="";
				String title="Det er vi kede af :(";
				
				long stock=0;
				if(!TextUtils.isEmpty(product.getStock()))
					stock=Long.parseLong(product.getStock());
				
				boolean isExpired=product.isExpired();
				boolean isDeliverable = product.isDeliverable();
				String expireDate=product.getExpireDateOnly();
				String expireTime=product.getExpireTimeOnly();
				String expireDateTime=product.getExpireDateString();
				
				String deliveryDate=product.getDeliveryDate();
				String deliveryTime=product.getDeliveryTime();
				String deliveryDateTime=product.getDeliveryDateString();
				
				if(expireDate!=null)
					expireDate=expireDate.trim();
				if(expireTime!=null)
					expireTime=expireTime.trim();
				// Null strings become empty here so the TextUtils.isEmpty checks below treat them
				// as missing.
				if(expireDateTime!=null)
					expireDateTime=expireDateTime.trim();
				else
					expireDateTime="";
				
				if(deliveryDate!=null)
					deliveryDate=deliveryDate.trim();
				else
					deliveryDate="";
				
				if(deliveryTime!=null)
					deliveryTime=deliveryTime.trim();
				
				if(deliveryDateTime!=null)
					deliveryDateTime=deliveryDateTime.trim();
				else
					deliveryDateTime="";
				
				
				if(stock<=0){
					msg="Produktet er pt. ikke på lager!";
					
				}else if(!isExpired && isDeliverable && !TextUtils.isEmpty(deliveryDateTime) && !TextUtils.isEmpty(expireDateTime)){
					title="Kaffebar Service";
					if(!TextUtils.isEmpty(expireDateTime)){
						msg="Bestillingsfristen for det produkt er "+expireDateTime;
					}else if(!TextUtils.isEmpty(deliveryDateTime)){
						msg="Produktet skal afhentes "+deliveryDateTime;
					}
				}else if(isExpired){
					if(!TextUtils.isEmpty(expireDateTime))
						msg="Bestillingsfristen for produktet er udløbet!";
					else
						msg="Bestillingsfristen for produktet er udløbet!";
					
				}else if(!isExpired && !TextUtils.isEmpty(expireDateTime)){
					title="Kaffebar Service";
					msg="Dette produkt skal bestilles inden "+expireDateTime;
				}else if(isDeliverable){
					title="Kaffebar Service";
					
					if(!TextUtils.isEmpty(deliveryDate))
						msg="Produktet skal afhentes "+deliveryDateTime;
					else if(!TextUtils.isEmpty(deliveryDateTime))
					{
						// When the string holds "00-00-00" and a '|', only the part before the
						// first '|' is shown, e.g. "a|b" gives "a".
						if(deliveryDateTime.contains("00-00-00") && deliveryDateTime.contains("|"))
							msg="Produktet skal afhentes "+deliveryDateTime.substring(0, deliveryDateTime.indexOf("|"));
						else
							msg="Produktet skal afhentes "+deliveryDateTime;
					}
				}else{
					msg="Afhentnings tidspunktet for dette produkt er overskredet.";
				}
				
				CommonUtil.showInfoDialog(title, msg, fragment.getActivity());
			}
		}
	};
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is inflated; both layouts
	 * fill the same fields.
	 */
	private class ViewHolder{
		TextView txtProductName,txtPrice,txtProductName2,txtPrice2,txtLable;
		ImageView imgProduct,imgProduct2,imgInfo,imgInfo2;
		RelativeLayout rel1,rel2;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_NORMAL;
		// Only the duo's branded flag decides the type, which also picks the layout and the bind
		// branch in getView.
		if(productDuos.get(position).isContainsBranded()){
			type=TYPE_BRANDED;
		}
		
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getCount() {
		return productDuos.size();
	}

	@Override
	public Object getItem(int position) {
		return productDuos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element, so duplicate duos share the id of the first
		// one.
		return productDuos.indexOf(getItem(position));
	}

	/**
	 * Adds, rather than replaces, the detail fragment over the container and puts it on the back
	 * stack, so Back returns to the listing. commitAllowingStateLoss lets the commit run after the
	 * activity state is saved, but the transaction may then be lost on restore.
	 */
	private void startProductDetail(Product product){
		final ProductDetailFragment pdf=new ProductDetailFragment();
		
		final Bundle bundle=new Bundle();
		bundle.putString("areaId", areaId);
		bundle.putString("categoryId", categoryId);
		bundle.putString("productId", product.getId());
		bundle.putString("categoryName", categoryName);
		pdf.setArguments(bundle);
		
		FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
		fm.beginTransaction()
		.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
		.addToBackStack(ProductListingFragment.class.getSimpleName()).add(R.id.container, pdf).commitAllowingStateLoss();
	}
}
