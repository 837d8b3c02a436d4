/*
 * Binds push notifications to rows showing the area of the first product, the order code, a
 * time-ago text, a message rebuilt from the notification's JSON data, and one line per product. A
 * product's dot is green when the notification type is "Ready", ignoring case, and grey otherwise.
 * Each text field is cleared when its value is empty, because recycled rows keep earlier text.
 * Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.hb.coffee.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.hb.coffee.R;
import com.hb.coffee.model.PushNotification;
import com.hb.coffee.model.PushNotificationProduct;
import com.hb.coffee.utils.Log;

import java.util.List;

import org.json.JSONObject;

public class NotificationAdapter extends BaseAdapter {

	Context context;
	List<PushNotification> pushNotifications;
	LayoutInflater mInflater;
	ImageOptions options;
	AQuery aQuery;

	public NotificationAdapter(Context context, List<PushNotification> pushNotifications) {

		this.context = context;
		this.pushNotifications = pushNotifications;

		if (context != null) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.row_notification, null);
			holder = new ViewHolder();

			holder.txtArea = (TextView) convertView.findViewById(R.id.txtArea);
			holder.txtOrderNo = (TextView) convertView.findViewById(R.id.txtOrderNo);
			holder.txTimeAgo = (TextView) convertView.findViewById(R.id.textTimeAgo);
			holder.txtMessage = (TextView) convertView.findViewById(R.id.txtDesc);
			holder.lnrProducts = (LinearLayout) convertView.findViewById(R.id.lnrProducts);
			convertView.setTag(holder);

		}else{

			holder = (ViewHolder) convertView.getTag();
		}

		PushNotification tPushNotification = (PushNotification)getItem(position);

		if (tPushNotification != null) {

			// Only the first product's area is shown, and the field is cleared when the list is
			// null or empty, its first entry is null, or the area is blank.
			if (tPushNotification.getProducts() != null && tPushNotification.getProducts().size()>0 && tPushNotification.getProducts().get(0) !=null && !TextUtils.isEmpty(tPushNotification.getProducts().get(0).getArea()) ) {

				holder.txtArea.setText(tPushNotification.getProducts().get(0).getArea());
			}else{
				holder.txtArea.setText("");
			}

			if (!TextUtils.isEmpty(tPushNotification.getOrderCode())) {

				holder.txtOrderNo.setText("Ordre nr."+tPushNotification.getOrderCode());
			}else{
				holder.txtOrderNo.setText("");
			}

			if (!TextUtils.isEmpty(tPushNotification.getTimeAgo())) {

				holder.txTimeAgo.setText(tPushNotification.getTimeAgo());
			}else{
				holder.txTimeAgo.setText("");
			}

			// This plain message stays in place if parsing the JSON data fails or it has no
			// "message" key.
			String message = tPushNotification.getMessage();

			try {

				Log.e("Notification Adapter", "Position="+position);
				Log.e("Notification Adapter", "tData="+tPushNotification.getData());
				JSONObject mJson = new JSONObject(tPushNotification.getData());
				// From here on, a failure in the rewrite leaves the raw JSON message in place
				// rather than getMessage().
				message = mJson.getString("message");

				// Example: "Ordre nr. 123 er klar" finds "nr.", lastIndex points at "123", the
				// next space gives " er klar", and the result is "Din ordre er klar". If no space
				// follows the number, substring(-1) throws and the raw JSON message is kept.
				int beginIndex = message.indexOf("nr.");

				int lastIndex = message.indexOf(" ", beginIndex) + 1;
				beginIndex = message.indexOf(" ", lastIndex);
				message = message.substring(beginIndex);

				message = "Din ordre"+message;
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.txtMessage.setText(message);

			List<PushNotificationProduct> products = tPushNotification.getProducts();

			if (products != null && products.size()>0) {

				// Product lines from a recycled row are removed before the current products are
				// added.
				holder.lnrProducts.removeAllViews();
				holder.lnrProducts.setVisibility(View.VISIBLE);

				for (int i = 0; i < products.size(); i++) {

					View v = mInflater.inflate(R.layout.row_notification_product, null);
					((TextView) v.findViewById(R.id.txtItem)).setText(products.get(i).getQuantity()+" X "+products.get(i).getName());

					// getType() is dereferenced here, so a notification with products needs a
					// non-null type.
					if (tPushNotification.getType().equalsIgnoreCase("Ready")) {
						((ImageView) v.findViewById(R.id.imgRound)).setImageResource(R.drawable.round_green);
					}else {
						((ImageView) v.findViewById(R.id.imgRound)).setImageResource(R.drawable.online_gry);
					}

					holder.lnrProducts.addView(v);
				}
			}else{
				holder.lnrProducts.removeAllViews();
				holder.lnrProducts.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	@Override
	public int getCount() {

		return pushNotifications.size();
	}

	@Override
	public Object getItem(int position) {

		return pushNotifications.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Every row reports id 0.
		return 0;
	}

	private class ViewHolder {

		TextView txtArea, txtOrderNo, txTimeAgo, txtMessage;
		LinearLayout lnrProducts;
	}
}
