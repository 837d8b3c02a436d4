/*
 * Adapts a list of Category objects to grid cells inflated from row_category. Each cell shows the
 * category's name and an image that AQuery loads from the category's URL. setListData swaps in a
 * new list and redraws, and a null list counts as empty.
 */
package com.hb.coffee.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hb.coffee.R;
import com.hb.coffee.model.Category;

import java.util.List;

/**
 * The category tiles of an area's grid: image and name.
 */
public class CategoryAdapter extends BaseAdapter {

	private Context context;
	private List<Category> categories;

	public CategoryAdapter(Context context, List<Category> categories) {
		this.context = context;
		this.categories = categories;
	}

	public void setListData(List<Category> categories) {
		this.categories = categories;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return categories == null ? 0 : categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across setListData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused as they are, so the name and image are set again for every
		// position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_category, parent, false);
		}
		Category category = categories.get(position);
		((TextView) convertView.findViewById(R.id.txtName)).setText(category.getName());
		// AQuery's two true flags ask for the image to be cached both in memory and in files.
		new AQuery(convertView).id((ImageView) convertView.findViewById(R.id.imgCategory)).image(category.getImageURL(), true, true);
		return convertView;
	}
}
