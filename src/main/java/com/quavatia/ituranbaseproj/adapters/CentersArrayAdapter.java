/*
 * Shows service centres in a list and narrows them as the user types. The constructor keeps two
 * copies of the given centres: one the adapter shows, and allCenters, which the filter searches,
 * so each new search starts from the full set. setSearchType switches between the centre layout
 * and the city-only layout and also changes which fields the filter matches; it does not refresh
 * the rows by itself.
 */
package com.quavatia.ituranbaseproj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.models.CustomerServiceCenter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the service centre list: name, address and distance, or one city per row with
 * search type 12. The filter matches name, city and address; filtering with null or "" shows all.
 * The list handed in is copied, so filtering never changes the caller's list.
 */
public class CentersArrayAdapter extends ArrayAdapter<CustomerServiceCenter>
{
	private static final int SEARCH_TYPE_CITY = 12;

	private LayoutInflater _layoutInflater;
	private List<CustomerServiceCenter> allCenters;
	private int searchType = 0;
	private Filter filter;

	public CentersArrayAdapter( Context context, int textViewResourceId, List<CustomerServiceCenter> centers )
	{
	    super( context, textViewResourceId, new ArrayList<CustomerServiceCenter>(centers) );
	    _layoutInflater = LayoutInflater.from( context );
	    allCenters = new ArrayList<CustomerServiceCenter>(centers);
	}

	public void setSearchType(int searchType)
	{
		this.searchType = searchType;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
	    if( convertView == null )
	        convertView = _layoutInflater.inflate( R.layout.center_item, parent, false );

	    CustomerServiceCenter center = getItem( position );
	    TextView name = (TextView)convertView.findViewById( R.id.txtCenterName );
	    TextView address = (TextView)convertView.findViewById( R.id.txtCenterAddress );
	    TextView distance = (TextView)convertView.findViewById( R.id.txtCenterDistance );
	    // In city mode the address and distance views are hidden, and the else branch makes them
	    // visible again because a recycled row may have been hidden.
	    if (searchType == SEARCH_TYPE_CITY) {
	    	name.setText(center.getCenterCity());
	    	address.setVisibility(View.GONE);
	    	distance.setVisibility(View.GONE);
	    } else {
	    	name.setText(center.getCenterName());
	    	address.setText(center.getCenterAdress() + ", " + center.getCenterCity());
	    	// "#.##" keeps at most two decimals and drops trailing zeros: 3.456 becomes "3.46"
	    	// followed by the km text, and 2.0 becomes "2".
	    	distance.setText(new DecimalFormat("#.##").format(center.getCenterDistance()) + " " + getContext().getString(R.string.km));
	    	address.setVisibility(View.VISIBLE);
	    	distance.setVisibility(View.VISIBLE);
	    }
	    return convertView;
	}

	/**
	 * text is expected to be lower-cased already with the default locale, as performFiltering
	 * does; a null field never matches.
	 */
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
				List<CustomerServiceCenter> found = new ArrayList<CustomerServiceCenter>();
				// A null or blank constraint becomes the empty string, which matches every centre;
				// " Main " becomes "main", which outside city mode matches an address such as "12
				// Main St".
				String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
				for (CustomerServiceCenter center : allCenters) {
					if (text.isEmpty() || contains(center.getCenterCity(), text)
							|| (searchType != SEARCH_TYPE_CITY && (contains(center.getCenterName(), text) || contains(center.getCenterAdress(), text))))
						found.add(center);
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
				// Notifying is paused so that clear and addAll do not each redraw the list;
				// notifyDataSetChanged then redraws once and turns notifying back on.
				setNotifyOnChange(false);
				clear();
				addAll((List<CustomerServiceCenter>) results.values);
				notifyDataSetChanged();
			}
		};
		return filter;
	}
}
