/*
 * Binds a list of Location objects to rows showing name, address, distance, a radio button and one
 * label per area. The selected location lives in the shared Coffee object: a row's radio is
 * checked when its id matches coffee.getLocationId() ignoring case. Checking another row's radio
 * writes that location into Coffee, redraws the list, sets the fragment's shouldRefresh flag and
 * calls refresh() on the hosting HomeActivity. A tap anywhere on a row only checks its radio, so
 * both paths end in the same listener. Rows are recycled through a ViewHolder kept as the row
 * view's tag.
 */
package com.hb.coffee.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hb.coffee.HomeActivity;
import com.hb.coffee.LocationFragment;
import com.hb.coffee.R;
import com.hb.coffee.model.Area;
import com.hb.coffee.model.Location;
import com.hb.lib.coffee.Coffee;

import java.util.List;

public class LocationAdapter extends BaseAdapter {
	private Coffee coffee;
	private List<Location> locations;
	/**
	 * Set only when the fragment is attached to an activity at construction time, and getView
	 * needs it to inflate rows and area labels.
	 */
	private LayoutInflater mInflater;
	private LocationFragment locationFragment;

	public LocationAdapter(LocationFragment locationFragment, Coffee coffee, List<Location> locationstemp) {
		this.coffee = coffee;
		this.locations = locationstemp;
		this.locationFragment = locationFragment;

		if (locationFragment.getActivity()!=null) {
			mInflater = (LayoutInflater) (locationFragment.getActivity())
					.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Any exception while binding is printed, and the row is returned with whatever was bound
		// before the failure.
		try{

			final ViewHolder holder;

			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.row_location, null);
				holder = new ViewHolder();

				holder.txtLocationName = (TextView) convertView.findViewById(R.id.txtLocationName);
				holder.txtAddress = (TextView) convertView.findViewById(R.id.txtAddress);
				holder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
				holder.radioCheckmark = (RadioButton) convertView.findViewById(R.id.checkMark);
				holder.lnrAreas = (LinearLayout) convertView.findViewById(R.id.lnrAreas);

				// The row click listener reads this holder back through v.getTag(), so the tag
				// must be set on the row view itself.
				convertView.setTag(holder);

			}else{

				holder = (ViewHolder) convertView.getTag();
			}

			Location location;
			List<Area> areas;

			if (locations!=null && locations.size() > 0) {

				location = (Location)getItem(position);

				if (location != null) {

					// The radio carries its location as its tag, because the check listener on a
					// recycled row must find the row's current location rather than the one it was
					// created for.
					holder.radioCheckmark.setTag(location);

					holder.txtLocationName.setText(location.getLocation());
					// The row is checked only when it is not already checked, so a tap on the
					// selected row does not fire onCheckedChanged again.
					convertView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							ViewHolder mHolder = (ViewHolder) v.getTag();
							if(!mHolder.radioCheckmark.isChecked()) {
								mHolder.radioCheckmark.setChecked(true);
							}
						}
					});
					holder.txtAddress.setText(location.getStreetName()+", "+location.getPostalCode()+", "+location.getCity());

					String distance = location.getDistance();
					holder.txtDistance.setText(distance);

					// On a recycled row the previous listener is still attached while setChecked
					// runs, but it reads the new tag, and for the selected row the id already
					// equals coffee's id, so it does nothing.
					if(coffee.getLocationId().equalsIgnoreCase(location.getId())){

						holder.radioCheckmark.setChecked(true);
					}else{
						holder.radioCheckmark.setChecked(false);
					}

					holder.radioCheckmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

							if (isChecked) {
								Location mLocation = (Location) buttonView.getTag();

								// Re-selecting the current location is skipped, which keeps
								// rebinding from writing Coffee and refreshing the home screen
								// again.
								if(!coffee.getLocationId().equalsIgnoreCase(mLocation.getId())){

									coffee.setLocationId(mLocation.getId());
									coffee.setLocation(mLocation.getLocation());
									// The stored address is name, street and city, while the row
									// itself shows street, postal code and city.
									coffee.setProfileFullAddress(mLocation.getLocation()+", "+mLocation.getStreetName()+", "+mLocation.getCity());
									// Redrawing unchecks the previously selected row, because its
									// id no longer matches coffee.getLocationId().
									notifyDataSetChanged();

									//refrsh home menu
									locationFragment.shouldRefresh=true;
									((HomeActivity)locationFragment.getActivity()).refresh();
								}
							}
						}
					});

					//add areas
					areas = location.getAreas();
					// A recycled row still holds the previous location's area labels, so they are
					// cleared before the current areas are added.
					holder.lnrAreas.removeAllViews();

					if(areas.size() > 0){

						for (int i = 0; i < areas.size(); i++) {

							View v = mInflater.inflate(R.layout.row_location_area, null);

							// An area named "Meeting Room" (any case) gets a fixed label; every
							// other name, including an empty one, is shown as it is.
							if(!TextUtils.isEmpty(areas.get(i).getName()) && areas.get(i).getName().equalsIgnoreCase("Meeting Room")){

								((TextView) v.findViewById(R.id.txtAreaName)).setText("Møderumsbooking");
							}else{

								((TextView) v.findViewById(R.id.txtAreaName)).setText(areas.get(i).getName());
							}
							holder.lnrAreas.addView(v);
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;

	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf compares with equals, so if the list holds an equal element earlier, that
		// earlier index is returned instead of position.
		return locations.indexOf(getItem(position));
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {

		TextView txtLocationName, txtAddress, txtDistance;
		RadioButton radioCheckmark;
		LinearLayout lnrAreas;
	}
}
