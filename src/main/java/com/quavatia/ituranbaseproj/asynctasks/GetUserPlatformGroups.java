/*
 * Posts the user name and password, both encoded, and the app culture to the SOAP server's
 * GetUserPlatformGroups endpoint in the background. It converts the XML reply to JSON and builds a
 * tree of groups and vehicles from it. parseGroupTree walks data.Group through parseRootTree, then
 * recursively through parseGroups/parseGroup and parsePlatforms/parseCars, adding one to the level
 * at each depth. It stores the finished root in the DataHolderClass singleton. doInBackground
 * returns "" on success or an error text, and onPostExecute turns that into a status for the
 * AsyncResponseInterface delegate or, when none is set, for the Handler.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.DataHolderClass;
import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.dataHolder.grouptree.TreeCarHolder;
import com.quavatia.ituranbaseproj.dataHolder.grouptree.TreeGroupHolder;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserPlatformGroups extends AsyncTask<String, Integer, String> {

    /**
     * Created empty at the start of each run and filled with the caller's raw values only after
     * the reply is parsed, so a non-200 reply or an exception delivers an empty or partly filled
     * map.
     */
    private HashMap<String, Object> answerHashMap = null;

            private AsyncResponseInterface responseInterface;
    private Handler handler;

    /**
     * doInBackground replaces this template with the server URL plus urlPref_post before sending,
     * and the values go in the POST body instead of the placeholders.
     */
    private String urlPref = "GetUserPlatformGroups?Username=%s&Password=%s&Culture=%s";
    private final String urlPref_post = "GetUserPlatformGroups";

    public GetUserPlatformGroups() {
        super();
    }

    /**
     * Once a delegate is set, onPostExecute reports only through it and ignores any Handler.
     */
    public void setCallBack(AsyncResponseInterface delegate) {
        this.responseInterface = delegate;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * doInBackground reads the arguments by position as user name, password, fromMemory, phone.
     * AsyncTask.execute can run only once per instance, so each request needs a new task.
     */
    public void startProcess(String user_name, String password, String fromMemory, String phone) {
        this.execute(user_name, password, fromMemory, phone);
    }

    public int getWhatCommand() {
        return Constants.WHAT_GET_USER_GROUPS;
    }

    /**
     * Used only when no delegate is set. onPostExecute then posts a Message here if the handler is
     * non-null.
     */
    public void setCallBack(Handler handler) {
        this.handler = handler;
    }

    /**
     * Takes a group's "lPlatforms" text, unwraps its "UserPlatform" entry and hands it to
     * parseCars. Any failure, such as a missing key or a text that is not a JSON object, yields an
     * empty list, so a group without vehicles still parses.
     */
    private ArrayList<TreeCarHolder> parsePlatforms(String platforms, int level) {
        ArrayList<TreeCarHolder> outPlatforms = new ArrayList<TreeCarHolder>();

        try {
            JSONObject tmpUserPlatformJson = new JSONObject(platforms);

            String tmpUserPlatform = tmpUserPlatformJson.getString("UserPlatform");

            return parseCars(tmpUserPlatform, level);
        } catch (Exception ex) {
        }

        return outPlatforms;
    }

    /**
     * The XML-to-JSON conversion gives one platform as an object and several as an array, so the
     * object form is tried first and the array form only after it throws. If an array entry fails,
     * cars added before the bad entry are kept and the rest are lost.
     */
    private ArrayList<TreeCarHolder> parseCars(String platforms, int level) {
        ArrayList<TreeCarHolder> outPlatforms = new ArrayList<TreeCarHolder>();

        JSONObject tmpUserPlatform;
        TreeCarHolder tmpCar;
        try {
            tmpUserPlatform = new JSONObject(platforms);
            tmpCar = new TreeCarHolder();
            tmpCar.setPlatformsId(tmpUserPlatform.getString("PlatformId"));
            tmpCar.setPlate(tmpUserPlatform.getString("Plate"));
            tmpCar.setPlatformName(tmpUserPlatform.getString("PlatformName"));
            tmpCar.setLevel(level);

            outPlatforms.add(tmpCar);

        } catch (Exception e) {
            // A single platform comes as an object, several come as an array
            try {
                JSONArray tmpUserPlatformArr = new JSONArray(platforms);

                for (int p = 0; p < tmpUserPlatformArr.length(); p++) {

                    tmpUserPlatform = tmpUserPlatformArr.getJSONObject(p);
                    tmpCar = new TreeCarHolder();
                    tmpCar.setPlatformsId(tmpUserPlatform.getString("PlatformId"));
                    tmpCar.setPlate(tmpUserPlatform.getString("Plate"));
                    tmpCar.setPlatformName(tmpUserPlatform.getString("PlatformName"));
                    tmpCar.setLevel(level);

                    outPlatforms.add(tmpCar);
                }

            } catch (JSONException jSonExep) {
                jSonExep.printStackTrace();
            }
        }

        return outPlatforms;
    }

    /**
     * Init Platforms, Groups...
     *
     * @param startNode - Object String with node "Group"
     * @param level     - level of tree
     */
    private ArrayList<TreeGroupHolder> parseGroups(String startNode, int level) {
        // A text that is not an object, or one without a "Group" key, returns an empty list. This
        // is how the recursion ends at a node with no subgroups.
        try {
            JSONObject tmpGroup = new JSONObject(startNode);

            String tmpUserGroups = tmpGroup.getString("Group");

            // The "Group" value is passed on as raw text because it may be one object or an array
            // of them.
            return parseGroup(tmpUserGroups, level);
        } catch (JSONException ex) {
        }

        return new ArrayList<TreeGroupHolder>();
    }


    /**
     * Work on separate group.
     * It carry car`s and other (sub) groups.
     *
     * @param startNode - object that carry name of group and list of cars inside it
     * @param level     - level of tree
     */

    private ArrayList<TreeGroupHolder> parseGroup(String startNode, int level) {
        // Gets one holder per group. The object branch and the array fallback do the same work for
        // each group.
        ArrayList<TreeGroupHolder> groups = new ArrayList<TreeGroupHolder>();

        JSONObject tmpGroup;
        TreeGroupHolder currentGroup;

        try {
            tmpGroup = new JSONObject(startNode);

            currentGroup = new TreeGroupHolder();
            currentGroup.setId(tmpGroup.getString("Id"));
            currentGroup.setName(tmpGroup.getString("Name"));
            currentGroup.setParentId(tmpGroup.getString("ParentId"));
            currentGroup.setLevel(level);

            String strGroups = tmpGroup.getString("Groups");
            String strCars = tmpGroup.getString("lPlatforms");
            // Children sit one level deeper: a group at level 1 gets its cars and subgroups at
            // level 2.
            int mLevel = level + 1;

            // Recursion: parseGroups calls back into parseGroup for each nested "Groups" text, so
            // the depth of the tree follows the depth of the reply.
            ArrayList<TreeGroupHolder> sequenceGroups = parseGroups(strGroups, mLevel);
            ArrayList<TreeCarHolder> sequenceCars = parsePlatforms(strCars, mLevel);

            for (TreeCarHolder car : sequenceCars) {
                currentGroup.addCar(car);
            }

            // Subgroups for which isGroupHasCars returns false are not attached to this group.
            for (TreeGroupHolder group : sequenceGroups) {
                if (group.isGroupHasCars()) {
                    currentGroup.addGroup(group);
                }
            }

            groups.add(currentGroup);
        } catch (Exception e) {
            // Reached when startNode is not a single object or a field read above threw. If the
            // array parse also fails, the error is logged and the list returned may be empty.
            try {
                JSONArray tmpUserGroupsArr = new JSONArray(startNode);

                for (int i = 0; i < tmpUserGroupsArr.length(); i++) {
                    tmpGroup = tmpUserGroupsArr.getJSONObject(i);

                    currentGroup = new TreeGroupHolder();
                    currentGroup.setId(tmpGroup.getString("Id"));
                    currentGroup.setName(tmpGroup.getString("Name"));
                    currentGroup.setParentId(tmpGroup.getString("ParentId"));
                    currentGroup.setLevel(level);

                    String strGroups = tmpGroup.getString("Groups");
                    String strCars = tmpGroup.getString("lPlatforms");
                    int mLevel = level + 1;

                    ArrayList<TreeGroupHolder> sequenceGroups = parseGroups(strGroups, mLevel);
                    ArrayList<TreeCarHolder> sequenceCars = parsePlatforms(strCars, mLevel);

                    for (TreeCarHolder car : sequenceCars) {
                        currentGroup.addCar(car);
                    }

                    for (TreeGroupHolder group : sequenceGroups) {
                        if (group.isGroupHasCars()) {
                            currentGroup.addGroup(group);
                        }
                    }

                    groups.add(currentGroup);
                }

            } catch (JSONException jSonExep) {
                jSonExep.printStackTrace();
            }
        }

        return groups;
    }

    /**
     * Builds one top-level group at level 0, with its cars and subgroups at level 1, and attaches
     * it to baseHolder. Any exception, such as a missing Id, Name, ParentId, lPlatforms or Groups
     * key, skips only this root, so other roots in an array still load.
     */
    private void parseRootTree(TreeGroupHolder baseHolder, JSONObject rootNode) {
        TreeGroupHolder tmpBase;
        try {

            tmpBase = new TreeGroupHolder();
            tmpBase.setParentId(rootNode.getString("ParentId"));
            tmpBase.setName(rootNode.getString("Name"));
            tmpBase.setId(rootNode.getString("Id"));
            tmpBase.setLevel(0);

            String tmpUserPlatforms = rootNode.getString("lPlatforms");
            String tmpUserGroups = rootNode.getString("Groups");

            ArrayList<TreeCarHolder> sequenceCars = parsePlatforms(tmpUserPlatforms, 1);
            ArrayList<TreeGroupHolder> sequenceGroups = parseGroups(tmpUserGroups, 1);

            for (TreeCarHolder car : sequenceCars) {
                tmpBase.addCar(car);
            }
            for (TreeGroupHolder group : sequenceGroups) {
                if (group.isGroupHasCars()) {
                    tmpBase.addGroup(group);
                }
            }

            baseHolder.addGroup(tmpBase);
        } catch (Exception e) {
        }

    }


    /**
     * Returns "" on success, the server's ReturnMessage when ReturnErrorCode is non-empty and a
     * message is present, and otherwise "Error". Example: ReturnErrorCode "X" with ReturnMessage
     * "IncorrectUserNameOrPassword" returns that message, which onPostExecute maps to
     * ARG_RESULT_BAD_USER.
     */
    private String parseGroupTree(String userJsonData) {
        String ReturnErrorCode = "Error";
        try {
            JSONObject mainNode = new JSONObject(userJsonData);
            JSONObject subNode1 = mainNode.getJSONObject("ResponsePlatformTree");

            String errorCode = subNode1.getString("ReturnErrorCode");
            // An empty ReturnErrorCode is the success marker. Any other value, including one
            // without a ReturnMessage, leads to a non-empty return.
            if (errorCode.equals("")) {
                JSONObject dataNode = subNode1.getJSONObject("data");
                TreeGroupHolder baseHolder = new TreeGroupHolder();
                // The base holder at level -1 acts as a container, so the real top-level groups
                // start at level 0.
                baseHolder.setLevel(-1);

                try {
                    // One root comes as an object and several as an array. getJSONObject throws
                    // JSONException on an array, which switches to the loop below.
                    JSONObject rootNode = dataNode.getJSONObject("Group");
                    parseRootTree(baseHolder, rootNode);

                } catch (JSONException e2) {
                    // If "Group" is neither an object nor an array, this throws too. The outer
                    // catch then returns "Error" and no tree is stored.
                    JSONArray rootNodeArr = dataNode.getJSONArray("Group");

                    for (int j = 0; j < rootNodeArr.length(); j++) {
                        JSONObject rootNode = rootNodeArr.getJSONObject(j);
                        parseRootTree(baseHolder, rootNode);
                    }
                }

                // Stored only after every root has been tried. On the error paths this line is
                // never reached.
                DataHolderClass.getInstance().setTreeGroupBase(baseHolder);
                ReturnErrorCode = "";
            } else {
                String returnMessage = "";
                if (subNode1.has("ReturnMessage")) {
                    returnMessage = subNode1.getString("ReturnMessage");
                }
                if (!returnMessage.isEmpty()) {
                    ReturnErrorCode = returnMessage;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return ReturnErrorCode;
    }

    @Override
    protected String doInBackground(String... params) {
        answerHashMap = new HashMap<>();
        InputStream is = null;
        String returnVal ;
        String user_name = params[0];
        String password = params[1];
        String fromMemory = params[2];
        String phone = params[3];

        String urlServer = Utils.getSoapServerUrl(IturanApp.getInstance());

        HttpURLConnection conn = null;
        try {

            String culture = IturanApp.getInstance().getString(R.string.culture);

            // Only the params array gets the encoded values. The locals keep the raw text for the
            // answer map.
            params[0] = NetworkWorker.encodeVariables(user_name);
            params[1] = NetworkWorker.encodeVariables(password);

            urlPref = urlServer + urlPref_post;

            conn = NetworkWorker.sendPost(urlPref,
                    "user_name", params[0],
                    "password", params[1],
                    "Culture", culture);
            int response = conn.getResponseCode();
            // The early "Server returned HTTP …" text is non-empty, so onPostExecute reports it as
            // a failure with an empty map.
            if (response != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(conn, is);
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }

            is = conn.getInputStream();
            // The body is XML, so it is read to a string and converted to JSON text before the
            // org.json parsing.
            String jsonData = Converter.xmlToJson(Converter.inputToString(is));

            returnVal = parseGroupTree(jsonData);

            // These keys hold the raw, unencoded credentials and phone for whoever receives the
            // map. They are added whether or not the tree parsed.
            answerHashMap.put("123userName", user_name);
            answerHashMap.put("123userPass", password);

            answerHashMap.put("fromMemory", fromMemory);
            answerHashMap.put("123userPhone", phone);
            answerHashMap.put("ignoreFlavor", "yes");
        } catch (Exception ex) {
            ex.printStackTrace();
            // parseGroupTree catches its own errors, so exceptions here come from the connection,
            // the stream or the conversion.
            returnVal = "Error";
        }

        // closeConn also runs after a caught exception, when is may still be null.
        NetworkWorker.closeConn(conn, is);
        return returnVal;
    }

    @Override
    protected void onPostExecute(String result) {

        if (responseInterface != null) {
            ResponseHolder responseHolder = new ResponseHolder();
            responseHolder.setResponceID(Constants.WHAT_GET_USER_GROUPS);

            // Any non-empty result is a failure. Three exact server texts refine the status, and
            // "Error" or an HTTP text stays ARG_RESULT_FAIL.
            if (result != null && !result.isEmpty()) {

                responseHolder.setResponceStatus(Constants.ARG_RESULT_FAIL);
                if (result.equals("UserMustChangePassword"))
                    responseHolder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);


                if (result.equals("IncorrectUserNameOrPassword"))
                    responseHolder.setResponceStatus(Constants.ARG_RESULT_BAD_USER);

                if (result.equals("CanUseWebserviceApi not belong to the set of permission !!!"))
                    responseHolder.setResponceStatus(Constants.ARG_RESULT_FAIL_NO_PERM);

            } else {
                responseHolder.setResponceStatus(Constants.ARG_RESULT_OK);
            }

            responseHolder.setResponceHashMap(answerHashMap);

            responseInterface.handleAsyncResponse(responseHolder);
        } else {
            // Without a delegate, the three server texts are not told apart. The status comes
            // instead from PasswordChangedHelper's reading of the map.
            Message msg = new Message();
            msg.what = Constants.WHAT_GET_USER_GROUPS;
            // As on the delegate path, an empty result gives 1000; the password checks that follow
            // can override this.
            if (result == null || result.isEmpty())
                msg.arg1 = Constants.ARG_RESULT_OK;
            else
                msg.arg1 = Constants.ARG_RESULT_FAIL;

            // Both checks run in order, so a REMOVE_USER answer overrides an earlier
            // CHANGE_PASSWORD setting.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(answerHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(answerHashMap) == PasswordChangedHelper.REMOVE_USER)
                msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;


            msg.obj = answerHashMap;
            // If there is neither a delegate nor a handler, the result is dropped.
            if (handler != null)
                handler.sendMessage(msg);

        }
    }
}
