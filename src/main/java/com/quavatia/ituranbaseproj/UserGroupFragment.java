/*
 * Shows the user's cars as a group tree in a RecyclerView, with text filtering, and opens
 * PlatformMapFragment for the cars checked in it. The tree comes from DataHolderClass. UpdateView
 * copies address, speed, heading and name from platforms into matching tree nodes by plate, then
 * sends status requests for the selected cars. All status requests go through one
 * GetActiveStatusThread held in task, replaced when the login changes. Replies reach
 * connectionHandler, which stores status on the matching platforms and asks MainActivity to redraw
 * the map. requestCounter is raised per request and lowered per reply. A reply that leaves it at 0
 * or 1 runs UpdateView again, which starts a fresh round for the selected cars.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavatia.ituranbaseproj.adapters.UserGroupTreeAdapter;
import com.quavatia.ituranbaseproj.connthreads.GetActiveStatusThread;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.dataHolder.grouptree.TreeCarHolder;
import com.quavatia.ituranbaseproj.dataHolder.grouptree.TreeGroupHolder;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class UserGroupFragment extends Fragment {

    /**
     * Must be set through initData or UpdateView before the view is created, since onCreateView
     * iterates it.
     */
    public ArrayList<Platform> mList;
    /**
     * Leaves the screen by sending a Back key down and up to the activity.
     */
    View.OnClickListener Exit = view -> {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        getActivity().dispatchKeyEvent(event);
        event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        getActivity().dispatchKeyEvent(event);
    };
    View myView;
    UserGroupTreeAdapter groupAdapter;
    GetActiveStatusThread task = null;
    /**
     * Set to 0 before each round of requests, raised in createStatusRequest and lowered in
     * HandleStatusRes.
     */
    int requestCounter = 0;
    TreeGroupHolder treeBase;
    EditText search_text;

    /**
     * A null list is ignored and leaves tree, adapter and requests unchanged. Otherwise it
     * refreshes the shared tree, redraws and starts a new status round.
     */
    public void UpdateView(ArrayList<Platform> list) {
        if (list == null) {
            return;
        }
        this.mList = list;
        treeBase = DataHolderClass.getInstance().getTreeGroupBase();
        updateTree(treeBase, list);

        for (Platform item : list) {
            treeBase.updateUserPlatformData(item);
        }
        groupAdapter.notifyDataSetChanged();
        startStatusUpdate();
    }

    /**
     * Walks the tree recursively. Each car node takes data from the first platform whose plate
     * equals its own, and nodes with no match keep their old values. Subgroups are visited only
     * when isGroupHasCars is true.
     */
    public void updateTree(TreeGroupHolder treeObj, ArrayList<Platform> platforms) {
        ArrayList<TreeCarHolder> holder = treeObj.getCars();
        if (holder != null) {
            for (TreeCarHolder carHolder : holder) {
                for (Platform platform : platforms) {
                    if (platform.get_Plate().equals(carHolder.getPlate())) {
                        carHolder.setAddress(platform.get_Address());
                        carHolder.setSpeed(String.valueOf(platform.get_Speed()));
                        carHolder.setHeading(platform.get_Head());
                        carHolder.setModel(platform.getName());
                        break;
                    }
                }
            }
        }
        ArrayList<TreeGroupHolder> groups = treeObj.getGroups();
        if (groups != null) {
            for (TreeGroupHolder groupHolder : groups) {
                if (groupHolder.isGroupHasCars()) {
                    updateTree(groupHolder, platforms);
                }
            }
        }
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search_text.getWindowToken(), 0);
    }

    /**
     * Does nothing when no car is selected. It sets showPlatformMap, puts the map fragment in
     * top_fragment on the back stack and hides the keyboard.
     */
    public void showPlatformMap() {
        if ((((MainActivity) getActivity()).mSelectedCars.size() == 0)) {
            return;
        }
        ((MainActivity) getActivity()).closeDialer();
        ((MainActivity) getActivity()).showPlatformMap = true;
        ((MainActivity) getActivity()).showImageHolders();

        Fragment newFragment = new PlatformMapFragment();
        ((PlatformMapFragment) newFragment).setContextHolder((MainActivity) getActivity());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.top_fragment, newFragment, "PLATFORM_MAP");
        transaction.addToBackStack("fragment");
        transaction.commit();
        closeKeyboard();
    }

    public void initData(ArrayList<Platform> array) {
        mList = array;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns false and leaves the selection untouched when no car is checked in the tree.
     * Otherwise it rebuilds mSelectedCars from mList by platform id text. For checked set {"17"}
     * and ids 17 and 23, only 17 is selected and added. When mList is null, the selection is
     * cleared and false is returned.
     */
    private boolean updateSelectedCars() {
        HashSet<String> set = treeBase.getAllSelectedCars();
        if (set.isEmpty()) {
            return false;
        }

        ((MainActivity) getActivity()).mSelectedCars.clear();

        if (mList != null) {
            for (Platform platform : mList) {
                if (set.contains(String.valueOf(platform.get_PlatformId()))) {
                    platform.set_Selected(true);
                    ((MainActivity) getActivity()).mSelectedCars.add(platform);
                } else {
                    platform.set_Selected(false);
                }
            }
            return true;
        }
        return false;
    }

    private void goToNextScreen() {
        // Opens the map only when updateSelectedCars reports a non-empty selection over a known
        // list.
        if(updateSelectedCars()) showPlatformMap();
    }

    /**
     * Starts the screen with an empty selection, creating the list if needed. updateSelectedCars
     * is handed to the adapter as its callback.
     */
    private void initGroupsList() {
        if (((MainActivity) getActivity()).mSelectedCars == null) {
            ((MainActivity) getActivity()).mSelectedCars = new ArrayList<>();
        } else {
            ((MainActivity) getActivity()).mSelectedCars.clear();
        }
        RecyclerView recyclerView = myView.findViewById(R.id.userGroupsTree);
        recyclerView.setLayoutManager( new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false));

        treeBase = DataHolderClass.getInstance().getTreeGroupBase();
        groupAdapter = new UserGroupTreeAdapter(LayoutInflater.from(getActivity()), treeBase,
                () -> updateSelectedCars());
        recyclerView.setAdapter(groupAdapter);
    }
    /**
     * Linear scan that skips null entries. Returns the first platform with the id, or null when
     * none has it.
     */
    private Platform findPlatformByID(int id) {

        for (int i = 0; i < mList.size(); i++) {
            Platform item = mList.get(i);
            if (item!=null && item.get_PlatformId() == id)
            {
                return item;
            }
        }
        return null;
    }

    Handler connectionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // Replies after the fragment is detached are dropped, so requestCounter is not lowered
            // for them.
            if (getActivity() == null) return;
            if (msg.what == Constants.WHAT_GET_ACTIVE_STATUS) {
                // credentials rejected: go back to login
                if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS ||
                        msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
                    PasswordChangedHelper.revertFragmentBackToLogin(getActivity(), msg.arg1);
                    return;
                }
                MainActivity context = (MainActivity) getActivity();
                HashMap<String, Object> hashRes = (HashMap<String, Object>) msg.obj;

                HandleStatusRes(hashRes);
                if (requestCounter == 0 || requestCounter == 1) {
                    UpdateView(mList);
                }
                if (context != null) {
                    // update the status of the matching selected car
                    if (hashRes != null && ((MainActivity) getActivity()).mSelectedCars != null && ((MainActivity) getActivity()).mSelectedCars.size() > 0) {
                        // Read under "PlatformId". HandleStatusRes matches by "123platformID"
                        // instead.
                        String platformres = (String) hashRes.get("PlatformId");
                        boolean isOffline = true;
                        int ind = 0;
                        // isOffline turns false when any numbered "ActiveStatuse" entry has IconID
                        // "4" or "22" (engine off), so set_engineOn gets true when none matches.
                        while (true) {
                            HashMap<String, Object> ob = (HashMap<String, Object>) hashRes.get("ActiveStatuse" + ind);
                            if (ob == null) break;
                            String iconId = (String) ob.get("IconID");
                            if (iconId.equals("4") || iconId.equals("22")) {
                                isOffline = false;
                                break;
                            }
                            ind++;
                        }

                        if (platformres != null) {
                            int platformResInt = Integer.parseInt(platformres);
                            for (Platform platform : ((MainActivity) getActivity()).mSelectedCars) {
                                if (platform.get_PlatformId() == platformResInt) {
                                    platform.set_statusData(hashRes);
                                    platform.set_engineOn(isOffline);
                                    break;
                                }
                            }
                        }
                    }
                    // Runs on every reply of this kind, even with no selection or a null result.
                    context.UpdateStatusOnMap();
                }
            }
        }
    };
    /**
     * Lowers requestCounter before any check, so a null or foreign reply still counts as answered.
     * Status is stored only when the echoed login equals the current one. Indices 0 to size-1 are
     * scanned and missing entries are skipped, unlike the handler's loop, which stops at the first
     * gap.
     */
    private synchronized void HandleStatusRes(HashMap<String, Object> hashRes) {
        MainActivity context = (MainActivity) getActivity();
        boolean isOffline = true;
        requestCounter--;
        if (hashRes == null) return;

        String userName = (String) hashRes.get("123userName");
        String userPass = (String) hashRes.get("123userPass");
        String platformID = (String) hashRes.get("123platformID");
        // Converts the echoed id. It must match an id in mList for the status to be stored.
        int platform = Converter.StringToInt(platformID);
        if (context == null) return;
        if (context.muserName == null) return;
        if (context.mpassword == null) return;

        if (context.muserName.equals(userName)
                && context.mpassword.equals(userPass)) {
            for (int ind = 0; ind < hashRes.size(); ind++) {
                HashMap<String, Object> ob = (HashMap<String, Object>) hashRes.get("ActiveStatuse" + ind);
                if (ob == null) continue;
                String iconId = (String) ob.get("IconID");
                if (iconId.equals("4") || iconId.equals("22")) {
                    isOffline = false;
                    break;
                }
            }
            Platform item = findPlatformByID(platform);
            if (item != null) {
                item.set_statusData(hashRes);
                item.set_engineOn(isOffline);
            }
        }
    }

    /**
     * Clears MainActivity's pending plate first, so the auto-connect runs once. A platform is
     * selected when plateName contains its plate text; for "12-345", a plate "345" would match. If
     * none matches, showPlatformMap returns without navigating.
     */
    public void autoConnectToCar(String plateName)
    {
        if (getActivity()!=null) {
            ((MainActivity)getActivity()).setPlateToAutoConnectTo(null);
            if (plateName == null || plateName.isEmpty()) return;

            ((MainActivity) getActivity()).mSelectedCars.clear();

            for (Platform platform : mList) {
                if (plateName.contains(String.valueOf(platform.get_Plate()))) {
                    platform.set_Selected(true);
                    ((MainActivity) getActivity()).mSelectedCars.add(platform);
                } else {
                    platform.set_Selected(false);
                }
            }
            showPlatformMap();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.writeLog("debug", getClass().getName() + " onCreateView");
        // Setup runs once per cached view. Later calls return the same view without new requests.
        if (myView == null) {

            myView = inflater.inflate(R.layout.fragment_user_groups, container, false);
            ((Button) myView.findViewById(R.id.btnExit)).setOnClickListener(Exit);
            initGroupsList();
            UpdateView(mList);
            search_text = (EditText) myView.findViewById(R.id.search_text);

            search_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit passes the whole current text to the adapter's filter.
                    groupAdapter.filterText(s.toString());
                }
            });
            myView.findViewById(R.id.btnShowCars).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToNextScreen();
                }
            });

            MainActivity activity = (MainActivity) getActivity();
            // The first request creates the thread. Later platforms reuse it while the login
            // matches, and a new thread is made when the login has changed.
            requestCounter = 0;
            // The first round asks for every platform in mList, not just the selected ones.
            for (int i = 0; i < mList.size(); i++) {
                createStatusRequest(mList.get(i), activity);
            }

            // A plate set in MainActivity before this view was built selects that car and opens
            // the map at once.
            if (activity.getPlateToAutoConnectTo() != null) {
                autoConnectToCar(activity.getPlateToAutoConnectTo());
            }
        }
        return myView;

    }

    private void startStatusUpdate() {
        Utils.writeLog("debug", "startStatusUpdate");
        // Request the status of every selected car
        MainActivity activity = (MainActivity) getActivity();
        // createStatusRequest counts each request it sends to a selected car.
        requestCounter = 0;

        // With no selected cars, no request is sent and requestCounter stays 0.
        if (((MainActivity) getActivity()).mSelectedCars != null && ((MainActivity) getActivity()).mSelectedCars.size() > 0) {
            for (Platform platform : ((MainActivity) getActivity()).mSelectedCars) {
                createStatusRequest(platform, activity);
            }
        }
    }

    private void createStatusRequest(Platform item, MainActivity activity) {
        Utils.writeLog("debug", "createStatusRequest");
        // A null platform is still requested, with empty id text.
        String stringPlatform = "";

        if (item != null) {
            stringPlatform = String.valueOf(item.get_PlatformId());
            Utils.writeLog("debug", item.writeShort());
        } else {
            Utils.writeLog("debug", "item == null");
        }
        // A new thread is made when there is none or the login has changed.
        requestCounter++;
        if (task == null) {
            task = new GetActiveStatusThread(activity.muserName, activity.mpassword);
        } else if (!task.compareLoginDetails(activity.muserName, activity.mpassword)) {
            task.close();
            task = new GetActiveStatusThread(activity.muserName, activity.mpassword);
        }
        // Set on every call, so a reused thread reports to this fragment's handler.
        task.setConnHandler(activity, connectionHandler);
        task.DoTask(activity.muserName, activity.mpassword, stringPlatform);
    }
}
