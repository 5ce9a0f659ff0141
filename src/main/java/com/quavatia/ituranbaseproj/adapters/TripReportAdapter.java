/*
 * Displays a list of trip events. Each row shows time, location, speed, a cleaned-up description
 * and colour markers, and tapping a row opens a map of the trip. Items enter through the
 * overridden add, remove and clear, which keep a second list, trips, in step with the adapter's
 * own items. Because of this, a tapped row's position points to the same event in both lists.
 * getView binds each row and stores its position as a view tag. The shared click listener reads
 * that tag back, checks the event's coordinates and hands the whole list plus the start and end
 * points to MainActivity, so setMainAct must be called before any row is tapped.
 */
package com.quavatia.ituranbaseproj.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.MainActivity;
import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.dataHolder.Tripevent;
import com.quavatia.ituranbaseproj.dataHolder.Tripevent_minor;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;

import java.util.ArrayList;

public class TripReportAdapter extends ArrayAdapter<Tripevent>
{	
	private LayoutInflater _layoutInflater;
	private Context _context;
	private MainActivity _mainAct = null;
	/**
	 * Copy of the adapter's items that is passed whole to openTripMap. Items must be changed only
	 * through add, remove and clear, the three methods that also update this list.
	 */
	private ArrayList<Tripevent> trips;
	/**
	 * Trip start and end markers, set by setTripPoints and forwarded unchanged to the map together
	 * with the events.
	 */
	private Tripevent_minor _startPoint = null;
	private Tripevent_minor _endPoint = null;

	public TripReportAdapter( Context context, int textViewResourceId )
	{
	    super( context, textViewResourceId );
	    _layoutInflater = LayoutInflater.from( context );
	    _context = context;
	    trips = new ArrayList<Tripevent>();
	}

	public void setMainAct(MainActivity mainAct)
	{
		this._mainAct = mainAct;
	}
	
	@Override
	public void add( Tripevent object )
	{
	    super.add( object );
	    trips.add( object );
	}

	@Override
	public void remove( Tripevent object )
	{
	    super.remove( object );
	    trips.remove( object );
	}

	@Override
	public void clear()
	{
	    super.clear();
	    trips.clear();
	}

	public ArrayList<Tripevent> getTrips()
	{
	    return trips;
	}
	public Tripevent_minor getStart()
	{
	    return _startPoint;
	}
	public Tripevent_minor getEnd()
	{
	    return _endPoint;
	}

	public void setTripPoints(Tripevent_minor tripOnlyStart, Tripevent_minor tripOnlyEnd)
	{
		_startPoint = tripOnlyStart;
	    _endPoint = tripOnlyEnd;
	}
	
	
	/**
	 * Maps the event's colour name to a circle drawable. Any other name returns 0, which getView
	 * takes as the signal to hide the circle.
	 */
	private int getDrawableCircle(String color)
	{
		int ret = 0;
		
		if(color.equals("yellow"))
	    	  ret = R.drawable.circle_yellow;
		else if(color.equals("red"))
			ret = R.drawable.circle_red;
	    else if(color.equals("green"))
	    	ret = R.drawable.circle_green;
		
	    return ret;
	}
	
	/**
	 * Shown instead of the map when a tapped event has no usable coordinates. It builds the popup
	 * from _mainAct, so that field must already be set.
	 */
	private void NotifyBadPoint()
	{
		String title = _mainAct.getString(R.string.Safety);
		
		GraphicHelper.ShowPopup_alert(_mainAct, title, _mainAct.getString(R.string.badPoint), 0, null,false);
	}
	
	/**
	 * Returns where the search-phrase resource starts in value, or -1 when the phrase is absent or
	 * the lookup fails; a null value also ends in -1 through the caught exception. getView cuts
	 * the description at this index, so for a match at index 7 only the first 7 characters are
	 * kept.
	 */
	private int getRemoveIndex(String value)
	{
		int ret = -1;
		try
		{
			String searchPrahse = _context.getString(R.string.searchPrahse);
			ret = value.indexOf(searchPrahse);
		}
		catch(Exception ex)
		{
		}
		
		return ret;
	}
	/**
	 * Deletes every occurrence of two phrase resources from desc. If anything throws, whatever was
	 * already removed stays removed, and that partly cleaned text is returned.
	 */
	private String clearUnwantedWords(String desc)
	{
		int index;
		try
		{
			String toRemove1 = _context.getString(R.string.removePrahse1);
			index = desc.indexOf(toRemove1);
			
			if(index != -1)
			{
				desc = desc.replace(toRemove1, "");
			}
			
			String toRemove2 = _context.getString(R.string.removePrahse2);
			index = desc.indexOf(toRemove2);
			
			if(index != -1)
			{
				// protect "Dangerously" from being altered by the removal
				desc = desc.replace("Dangerously", "qwerty123456");
				desc = desc.replace(toRemove2, "");
				desc = desc.replace("qwerty123456", "Dangerously");
			}
		}
		catch(Exception ex)
		{
		}
		
		return desc;
	}

	private class ViewHolder
	{
		TextView txtTripTime;	
		TextView txtTripLoc;
		TextView txtTripSpeed;
		TextView txtTripDesc;
		ImageView imgTripType;
		ImageView imgEventType;
		TableRow tblimgEventType;
	}
	
	//View Listener
	private View.OnClickListener cellClick = new View.OnClickListener() 
	{
	    @Override
	    public void onClick(View view) 
	    {
	    	// The position tag is written at the end of getView, so it holds the row's current
	    	// position even after the view has been recycled.
	    	int viewPosition = (Integer) view.getTag(R.id.pos);
	    	String lat = trips.get(viewPosition).get_latitude();
	    	String lon = trips.get(viewPosition).get_longtitude();
	    	
	    	double latitude = 0;
	    	double longtitude = 0;
	    	
	    	// Unparsable coordinates fall back to 0, which the check below treats as invalid.
	    	try {
	    		latitude = Double.parseDouble(lat);
	    	  } 
	    	  catch (NumberFormatException nfe) {latitude = 0;}
	    	
	    	try {
	    		longtitude = Double.parseDouble(lon);
	    	  } 
	    	  catch (NumberFormatException nfe) {longtitude = 0;}

	    	// A 0 in either coordinate rejects the point. Otherwise the map gets a 1-based index,
	    	// so tapping row 0 opens event 1.
	    	if(latitude != 0 && longtitude != 0)
	    		_mainAct.openTripMap(trips, viewPosition + 1, _startPoint, _endPoint);
	    	else
	    		NotifyBadPoint();

	    }
	};

	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
	    ViewHolder holder;
	    Tripevent report = getItem( position );
	    String desc = "";
	    if( convertView == null )
	    {
	        convertView = _layoutInflater.inflate( R.layout.trip_item, parent, false );
	        holder = new ViewHolder();
	        
	        holder.txtTripTime = (TextView)convertView.findViewById( R.id.txtTripTime );
	        holder.txtTripLoc = (TextView)convertView.findViewById( R.id.txtTripLoc );
	        holder.txtTripSpeed = (TextView)convertView.findViewById( R.id.txtTripSpeed );
	        holder.txtTripDesc = (TextView)convertView.findViewById( R.id.txtTripDesc );
	        holder.imgTripType = (ImageView)convertView.findViewById( R.id.imgTripType );
	        holder.imgEventType = (ImageView)convertView.findViewById( R.id.imgEventType );
	        holder.tblimgEventType = (TableRow)convertView.findViewById( R.id.tblimgEventType );
	        
	        // One listener serves every row and tells rows apart by the R.id.pos tag, not by the
	        // holder.
	        convertView.setOnClickListener(cellClick); //(CLICK)
	        convertView.setTag( holder );
	    }
	    else
	    {
	        holder = (ViewHolder)convertView.getTag();
	    }

	    if(holder != null)
	    {
		    if(report != null)
	    	{
		    	desc = report.get_event_name();
		    	// The event name is cut at the search phrase before the unwanted phrases are
		    	// stripped, so text after the phrase never reaches the row.
		    	int index = getRemoveIndex(desc);
		    	
		    	if(index != -1)
		    		desc = desc.substring(0, index);
		    			    	
		    	desc = clearUnwantedWords(desc);
		    	
		    	holder.txtTripDesc.setText(desc);
		    	holder.txtTripTime.setText(report.get_time());
		    	holder.txtTripSpeed.setText(String.valueOf(report.get_speed()));
		    	holder.txtTripLoc.setText(report.get_location());
		    	
		    	// Rows are recycled, so visibility is set in both branches to undo whatever an
		    	// earlier event left.
		    	int drawable = getDrawableCircle(report.get_color());
			    if(drawable == 0)
			    	holder.imgTripType.setVisibility(ImageView.INVISIBLE);
			    else
			    {
			    	holder.imgTripType.setVisibility(ImageView.VISIBLE);
			    	holder.imgTripType.setImageResource(drawable);
			    }
			    // The event image and the row background are applied only after setMainAct. Only
			    // yellow and red set a background; other colors clear the one a recycled row had.
			    if(_mainAct != null)
			    {
			    	holder.imgEventType.setImageResource(_mainAct.getEventImage(report.get_event_name()));
			    	holder.tblimgEventType.setBackgroundColor(Color.TRANSPARENT);
	
			    	if(report.get_color().equals("yellow"))
			    		holder.tblimgEventType.setBackgroundColor(Color.YELLOW);
			    	
			    	if(report.get_color().equals("red"))
			    		holder.tblimgEventType.setBackgroundColor(Color.RED);
			    }
		    	// This tag is set only when the item is not null; a row bound to a null item keeps
		    	// the position it held before.
		    	convertView.setTag(R.id.pos, Integer.valueOf(position));
	    	}
		}
	    
	    return convertView;
	}
	
}
