/*
 * Backs a flat list view with one row per spot. Each row shows the title, formatted date, category
 * icon and, when a photo name is set, the loaded photo. A row view passed back for reuse is filled
 * again instead of inflating a new one.
 */
package com.solverel.mygpssecrets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for simple spot listview (not grouped)
 * 
 */
class SpotListAdapter extends BaseAdapter{

	private final Context context;
	private final ArrayList<Spot> spots;
	
	public SpotListAdapter(Context context, ArrayList<Spot>spots){
		this.context = context;
		this.spots = spots;
	}
	
	public Spot getSpot(int position){
		return this.spots.get(position);
	}
	

	@Override
	public int getCount() {
		return this.spots.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getSpot(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against parent without attaching keeps the parent's layout params.
			convertView = inflater.inflate(R.layout.list_of_spots, parent, false);
		}
		Spot s = this.spots.get(position);
		TextView title = (TextView)convertView.findViewById(R.id.tTitle);
		TextView date = (TextView)convertView.findViewById(R.id.tDt);
		ImageView icon = (ImageView)convertView.findViewById(R.id.im1);
		ImageView photo = (ImageView)convertView.findViewById(R.id.im2);

		title.setText(s.title);
		date.setText(s.formatDate());
		// categoryId indexes bigCategoryIcons directly.
		icon.setImageResource(SpotStore.bigCategoryIcons[s.categoryId]);

		// A recycled row has its photo hidden when the spot has no photo name.
		if(!s.photoName.equals("")){
			photo.setVisibility(View.VISIBLE);
			photo.setImageBitmap(s.loadImage(context));
		}
		else{
			photo.setVisibility(View.GONE);
		}
		return convertView;
	}
}
