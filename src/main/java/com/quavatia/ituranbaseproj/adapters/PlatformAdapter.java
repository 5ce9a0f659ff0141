/*
 * Backs the vehicle list with two lists: the rows the ArrayAdapter shows, and allPlatforms, the
 * full set the filter searches. clearAll, addToAll, insert and remove update both lists, while
 * publishResults replaces only the shown rows, so a later search still sees every vehicle.
 * setInSelectMode redraws the rows so the check boxes appear or go away.
 */
package com.quavatia.ituranbaseproj.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the vehicle list: name (or driver name in avatar mode), plate, address, time, speed,
 * engine state, first status icon, and a check box in select mode. Keeps the unfiltered vehicles
 * beside the shown ones; clearAll and addToAll change both. The filter matches name, plate and
 * address; filtering with null or "" shows all.
 */
public class PlatformAdapter extends ArrayAdapter<Platform>
{
	private LayoutInflater _layoutInflater;
	private ArrayList<Platform> allPlatforms;
	private boolean inSelectMode = false;
	private Filter filter;

	public PlatformAdapter( Context context, int textViewResourceId, List<Platform> platforms )
	{
	    // Each list gets its own copy of platforms, so filtering the shown rows leaves
	    // allPlatforms and the caller's list as they were.
	    super( context, textViewResourceId, new ArrayList<Platform>(platforms) );
	    _layoutInflater = LayoutInflater.from( context );
	    allPlatforms = new ArrayList<Platform>(platforms);
	}

	public boolean isInSelectMode()
	{
		return inSelectMode;
	}

	public void setInSelectMode(boolean inSelectMode)
	{
		this.inSelectMode = inSelectMode;
		notifyDataSetChanged();
	}

	public void clearAll()
	{
		clear();
		allPlatforms.clear();
	}

	public void addToAll(Platform platform)
	{
		add(platform);
		allPlatforms.add(platform);
	}

	@Override
	public void insert(Platform platform, int index)
	{
		super.insert(platform, index);
		// After the insert, the item at index + 1 is the one the new platform now sits before; the
		// platform is put before that same item in allPlatforms, or at its end when that item is
		// not found there.
		int inAll = allPlatforms.indexOf(getItem(index + 1));
		allPlatforms.add(inAll < 0 ? allPlatforms.size() : inAll, platform);
	}

	@Override
	public void remove(Platform platform)
	{
		// Both lists drop the first entry equal to platform.
		super.remove(platform);
		allPlatforms.remove(platform);
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
	    if( convertView == null )
	        convertView = _layoutInflater.inflate( R.layout.platform_item, parent, false );

	    Platform platform = getItem( position );
	    TextView name = (TextView)convertView.findViewById( R.id.txtName );
	    name.setText(platform.getName());
	    // Platforms flagged by shouldDisplayInSpecialColor get the blue RGB 21, 101, 192 and all
	    // others get black, which also resets a recycled row.
	    name.setTextColor(platform.shouldDisplayInSpecialColor() ? Color.rgb(21, 101, 192) : Color.BLACK);
	    ((TextView)convertView.findViewById( R.id.txtPlate )).setText(platform.get_Plate());
	    ((TextView)convertView.findViewById( R.id.txtAddress )).setText(platform.get_Address());
	    ((TextView)convertView.findViewById( R.id.txtDate )).setText(platform.get_Date());
	    ((TextView)convertView.findViewById( R.id.txtSpeed )).setText(platform.get_Speed() + " " + getContext().getString(R.string.speed_units));
	    ((ImageView)convertView.findViewById( R.id.imgCompass )).setImageResource(platform.is_engineOn() ? R.drawable.compas_bg_small : R.drawable.compas_bg_small_grey);
	    ((ImageView)convertView.findViewById( R.id.imgCompassArrow )).setRotation(platform.get_Head());

	    ImageView status = (ImageView)convertView.findViewById( R.id.imgStatus );
	    HashMap<String, Object> statusData = platform.get_statusData();
	    // Only the status map's "ActiveStatuse0" entry is shown; with no status data or no such
	    // entry the icon is hidden.
	    HashMap<String, Object> first = statusData == null ? null : (HashMap<String, Object>) statusData.get("ActiveStatuse0");
	    status.setVisibility(first == null ? View.GONE : View.VISIBLE);
	    if (first != null) status.setImageResource(Utils.getIconResId((String) first.get("IconID")));

	    ImageView check = (ImageView)convertView.findViewById( R.id.imgCheckBox );
	    check.setVisibility(inSelectMode ? View.VISIBLE : View.GONE);
	    // The check box picture is set even while it is hidden, so it is correct as soon as select
	    // mode turns on; disabled platforms are drawn at half opacity.
	    check.setImageResource(platform.is_Selected() ? R.drawable.checkbox_marked : R.drawable.checkbox_unmarked);
	    convertView.setAlpha(platform.isEnabled() ? 1f : 0.5f);
	    return convertView;
	}

	private static boolean contains(String field, String text)
	{
		return field != null && field.toLowerCase(Locale.getDefault()).contains(text);
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null) filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				List<Platform> found = new ArrayList<Platform>();
				String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
				// The loop runs over a copy of allPlatforms, so calls that change allPlatforms
				// while filtering runs off the UI thread do not alter the list being walked.
				for (Platform platform : new ArrayList<Platform>(allPlatforms)) {
					if (text.isEmpty() || contains(platform.getName(), text) || contains(platform.get_Plate(), text)
							|| contains(platform.get_Address(), text))
						found.add(platform);
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				setNotifyOnChange(false);
				// super is named so that only the shown rows are replaced and allPlatforms keeps
				// the full set. Notifying is paused so clear and addAll cause one redraw, and
				// notifyDataSetChanged turns it back on.
				PlatformAdapter.super.clear();
				PlatformAdapter.super.addAll((List<Platform>) results.values);
				notifyDataSetChanged();
			}
		};
		return filter;
	}
}
