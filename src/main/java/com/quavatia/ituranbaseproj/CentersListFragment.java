/*
 * Builds the service centers screen: it inflates the layout, wires the search box and icon to the
 * adapter's filter, and then the mode switch picks the list, its order and its click behaviour.
 * Location and name modes sort a copy and, on a tap, open a details fragment carrying the tapped
 * center as JSON. City mode either shows one city's centers as given or one row per city, and
 * tapping a city pushes a new instance of this fragment seeded through initData with that city's
 * centers. Map and unknown modes show mList as given, with no tap handling. Every pushed screen
 * replaces the same container and joins the back stack, so Back returns here.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.quavatia.ituranbaseproj.adapters.CentersArrayAdapter;
import com.quavatia.ituranbaseproj.models.CustomerServiceCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists customer service centers sorted by the mode passed in the "details_type" argument (10
 * location, 11 name, 12 city, 13 map). initData fills mList before the view is created; a
 * fragment that the system recreates without it lists no centers.
 */
public class CentersListFragment extends Fragment {
	/**
	 * Read only in city mode (12): true shows mList as received, false groups it into one row per
	 * city; the city drill-down sets it to true.
	 */
	private boolean mShowOneCity = false;
	private List<CustomerServiceCenter> mList = new ArrayList<CustomerServiceCenter>();
	private CentersArrayAdapter arrayAdapter = null;

	private EditText searchText;
	/**
	 * City name to all centers in that city, in input order; built only in grouped city mode and
	 * read later by that mode's row click handler.
	 */
	private HashMap<String, List<CustomerServiceCenter> > centersByCityMap;

	/**
	 * Keeps the caller's list itself, not a copy; modes 10 to 12 sort copies of it, while mode 13
	 * and the default branch hand this same list to the adapter.
	 */
	public void initData(List<CustomerServiceCenter> list, boolean showOneCity) {
		this.mList = list;
		this.mShowOneCity = showOneCity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_centers_list, container, false);
		ImageView searchIcon = (ImageView) view.findViewById(R.id.search_icon);
		searchText = (EditText) view.findViewById(R.id.search_text);

		// Needs arguments to have been set; a missing key gives 0, which falls through to the
		// default branch.
		final int detailsType = this.getArguments().getInt("details_type");

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if(arrayAdapter!=null) {
				   // Filter.filter works asynchronously, so the visible rows change when its
				   // results are published, not during this call.
				   arrayAdapter.getFilter().filter(s.toString());
				   arrayAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		searchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applies whatever is already typed, so tapping the icon filters again without
				// editing the text.
				String startText = searchText.getText().toString();
				if(arrayAdapter!=null) {
					arrayAdapter.getFilter().filter(startText);
				}
			}
		});

		ListView centersList = (ListView) view.findViewById(R.id.fragment_centers_list);
		centersList.setTextFilterEnabled(true);

		Button listButton = (Button) view.findViewById(R.id.centers_list_title);
		switch(detailsType) {
			case 10: // by location
				listButton.setText(getResources().getString(R.string.service_centers_by_location));
				// Sorting a copy leaves the caller's list in its own order.
				List<CustomerServiceCenter> copyLocation = new ArrayList<>(mList);
				Collections.sort(copyLocation, new Comparator<CustomerServiceCenter>() {
					public int compare(CustomerServiceCenter one, CustomerServiceCenter other) {
						// Ascending by distance: centers at 3.2, 0.5 and 1.0 are shown as 0.5,
						// 1.0, 3.2.
						return Double.compare(one.getCenterDistance(), other.getCenterDistance());
					}
				});
				arrayAdapter = new CentersArrayAdapter(getActivity(),
						R.layout.fragment_centers_list,
						copyLocation);
				arrayAdapter.getFilter().filter(null);
				centersList.setAdapter(arrayAdapter);
				centersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v,
											int position, long arg3) {
						// The tapped center reaches the details fragment as a JSON string under
						// "center_details", not as a live object.
						Bundle args = new Bundle();
						Gson gson = new Gson();
						// Position indexes the adapter's rows, which a search may have narrowed.
						args.putString("center_details", gson.toJson(arrayAdapter.getItem(position)));
						Fragment fragment = new CenterDetailsFragment();
						fragment.setArguments(args);
						// Replacing top_fragment and adding to the back stack lets Back bring this
						// list back.
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.top_fragment, fragment);
						transaction.addToBackStack("fragment");
						transaction.commit();
					}
				});
				break;
			case 11: // by name
				listButton.setText(getResources().getString(R.string.service_centers_by_name));
				final List<CustomerServiceCenter> copyName = new ArrayList<>(mList);
				Collections.sort(copyName, new Comparator<CustomerServiceCenter>() {
					public int compare(CustomerServiceCenter one, CustomerServiceCenter other) {
						if (one.getCenterName() == null || other.getCenterName() == null) {
							return 1;
						}
						// Case is ignored, so "beta" sorts before "Gamma".
						return one.getCenterName().compareToIgnoreCase(other.getCenterName());
					}
				});
				arrayAdapter = new CentersArrayAdapter(getActivity(),
						R.layout.fragment_centers_list,
						copyName);
				arrayAdapter.getFilter().filter(null);
				centersList.setAdapter(arrayAdapter);
				centersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v,
											int position, long arg3) {
						Bundle args = new Bundle();
						Gson gson = new Gson();
						args.putString("center_details", gson.toJson(arrayAdapter.getItem(position)));
						Fragment fragment = new CenterDetailsFragment();
						fragment.setArguments(args);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.top_fragment, fragment);
						transaction.addToBackStack("fragment");
						transaction.commit();
					}
				});
				break;
			case 12: // by city

				listButton.setText(getResources().getString(R.string.service_centers_by_city));
				List<CustomerServiceCenter> copyCity = new ArrayList<>(mList);
				// In the drill-down the list already holds a single city's centers, so it is shown
				// in received order with no grouping or sort.
				if(mShowOneCity) {
					final List<CustomerServiceCenter> copyCityList = copyCity;
					arrayAdapter = new CentersArrayAdapter(getActivity(),
							R.layout.fragment_centers_list,
							copyCityList);
					arrayAdapter.getFilter().filter(null);
					centersList.setAdapter(arrayAdapter);
					centersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View v,
												int position, long arg3) {
							Bundle args = new Bundle();
							Gson gson = new Gson();
							args.putString("center_details", gson.toJson(arrayAdapter.getItem(position)));
							Fragment fragment = new CenterDetailsFragment();
							fragment.setArguments(args);
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.replace(R.id.top_fragment, fragment);
							transaction.addToBackStack("fragment");
							transaction.commit();
						}
					});
				} else {
					// Groups before sorting, so each city's list keeps the order in which centers
					// arrived.
					centersByCityMap = new HashMap<String, List<CustomerServiceCenter>>();
					for (int i = 0; i < copyCity.size(); i++) {
						String city = copyCity.get(i).getCenterCity();
						if (centersByCityMap.containsKey(city)) {
							centersByCityMap.get(city).add(copyCity.get(i));
						} else {
							List<CustomerServiceCenter> tmpList = new ArrayList<CustomerServiceCenter>();
							tmpList.add(copyCity.get(i));
							centersByCityMap.put(city, tmpList);
						}
					}
					// Collections.sort is stable, so centers of the same city stay in their
					// original relative order.
					Collections.sort(copyCity, new Comparator<CustomerServiceCenter>() {
						public int compare(CustomerServiceCenter one, CustomerServiceCenter other) {
							// A null city sorts as an empty name, as the grouping above accepts it.
							String oneCity = one.getCenterCity() == null ? "" : one.getCenterCity();
							return oneCity.compareToIgnoreCase(other.getCenterCity() == null ? "" : other.getCenterCity());
						}
					});
					// Keeps the first center of each city after the sort as that city's row:
					// centers A(X), B(W), C(X) sort to B, A, C and give rows B(W) and A(X).
					Set<String> checkList = new HashSet<String>();
					checkList.addAll(centersByCityMap.keySet());
					final List<CustomerServiceCenter> listCopy = new ArrayList<CustomerServiceCenter>();
					for (int i = 0; i < copyCity.size(); i++) {
						if (checkList.contains(copyCity.get(i).getCenterCity())) {
							listCopy.add(copyCity.get(i));
							checkList.remove(copyCity.get(i).getCenterCity());
						}
					}

					arrayAdapter = new CentersArrayAdapter(getActivity(),
							R.layout.fragment_centers_list,
							listCopy);
					arrayAdapter.getFilter().filter(null);
					arrayAdapter.setSearchType(12);
					centersList.setAdapter(arrayAdapter);
					centersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View v,
												int position, long arg3) {
							Bundle args = new Bundle();
							// The child gets mode 12 with showOneCity true, so it takes the
							// single-city branch above.
							args.putInt("details_type", 12);
							String city = arrayAdapter.getItem(position).getCenterCity();
							// The row stands for its whole city, so the lookup by its city returns
							// every center grouped under that name.
							List<CustomerServiceCenter> centersList = centersByCityMap.get(city);

							Fragment fragment = new CentersListFragment();
							((CentersListFragment) fragment).initData(centersList, true);
							fragment.setArguments(args);
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.replace(R.id.top_fragment, fragment);
							transaction.addToBackStack("fragment");
							transaction.commit();
						}
					});
				}
				break;
			case 13: // by map

				listButton.setText(getResources().getString(R.string.service_centers_by_map));
				// No copy or sort here: the adapter gets mList itself, and no tap handler is set.
				arrayAdapter = new CentersArrayAdapter(getActivity(),
						R.layout.fragment_centers_list,
						mList);
				arrayAdapter.getFilter().filter(null);
				centersList.setAdapter(arrayAdapter);
			break;
			default:
				// Covers every other value, including 0 when "details_type" is absent; the title
				// button keeps its layout text.
				arrayAdapter = new CentersArrayAdapter(getActivity(),
						R.layout.fragment_centers_list,
						mList);
				arrayAdapter.getFilter().filter(null);
				centersList.setAdapter(arrayAdapter);
				break;
		}
		return view;
	}
}
