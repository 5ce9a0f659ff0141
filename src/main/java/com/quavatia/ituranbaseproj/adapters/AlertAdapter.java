/*
 * Turns each AlertData item into a row of the alert_item layout, showing the rule's icon, name,
 * description and an on or off switch picture. The adapter starts empty; items come in through the
 * ArrayAdapter methods, and getView reads them by position.
 */
package com.quavatia.ituranbaseproj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.dataHolder.AlertData;
import com.quavatia.ituranbaseproj.utils.Utils;

/**
 * The rows of the alert rules list: the rule's image, name, description and on/off state.
 */
public class AlertAdapter extends ArrayAdapter<AlertData>
{
	private LayoutInflater _layoutInflater;

	public AlertAdapter( Context context, int textViewResourceId )
	{
	    super( context, textViewResourceId );
	    _layoutInflater = LayoutInflater.from( context );
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
	    // A recycled row is filled in again below, so every field is set on each call and no value
	    // from an earlier rule stays behind.
	    if( convertView == null )
	        convertView = _layoutInflater.inflate( R.layout.alert_item, parent, false );

	    // The image id is turned into text before Utils.getIconResId looks it up.
	    AlertData alert = getItem( position );
	    ((ImageView)convertView.findViewById( R.id.imgAlert )).setImageResource(Utils.getIconResId(String.valueOf(alert.getImageId())));
	    ((TextView)convertView.findViewById( R.id.txtAlertName )).setText(alert.getRulename());
	    ((TextView)convertView.findViewById( R.id.txtAlertDescription )).setText(alert.getDescription());
	    ((ImageView)convertView.findViewById( R.id.imgAlertActive )).setImageResource(alert.isActive() ? R.drawable.switch_on : R.drawable.switch_off);
	    return convertView;
	}
}
