/*
 * Flattens a tree of vehicle groups and cars into the row list a RecyclerView shows, with a
 * level-based indent and a checkbox on every row. Two lists back the rows. groupItems follows each
 * group's expanded state and is edited in place by expandBranch. groupItemsSearch is non-null only
 * while a filter is set and is rebuilt from the root by filterText; every position lookup prefers
 * the search list when it exists. Group rows expand or collapse on tap unless a filter is active.
 * Toggling any checkbox changes that item's selection and then calls the ItemSelectedChanged
 * callback so the owner can react.
 */
package com.quavatia.ituranbaseproj.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.dataHolder.grouptree.TreeCarHolder;
import com.quavatia.ituranbaseproj.dataHolder.grouptree.TreeGroupHolder;
import com.quavatia.ituranbaseproj.dataHolder.grouptree.TreeItem;

import java.util.ArrayList;

public class UserGroupTreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	String filterText = null;
	/**
	 * Indent per tree level, in dp; it is converted to pixels each time a row is bound.
	 */
	final int TREE_LEVEL_SIZE = 18; // dp
	
	LayoutInflater layoutInflater;
	
	TreeGroupHolder treeData;
	ArrayList<TreeItem> groupItems;
	ArrayList<TreeItem> groupItemsSearch;
	ItemSelectedChanged itemSelectedChangedCallback;
	
	/**
	 * Only the root's child groups are listed; the root itself never appears as a row.
	 */
	public UserGroupTreeAdapter(LayoutInflater layoutInflater, TreeGroupHolder rootGroup, ItemSelectedChanged itemSelectedChangedCallback)
	{
		this.treeData = rootGroup;
		
		groupItems = new ArrayList<>();
		for (TreeGroupHolder group : treeData.getGroups())
			addAllVisibleGroups(group);

		this.layoutInflater = layoutInflater;
		this.itemSelectedChangedCallback = itemSelectedChangedCallback;
	}

	/**
	 * Walks the tree in pre-order: a group, then its cars, then its subgroups. It descends only
	 * into extended groups, so a collapsed group contributes just its own row.
	 */
	private void addAllVisibleGroups(TreeGroupHolder parent)
	{
		if(parent != null)
		{
			groupItems.add(parent);
			if(parent.isExtended())
			{
				groupItems.addAll(parent.getCars());
				
				if(parent.getGroups() != null)
					for (TreeGroupHolder group : parent.getGroups())
						addAllVisibleGroups(group);
			}
		}
	}


	/**
	 * Appends the rows under parent that match filterText, cars before subgroups. Once showAll is
	 * true it stays true for every descendant: all cars are listed, and a subgroup is kept when
	 * isGroupHasCars() holds. Without showAll, a car must contain the text in its plate or model
	 * (case-sensitive String.contains), and a subgroup is kept only when
	 * isGroupHasCars(filterText) holds.
	 */
	private void buildTree(ArrayList<TreeItem> list, TreeGroupHolder parent, int level, boolean showAll)
	{
		// a group whose name matches the filter shows all of its content
		if (!showAll && filterText != null && parent.getLevel() != -1 && parent.getName().contains(filterText))
			showAll = true;
		
		//show all cars which belong to current group
		if (parent.getCars() != null)
		{
			ArrayList<TreeCarHolder> cars = parent.getCars();
			
			for (TreeCarHolder car : cars)
			{
				//show only cars which contains the text
				boolean carContainsCriteria = filterText == null ||
						showAll ||
						car.getPlate().contains(filterText) ||
						car.getModel().contains(filterText);
				if (carContainsCriteria)
					list.add(car);
			}
		}
		
		//iterate over each group inside this group
		if (parent.getGroups() != null)
		{
			for (TreeGroupHolder group : parent.getGroups())
			{
				if (showAll)
				{
					// add the sub group only if it contains cars
					if (group.isGroupHasCars())
					{
						list.add(group);		//add group to the tree
						buildTree(list, group, level + 1, true);	//add group's content
					}
				} else
				{
					if (group.isGroupHasCars(filterText))
					{
						list.add(group);
						buildTree(list, group, level + 1, false);
					}
				}
			}
		}
	}

	/**
	 * Filters the tree, creating a new list with the filtered data
	 * @param text - new filter text
	 */
	public void filterText(String text)
	{
		// Null and empty text both clear the filter, so the item count, view types and binding
		// fall back to groupItems and its expansion state.
		filterText = text;
		
		if (text == null || text.isEmpty())
		{
			groupItemsSearch = null;
			filterText = null;
		}
		else
		{
			groupItemsSearch = new ArrayList<>();
			// Every top-level group row is added whether or not anything under it matches. The
			// search list ignores expanded state and is rebuilt from scratch on each call.
			for (TreeGroupHolder group : treeData.getGroups())
			{
				groupItemsSearch.add(group);
				buildTree(groupItemsSearch, group, 1, false);
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Same lookup as getViewHolder: the search list while filtering, otherwise the expansion-based
	 * list.
	 */
	private TreeItem getSelectedItem(int position)
	{
		if (groupItemsSearch != null)
			return groupItemsSearch.get(position);
		else
			return groupItems.get(position);
	}
	
	/**
	 * Toggles the group at clickedItemIndex and edits groupItems only; taps are ignored while a
	 * filter is active. The recursive collapse calls pass refreshUI as false, so only the
	 * outermost call notifies the RecyclerView.
	 */
	public void expandBranch(int clickedItemIndex, boolean refreshUI)
	{
		//check if request should proceed
		if (clickedItemIndex < 0 || (clickedItemIndex > getItemCount()) || treeData == null)
			return;

		//check if item exists and got to correct type
		TreeGroupHolder group = treeData.getGroupsBasedOnItemId(getSelectedItem(clickedItemIndex).getItemID());
		if (group == null)
			return;

		
		// A true result from toggleExpand is handled as now expanded: the group's items from
		// getAllItems(false) are inserted directly after its row.
		if(group.toggleExpand())
		{	
			if (refreshUI)
				notifyItemChanged(clickedItemIndex);
			
			// reapply the selection state of every inserted item
			ArrayList<TreeItem> groupItemsInserts = group.getAllItems(false);
			for (TreeItem i : groupItemsInserts)
				i.setSelected(i.isSelected());
			groupItems.addAll(clickedItemIndex + 1, groupItemsInserts);
		}
		else
		{
			if (refreshUI)
				notifyItemChanged(clickedItemIndex);
			
			//close all children branches
			int childrenSize = group.getAllItems(false).size();
			for (int i = 0; i < childrenSize; i++)
			{
				
				if ((clickedItemIndex + 1) > getItemCount())
					continue;
				
				// close every open branch inside (type 0 == group)
				if (groupItems.get(clickedItemIndex + 1).getType() == 0)
					if (((TreeGroupHolder)groupItems.get(clickedItemIndex + 1)).isExtended())
						expandBranch(clickedItemIndex + 1, false);
				
				//remove leaf
				groupItems.remove(clickedItemIndex + 1);
			}
		}
		
		// A full refresh follows the single-row update. Rows shifted by the insert or removal are
		// rebound, which updates the positions their click listeners capture.
		if (refreshUI)
			notifyDataSetChanged();
    }

	@Override
	public int getItemViewType(int position)
	{
		if (groupItemsSearch != null)
			return groupItemsSearch.get(position).getType();
		else
			return groupItems.get(position).getType();
	}

	/**
	 * Type 0 gets the group layout; every other type is inflated as a car row.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// type 0 == group
		if (viewType == 0)
		{
			View v = layoutInflater.inflate(R.layout.item_user_group_group, parent, false);
			return new UserGroupBranch(v);
		}

		// type == CAR
		View v = layoutInflater.inflate(R.layout.item_user_group_car, parent, false);

		return new UserGroupLeaf(v);
	}

	private TreeItem getViewHolder(int index)
	{
		if (groupItemsSearch != null)
			return groupItemsSearch.get(index);
		else
			return groupItems.get(index);
	}
	
	/**
	 * Casts by the item's type, so a group item must report 0 and a car item 1; any other type
	 * binds nothing.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		int type = getItemViewType(position);
		TreeItem data = getViewHolder(position);
		
		
		// type 0 == group, type 1 == car
		if (type == 0)
			((UserGroupBranch)holder).setData((TreeGroupHolder)data, position);

		if (type == 1)
			((UserGroupLeaf)holder).setData((TreeCarHolder)data, position);
	}

	@Override
	public int getItemCount()
	{
		// While a filter is active, the count comes from the search list alone.
		if (groupItemsSearch != null)
			return groupItemsSearch.size();
		
		return groupItems == null ? 0 : groupItems.size();
	}

	class UserGroupBranch extends RecyclerView.ViewHolder
	{
		View baseView;
		
		Space levelIndactor;
		TextView txtGroupName;
		ImageView imgExpand;
		ImageView imgCheckBox;
		
		
		public UserGroupBranch(View v)
		{
			super(v);
			baseView = v;
			imgExpand = baseView.findViewById(R.id.imgExpand);
			txtGroupName = baseView.findViewById(R.id.txtGroupName);
			levelIndactor = baseView.findViewById(R.id.levelIndactor);
			imgCheckBox = baseView.findViewById(R.id.imgCheckBox);
		}
		
		public void setData(TreeGroupHolder data, int index)
		{
			ViewGroup.LayoutParams params = levelIndactor.getLayoutParams();
			// Indent is level times 18dp, converted to pixels, with level -1 drawn flush; for
			// example, level 2 gives a 36dp space.
			params.width = (data.getLevel() == -1 ? 0 : data.getLevel()) * IturanApp.getInstance().dipToPx(TREE_LEVEL_SIZE);
			levelIndactor.setLayoutParams(params);
			
			txtGroupName.setText(data.getName());
			
			// Group selection goes through markGroupAsSelected and then refreshes every row rather
			// than just this one, before telling the owner.
			imgCheckBox.setOnClickListener((view) -> {
				data.markGroupAsSelected(!data.isSelected());
				notifyDataSetChanged();											// refresh tree
				itemSelectedChangedCallback.itemSelectedChanged();		// notify parent
			});
			

			// The expand arrow is hidden while a filter is active, matching the click handler
			// below, which ignores taps then.
			if (filterText != null)
				imgExpand.setVisibility(View.GONE);
			else
				imgExpand.setVisibility(View.VISIBLE);

			// The listener captures the bound position. Expanding or collapsing ends in
			// notifyDataSetChanged, which rebinds the rows and refreshes the captured index.
			View.OnClickListener c = (v) -> {
				if (filterText != null && !filterText.isEmpty())
					return;

				expandBranch(index, true);
			};
			baseView.setOnClickListener(c);
			imgExpand.setOnClickListener(c);
			
			//set rotation
			if (data.isExtended())
			{
				// An expanded group's arrow is not rotated. A collapsed arrow is rotated 90
				// degrees under the he-il culture and 270 degrees otherwise, mirroring it for
				// right-to-left text.
				imgExpand.setRotation(0);
			} else
			{
				//if hebrew
				if ("he-il".equals(IturanApp.getInstance().getString(R.string.culture)))
					imgExpand.setRotation(90);
				else
					imgExpand.setRotation(270);
			}
			
			// check if group should be selected
			if (data.isSelected())
				imgCheckBox.setImageResource(R.drawable.checkbox_marked);
			else
				imgCheckBox.setImageResource(R.drawable.checkbox_unmarked);
		}
		
	}

	class UserGroupLeaf extends RecyclerView.ViewHolder
	{
		View baseView;
		
		Space levelIndactor;
		TextView txtPlate;
		TextView txtModel;
		TextView txtAddress;
		TextView txtCity;
		TextView txtSpeed;
		
		ImageView imgCheckBox;
		ImageView imgCompass;
		ImageView imgCompassArrow;
		
		public UserGroupLeaf(View v)
		{
			super(v);
			baseView = v;
			
			levelIndactor = (Space)baseView.findViewById(R.id.levelIndactor);
			txtPlate = (TextView)baseView.findViewById(R.id.txtPlate);
			txtModel = (TextView)baseView.findViewById(R.id.txtModel);
			txtAddress = (TextView)baseView.findViewById(R.id.txtAddress);
			txtCity = (TextView)baseView.findViewById(R.id.txtCity);
			txtSpeed = (TextView)baseView.findViewById(R.id.txtSpeed);
			
			imgCheckBox = (ImageView)baseView.findViewById(R.id.imgCheckBox);
			imgCompass = (ImageView)baseView.findViewById(R.id.imgCompass);
			imgCompassArrow = (ImageView)baseView.findViewById(R.id.imgCompassArrow);
		}

		/**
		 * Uses the same indent rule as group rows, so a car lines up by its own level.
		 */
		public void setData(TreeCarHolder data, int index)
		{
			ViewGroup.LayoutParams params = levelIndactor.getLayoutParams();
			params.width = (data.getLevel() == -1 ? 0 : data.getLevel()) * IturanApp.getInstance().dipToPx(TREE_LEVEL_SIZE);
			levelIndactor.setLayoutParams(params);
			
			
			txtPlate.setText(data.getPlate());
			txtModel.setText(data.getModel());
			txtAddress.setText(data.getAddress());
			txtCity.setText(data.getCity());
			txtSpeed.setText(data.getSpeed());
			
			if (data.isSelected())
				imgCheckBox.setImageResource(R.drawable.checkbox_marked);
			else
				imgCheckBox.setImageResource(R.drawable.checkbox_unmarked);
			
			
			// engine indicator in compass drawable
			if (data.isEngineOn())
				imgCompass.setImageResource(R.drawable.compas_bg_small);
			else
				imgCompass.setImageResource(R.drawable.compas_bg_small_grey);
			
			// Heading is used directly as the arrow's rotation in degrees.
			imgCompassArrow.setRotation(data.getHeading());

			// A tap on the car row or its checkbox flips only this car's selection and redraws
			// only its row, then notifies the owner.
			View.OnClickListener c = (v) -> {
				data.setSelected(!data.isSelected());
				notifyItemChanged(index);
				itemSelectedChangedCallback.itemSelectedChanged();
			};

			baseView.setOnClickListener(c);
			imgCheckBox.setOnClickListener(c);
		}
	}	

	/**
	 * Implemented by the owner. It is called after each selection change from a group checkbox or
	 * a car row, once the adapter has been notified.
	 */
	public interface ItemSelectedChanged
	{
		public void itemSelectedChanged();
	}
}
