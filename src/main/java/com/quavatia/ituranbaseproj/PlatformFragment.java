/*
 * Shows the user's platforms in a filterable list, asks a background thread for each platform's
 * live status, and opens the platform map for one or more chosen platforms. onCreateView builds
 * the view once, wires the buttons, search box and list, and then sends a status request for every
 * row. Replies arrive on connectionHandler on the main looper, which updates matching rows through
 * HandleStatusRes and refreshes the map. UpdateView and UpdateExitingItems take fresh lists from
 * outside and start a new status round through startStatusUpdate. The chosen platforms are shared
 * with the activity through its mSelectedCars list, and initData supplies the list the adapter is
 * built on, so it matters before the first onCreateView.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavatia.ituranbaseproj.connthreads.GetActiveStatusThread;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlatformFragment extends Fragment{
    /**
     * These two flags pick the select-mode styling that btnChooseCars applies; with these starting
     * values the isSejati branch is taken, and that branch changes no views.
     */
    private boolean isLacaja = false;
    private boolean isSejati = true;
    private Button btnChooseCars;
    private Button btnShowCars;
    View myView;
    ListView listView;
    View imgSelectAll;
    ImageButton avatarSwitch;
    /**
     * List handed in by initData and given to the adapter when the view is first built.
     */
    private List<Platform> mList;
    private EditText searchText;
    private com.quavatia.ituranbaseproj.adapters.PlatformAdapter arrayAdapter = null;

    /**
     * Next action of imgSelectAll: true selects every enabled row and false clears all rows; it
     * flips after each use.
     */
    boolean selectAll=true; 
   
	/**
	 * One status thread is reused for all requests; it is replaced when the login changes and
	 * closed in onDestroy.
	 */
	GetActiveStatusThread task=null;
	
	// set once the map of a single platform has been opened automatically
	boolean openedSecondScreen=false;
	
	@Override
	public void onDestroy() {
		// Closes the status thread so it stops working once the fragment is gone.
		if(task!=null)
		{
			task.close();
		}
		super.onDestroy();
	}

	/**
	 * In select mode the show button is enabled and it and the select-all icon fade to full
	 * opacity; otherwise show is disabled and both fade to half opacity. The early return covers
	 * the case where the view was never built, since btnChooseCars is only set in onCreateView.
	 */
	private void  animateSelectModeButtons(){
        if(btnChooseCars == null)
            return;
            if (arrayAdapter.isInSelectMode()) {
                btnShowCars.setEnabled(true);
                btnShowCars.animate().setDuration(200).alpha(1.0f);
                imgSelectAll.animate().setDuration(200).alpha(1.0f);
            } else {
                btnShowCars.setEnabled(false);
                btnShowCars.animate().setDuration(200).alpha(.5f);
                imgSelectAll.animate().setDuration(200).alpha(.5f);
            }
        }

	 /**
	  * Sends a back key down and up to the activity, so this exit behaves the same as the hardware
	  * back key.
	  */
	 View.OnClickListener Exit=new View.OnClickListener() 
	 	{       		
	 	     @Override
	     	 public void onClick(View view) 
		     {
			  getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
			  getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
		     }
	
	 	};
	 	

    /**
     * Hides the soft keyboard tied to the search field's window; searchText is only set in
     * onCreateView, so the view must already exist.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /**
     * Only stores the reference; it is read only when the adapter is created in onCreateView, so
     * later calls do not change an existing adapter.
     */
    public void initData(List<Platform> entries) {
        mList = entries;
    }

    /**
     * Replaces the top fragment with a new PlatformMapFragment tagged PLATFORM_MAP and pushes it
     * on the back stack, so back returns to this list. Every caller here fills the activity's
     * mSelectedCars first, and the map gets the activity through setContextHolder before the
     * transaction commits.
     */
    public void showPlatformMap() {
        // close dialer fragment
        ((MainActivity) getActivity()).closeDialer();
        MainActivity ma = (MainActivity) getActivity();
        ((MainActivity) getActivity()).showPlatformMap = true;
        ((MainActivity) getActivity()).showImageHolders();
        Fragment myFragment = new PlatformMapFragment();
        ((PlatformMapFragment) myFragment).setContextHolder(ma);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(R.id.top_fragment, myFragment, "PLATFORM_MAP");
        trans.addToBackStack("fragment");
        trans.commit();
        closeKeyboard();
    }

    /**
     * Copies live fields from each incoming entry onto the adapter row with the same plate, so the
     * current rows are updated in place rather than replaced. few_left_to_find starts at the row
     * count and drops on each match, so the outer loop stops once as many matches as rows have
     * been found; for example, 3 rows and 10 entries stop after the third match. Entries with no
     * matching row are ignored, and a new status round starts afterwards.
     */
    private void UpdateExitingItems(ArrayList<Platform> entries) {
        int few_left_to_find = arrayAdapter.getCount();
        for (Platform platform : entries) {
            for (int i = 0; i < arrayAdapter.getCount(); i++) {
                     Platform entry = arrayAdapter.getItem(i);
                // Rows are matched by plate text, not by platform id, and null rows are skipped.
                if (entry != null && entry.get_Plate().equals(platform.get_Plate())) {
                    few_left_to_find--;
                    entry.set_statusData(platform.get_statusData());
                    entry.set_Address(platform.get_Address());
                    entry.set_Date(platform.get_Date());
                    entry.set_status(platform.get_status());
                    entry.set_Speed(platform.get_Speed());
                    entry.set_Head(platform.get_Head());
                    entry.set_engineOn(platform.is_engineOn());
                    break;
                }
            }
            if (few_left_to_find == 0)
                break;
        }
        startStatusUpdate();
    }

    /**
     * Nothing is done if the input is empty or the adapter is empty or not built yet. With no
     * search text the adapter is refilled from a copy of entries. The copy keeps the loop
     * independent of the caller's list while clearAll empties the adapter.
     */
    public void UpdateView(ArrayList<Platform> entries) {

        if (entries == null || entries.size() == 0 || arrayAdapter == null || arrayAdapter.getCount() == 0) {
            return;
        }
        // With search text present, rows are updated in place rather than rebuilt, so the current
        // filter result stays as it is.
        if (searchText.getText().toString().length() > 0) {
            UpdateExitingItems(entries);
        }
        else {
            if (arrayAdapter != null) {
                ArrayList<Platform>  entriesCopy=new ArrayList<Platform>(entries);
            arrayAdapter.clearAll();
                for (int i = 0; i < entriesCopy.size(); i++) {
                    arrayAdapter.addToAll(entriesCopy.get(i));
                }
            }
            // The refreshed rows trigger a new round of status requests.
            startStatusUpdate();
        }
    }



	/**
	 * Sends one status request for item's platform id, or for an empty id if item is null, and
	 * counts it in requestCounter. The first call creates the thread. When the stored login no
	 * longer matches the activity's, the old thread is closed and replaced before the request is
	 * sent.
	 */
	private void createStatusRequest(Platform item,MainActivity main)
	{      
		Utils.writeLog("debug", "createStatusRequest");
		String PlatformID = "";
		if (item!=null) {
            PlatformID = String.valueOf(item.get_PlatformId());
            Utils.writeLog("debug", item.writeShort());
        }
        else
            Utils.writeLog("debug", "item == null");
		// The counter rises here and falls in HandleStatusRes, which is how connectionHandler
		// tells when a round's replies are nearly all in.
		requestCounter++;
		// The thread is tied to one login, so a changed user name or password needs a fresh
		// thread.
		if (task==null) {
            task = new GetActiveStatusThread(main.muserName, main.mpassword);
        } else if (!task.compareLoginDetails(main.muserName, main.mpassword)) {
            task.close();
            task = new GetActiveStatusThread(main.muserName, main.mpassword);
        }
        // The handler is passed on every call, including when the thread is reused.
        task.setConnHandler(main, connectionHandler);
        task.DoTask(main.muserName, main.mpassword, PlatformID);
	}

	/**
	 * requestCounter counts the requests sent, so the last reply redraws the list. In select
	 * mode only the chosen cars are asked for. Otherwise the visible rows plus one row on each
	 * side are asked for, clamped to 0 and the row count. For example, visible rows 3..7 with 20
	 * rows request rows 2..8. If position equals last, nothing is visible, so the activity's
	 * selected item is used instead.
	 */
	private void startStatusUpdate()
	{
			Utils.writeLog("debug", "startStatusUpdate");
			// setup connection with login server...
			MainActivity main = (MainActivity) getActivity();
			int totalPlatformCount = arrayAdapter.getCount();
			// createStatusRequest counts each request it sends.
			requestCounter = 0;
			if (arrayAdapter.isInSelectMode() && ((MainActivity)getActivity()).mSelectedCars != null && ((MainActivity)getActivity()).mSelectedCars.size()>0) {
				for (Platform item : ((MainActivity)getActivity()).mSelectedCars) {
                    createStatusRequest(item, main);
                }
			}
			else {
				int position = listView.getFirstVisiblePosition() - 1;
				int last = listView.getLastVisiblePosition() + 1;
	
				if (position < 0) {
                    position = 0;
                }
				if (last > totalPlatformCount) {
                    last = totalPlatformCount;
                }
				if (position != last) {
					//from the visible items top item to lest item +1
					for (int i = position; i < totalPlatformCount; ++i) {
						if (i <= last) {
							createStatusRequest(arrayAdapter.getItem(i), main);
						} else {
							break;
						}
					}
				} else {
					// can get the selected here.
					Platform selectedPlatform = main.getSelectedItem();
					// send status request for the specific platform
					createStatusRequest(selectedPlatform, main);
				}
			}
		
	}

    /**
     * Requests still open in the current round. The senders reset it, createStatusRequest raises
     * it, and each reply in HandleStatusRes lowers it, null replies included.
     */
    int requestCounter=0;
    /**
     * Applies one status reply to the matching row. The reply counts against requestCounter before
     * any check, so even a null or rejected reply moves the round toward its end. The reply is
     * used only when its user name and password equal the activity's current login, so replies for
     * another login are dropped. The engine counts as on unless some ActiveStatuse entry carries
     * icon 4 or 22, after which the row gets the status data and engine flag and is put back at
     * its index.
     */
    private  synchronized void HandleStatusRes(HashMap<String, Object> resp)
	{	    
		MainActivity main=(MainActivity) getActivity();
        requestCounter--;
		if (resp==null) return;
		String userName=(String)resp.get("123userName");
		String Password=(String)resp.get("123userPass");
		int plateId=Converter.StringToInt((String) resp.get("123platformID"));
     	// Because these checks come after the decrement, a reply that arrives after detach or
     	// logout still counts.
     	if(main==null) return;
     	if(main.muserName==null) return;
     	if(main.mpassword==null) return;
		if (((main.muserName.equals(userName) && main.mpassword.equals(Password)))) 
		{ 			   
			boolean engonOn=true;
			// The keys ActiveStatuse0 up to ActiveStatuse(size-1) are tried, where size is the
			// whole map's entry count; missing keys are skipped, and the first engine-off icon
			// ends the search.
			for(int i=0;i< resp.size(); i++)
			{				
				HashMap<String, Object> activeStatus = (HashMap<String, Object>)resp.get("ActiveStatuse"+ i);
				if(activeStatus==null) continue;
				   String Icon=(String) activeStatus.get("IconID");

					if (Icon.equals("4")||Icon.equals("22"))// engine off
					{
						engonOn=false;
						break;
					}
					 
			}

						   Platform p=findPlatformByID(plateId);
						   if(p!=null)
						   {
							 // The row keeps the whole reply map as its status data.
							 p.set_statusData(resp);
							 p.set_engineOn(engonOn);
							 updatePlatformByID(plateId,p);
						   }
				
			
		}
	}

    /**
     * Linear search over the adapter's rows by platform id; it returns the first match, or null
     * when no row has that id.
     */
    private Platform findPlatformByID(int platformId) {
        for (int i = 0; i < arrayAdapter.getCount(); i++) {
            Platform item = arrayAdapter.getItem(i);
            if (item != null && item.get_PlatformId() == platformId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Inserts platform at the index of the first row with that id and then removes the old row
     * object; later rows with the same id are left alone.
     */
    private void updatePlatformByID(int platformId, Platform platform) {
        for (int i = 0; i < arrayAdapter.getCount(); i++) {
            Platform item = arrayAdapter.getItem(i);
            if (item != null && item.get_PlatformId() == platformId) {
                arrayAdapter.insert(platform, i);
                arrayAdapter.remove(item);
                return;
            }
        }
    }

	/**
	 * Redraws the rows on return, for example after the map fragment is popped, so selection and
	 * status changes made while away are shown.
	 */
	@Override
    public void onResume() {
        super.onResume();
        if(arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }
        if(listView !=null) {
            listView.invalidateViews();
        }
    }

    /**
     * Runs on the main looper, so adapter and view updates from status replies happen on the UI
     * thread. Because dispatchMessage itself is overridden, each message is handled here directly,
     * and no callback or handleMessage path is used.
     */
    Handler connectionHandler = new Handler(Looper.getMainLooper()) {

        @SuppressWarnings("unchecked")
        @Override
        public void dispatchMessage(Message msg) {
           // Replies that arrive after the fragment is detached are dropped, since every later
           // step needs the activity.
           if(getActivity() == null)
            return;
         
           if (msg.what == Constants.WHAT_GET_ACTIVE_STATUS) {

                // A changed password or a removed user sends the app back to login, and the reply
                // is not processed.
                if(msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER)
                {
                    PasswordChangedHelper.revertFragmentBackToLogin(getActivity(),msg.arg1);
                    return;
                }
            MainActivity main = (MainActivity) getActivity();
               HashMap<String, Object> resp = (HashMap<String, Object>) msg.obj;   
               HandleStatusRes(resp);
               // The list is redrawn only when requestCounter is 0 or 1 after this reply, rather
               // than once per reply; for example, 5 requests redraw on the fourth and fifth
               // replies.
               if(requestCounter==0 || requestCounter==1) {
                   arrayAdapter.notifyDataSetChanged();
               }
              if(main!=null) {
				  int plateId;
				  // check if current selected car is in the list
				  if (resp != null && ((MainActivity) getActivity()).mSelectedCars != null && ((MainActivity) getActivity()).mSelectedCars.size() > 0) {
					  // a car is selected
					  boolean engineOn = true;
					  // This path reads the id from the PlatformId key, where HandleStatusRes
					  // reads 123platformID. It updates the activity's selected cars rather than
					  // the list rows.
					  String platformIDStr = (String) resp.get("PlatformId");
					  // determine if engine is on or off
					  for (int i = 0; i < resp.size(); i++) {
						  HashMap<String, Object> activeStatus = (HashMap<String, Object>) resp.get("ActiveStatuse" + i);
						  if (activeStatus == null) {
                              continue;
                          }
						  String Icon = (String) activeStatus.get("IconID");

						  if (Icon.equals("4") || Icon.equals("22"))// engine off
						  {
							  engineOn = false;
							  break;
						  }

					  }

					  // check for the platform
					  if (platformIDStr != null) {
						  plateId = Integer.parseInt(platformIDStr);
						  // Only the first selected car with this id is updated.
						  for (Platform p : ((MainActivity) getActivity()).mSelectedCars) {
							  if (p.get_PlatformId() == plateId) {
								  // update the platform with the relevant information
								  p.set_statusData(resp);
								  p.set_engineOn(engineOn);
								  break;
							  }
						  }
					  }
				  }
				  // The map is refreshed on every reply once an activity is present, whether or
				  // not a selected car matched.
				  main.UpdateStatusOnMap();
			  }
           }
        }
    };
    /**
     * Public no-argument constructor, which the platform needs to recreate the fragment.
     */
    public PlatformFragment() {
		 }
    
    @Override
		public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		}
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            Utils.writeLog("debug", this.getClass().getName() + " onCreateView");

        // The view is inflated and wired only once, and later calls return the same view. So the
        // listeners, the adapter and the first status round are each set up once per fragment
        // instance.
        if(myView==null) {
        myView=inflater.inflate(R.layout.fragment_platform_list, container, false);
        Button btnExit=(Button)myView.findViewById(R.id.btnExit); 
        btnExit.setOnClickListener(Exit);
        btnChooseCars = (Button) myView.findViewById(R.id.btnChooseCars);
        btnShowCars = (Button) myView.findViewById(R.id.btnShowCars);
        imgSelectAll = myView.findViewById(R.id.imgSelectAll);
        avatarSwitch = (ImageButton)myView.findViewById(R.id.imgSwitchAvatrMode);


        if (avatarSwitch!=null)
        {
            avatarSwitch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				   // Flips the shared static avatar mode and redraws the rows; the icon is then
				   // swapped to match the new mode.
				   MainActivity.inAvaterMode =!MainActivity.inAvaterMode;
				   arrayAdapter.notifyDataSetChanged(); 
				   if (MainActivity.inAvaterMode)
				   {
					   avatarSwitch.setImageResource(R.drawable.truck_icon_grey);
				   }
				   else
				   {
					   avatarSwitch.setImageResource(R.drawable.avatar_icon_grey);
				   }
				}
			});
        }
    imgSelectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
                // Acts only in select mode. Disabled rows are always cleared, so select all never
                // marks them.
                if (arrayAdapter != null && arrayAdapter.isInSelectMode())
                {
                    for (int i = 0; i < arrayAdapter.getCount(); i++)
                    {
                        Platform item = arrayAdapter.getItem(i);
                        if (item != null) {
                            item.set_Selected(selectAll && item.isEnabled());
                        }
                    }

                    selectAll = !selectAll;
                    arrayAdapter.notifyDataSetChanged();
                }
				
			}
		});
        btnChooseCars.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if(arrayAdapter!=null) {
                    // Toggles select mode; with the starting flags, only the adapter's mode
                    // changes and no view is restyled.
                    arrayAdapter.setInSelectMode(!arrayAdapter.isInSelectMode());
                    if (arrayAdapter.isInSelectMode()) {
                        if (isLacaja) {
                            // java lacaha - animate buttons
                            animateSelectModeButtons();
                            btnChooseCars.setBackgroundResource(R.drawable.bg_ribbon2_bottom_red);
                        }

                        else if (isSejati) {
                            //simple we alredy have select all button on the top 
                        } else {
                            imgSelectAll.setVisibility(View.VISIBLE);
                            if (avatarSwitch!=null)
                            {
                            	avatarSwitch.setVisibility(View.GONE);
                            }
                            
                        }
                    } else {
                        if (isLacaja) {
                            animateSelectModeButtons();
                            btnChooseCars.setBackgroundResource(R.drawable.bg_ribbon2_bottom);
                        }

                        else if (isSejati) {
                            //simple we alredy have unselect all button on the top
                        } else {
                            imgSelectAll.setVisibility(View.GONE);
                            if (avatarSwitch!=null)
                            {
                            	avatarSwitch.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
			}
		});
        btnShowCars.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Rebuilds mSelectedCars from the rows marked selected and opens the map only when
                // at least one row is marked. Otherwise, including outside select mode, an alert
                // says that no cars are selected.
                boolean noSelectedCars = true;
                if (arrayAdapter != null && arrayAdapter.isInSelectMode())
                {
                    if(((MainActivity) getActivity()).mSelectedCars == null)
                    {
                        ((MainActivity) getActivity()).mSelectedCars = new ArrayList<Platform>();
                    }
                    else {
                        ((MainActivity) getActivity()).mSelectedCars.clear();
                    }

                    for (int i = 0; i < arrayAdapter.getCount(); i++)
                    {
                        Platform item = arrayAdapter.getItem(i);
                        if (item != null)
                        {
                            if(item.is_Selected())
                            {
                                ((MainActivity) getActivity()).mSelectedCars.add(item);
                            }
                        }
                    }
                    if(((MainActivity) getActivity()).mSelectedCars.size()>0)
                    {
                        showPlatformMap();
                        noSelectedCars = false;
                    }
                }
                if(noSelectedCars) {
                    String title = getString(R.string.No_Cars_Selected_Title);
                    String text = getString(R.string.No_Cars_Selected_Body);
                    GraphicHelper.ShowPopup_alert(getActivity(), title, text, 0, null, false);
                }
			}
		});

        ImageView imgSearch = (ImageView)myView.findViewById(R.id.search_icon);

        searchText = (EditText)myView.findViewById(R.id.search_text);

            // Every keystroke filters the adapter by the full current text, and tapping the search
            // icon reruns the same filter.
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int a, int b, int c) {

                    if(arrayAdapter!=null)
                    {
                        arrayAdapter.getFilter().filter(s.toString());
                        arrayAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}

                @Override
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            });
            
            imgSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String text = searchText.getText().toString();
                    if(arrayAdapter != null) {
                        arrayAdapter.getFilter().filter(text);
                    }
                }
            });



            listView = (ListView) myView.findViewById(R.id.fragment_platform_list);
            listView.setTextFilterEnabled(true);

        arrayAdapter = new com.quavatia.ituranbaseproj.adapters.PlatformAdapter(getActivity(),R.layout.fragment_centers_list,mList);

        listView.setAdapter(arrayAdapter);
        // In select mode a tap toggles the row's selection. Otherwise the tap clears all
        // selections, makes this row the only entry in mSelectedCars and opens its map. Rows whose
        // longitude text is "0" are ignored in both modes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                    if (arrayAdapter.isInSelectMode())
                    {
                        Platform item = arrayAdapter.getItem(position);

                        if(item == null ||
                                item != null && "0".equals(item.get_Lon()) && "0".equals(item.get_Lon())) {
                            return;
                        }

                        item.set_Selected(!item.is_Selected());
                        arrayAdapter.notifyDataSetChanged();

                    } else
                    {
                        Platform item = arrayAdapter.getItem(position);

                        if(item != null && "0".equals(item.get_Lon()) && "0".equals(item.get_Lon())) {
                            return;
                        }

                        // uncheck all platforms except the one thats selected
                        ((MainActivity)getActivity()).UnSelectAllPlatforms();
                        if(((MainActivity)getActivity()).mSelectedCars == null)
                        {
                            ((MainActivity)getActivity()).mSelectedCars = new ArrayList<Platform>();
                        }
                        else
                        {
                            ((MainActivity)getActivity()).mSelectedCars.clear();
                        }
                        if(item != null) {
                            item.set_Selected(!item.is_Selected());
                        }
                        ((MainActivity)getActivity()).mSelectedCars.add(item);
                        showPlatformMap();
                    }
                }


            });   
            MainActivity main=(MainActivity) getActivity();
					// send status request for each item under the range:
			requestCounter = 0;
                    // Unlike startStatusUpdate, this first round asks for every row, not just the
                    // visible range; for example, 30 rows send 30 requests.
                    for (int i = 0; i < arrayAdapter.getCount(); i++)
                  {
					   createStatusRequest(arrayAdapter.getItem(i), main);
				   }
                // a single platform opens its map directly, only once
                if(arrayAdapter.getCount() == 1 && openedSecondScreen == false)
                {
                    // The flag is set before the map opens, so this shortcut runs at most once per
                    // fragment instance.
                    openedSecondScreen = true;

                    ((MainActivity)getActivity()).UnSelectAllPlatforms();
                    Platform item = arrayAdapter.getItem(0);
                    if(((MainActivity)getActivity()).mSelectedCars == null)
                    {
                        ((MainActivity)getActivity()).mSelectedCars = new ArrayList<Platform>();
                    }
                    else
                    {
                        ((MainActivity)getActivity()).mSelectedCars.clear();
                    }
                    if(item != null) {
                        item.set_Selected(!item.is_Selected());
                        ((MainActivity)getActivity()).mSelectedCars.add(item);
                    }
                    showPlatformMap();
                }
                if (arrayAdapter.isInSelectMode())
                    imgSelectAll.setVisibility(View.VISIBLE);
                else
                {
                    // Outside select mode the select-all icon stays visible when
                    // Constants.IS_LACAJA or isSejati is set; since isSejati is true, it is always
                    // shown here.
                    if (Constants.IS_LACAJA||isSejati)
                        imgSelectAll.setVisibility(View.VISIBLE);
                    else
                        imgSelectAll.setVisibility(View.GONE);
                }
                if (Constants.IS_LACAJA)
                {
                   // With IS_LACAJA, the show button can be used only in select mode.
                   btnShowCars.setEnabled(arrayAdapter.isInSelectMode());                    
                }
        }

            return myView;
		}


}
