/*
 * Feeds an expandable list from an ordered list of group keys and a map from each key to its
 * spots. Each position is resolved by first taking the key, then indexing that key's list. The
 * sort mode decides how a group header is drawn and whether each child shows its category icon.
 */
package com.solverel.mygpssecrets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/***
 * Adapter for expandable group listview (grouped)
 * 
 * 
 */
class SpotExpandableAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final ArrayList<String> groups;
	/**
	 * Every entry in groups must have a key here, or the lookups below return null.
	 */
	private final HashMap<String, ArrayList<Spot>> spotsByGroup;
	private final SpotStore.SortMode mode;

	public SpotExpandableAdapter(Context context, ArrayList<String> groups, 
			HashMap<String, ArrayList<Spot>> spotsByGroup, SpotStore.SortMode mode){
		this.context = context;
		this.groups = groups;
		this.spotsByGroup = spotsByGroup;
		this.mode = mode;
	}

	public Spot getSpot(int groupPosition, int childPosition) {
		// Looks up the group key at groupPosition, then indexes that group's spot list.
		return this.spotsByGroup.get(this.groups.get(groupPosition)).get(childPosition);
	}

	public String getGroupName(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.getSpot(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		Spot s = this.getSpot(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_of_spots_detail, null);
		}

		TextView title = (TextView)convertView.findViewById(R.id.tTitle);
		TextView date = (TextView)convertView.findViewById(R.id.tDt);
		ImageView photo = (ImageView)convertView.findViewById(R.id.im1);
		ImageView bigPhoto = (ImageView)convertView.findViewById(R.id.im2);

		title.setText(s.title);
		date.setText(s.formatDate());

		// When grouped by category the header already shows the icon, so the child hides it.
		if(mode == SpotStore.SortMode.CATEG){
			photo.setVisibility(View.GONE);
		}
		else{
			photo.setVisibility(View.VISIBLE);
			// categoryId is used directly as an index into bigCategoryIcons.
			photo.setImageResource(SpotStore.bigCategoryIcons[s.categoryId]);
		}
		// An empty photoName hides the image view so recycled rows don't keep an old photo.
		if(!s.photoName.equals("")){
			bigPhoto.setVisibility(View.VISIBLE);
			bigPhoto.setImageBitmap(s.loadImage(context));
		}
		else{
			bigPhoto.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.spotsByGroup.get(this.groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.getGroupName(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_of_spots_head, null);
		}
		TextView title = (TextView)convertView.findViewById(R.id.tTitle);
		ImageView icon = (ImageView)convertView.findViewById(R.id.im1);

		String groupName = this.getGroupName(groupPosition);
		String s ="";


		switch(mode){
		case CATEG:
			// In CATEG mode each group key is a category number in text form, used to index both
			// the name arrays and the icon array.
			int cat = Integer.valueOf(groupName);
			// French names are used only when the default locale language is "fr"; all others get
			// English.
			s = Locale.getDefault().getLanguage().equals("fr")? SpotStore.categoryNamesFr[cat] : SpotStore.categoryNamesEn[cat] ;
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(SpotStore.bigCategoryIcons[cat]);
			break;
			
		case NONE_DATE:
			// NONE_DATE headers are blank.
			s = "";
			icon.setVisibility(View.GONE);
			break;
			
		case DATE_DAY:
			s = groupName;
			icon.setVisibility(View.GONE);
			break;
			
		case DATE_MONTH:
			s = groupName;
			icon.setVisibility(View.GONE);
			break;
			
		case DATE_YEAR:
			s= groupName;
			icon.setVisibility(View.GONE);
			break;
			
		case ALPHA:
			//alpha
			s = groupName;
			icon.setVisibility(View.GONE);
			break;

		}

		title.setText(s);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
