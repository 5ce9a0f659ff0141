/*
 * Sends one contact request (check, add or update) to the server's AppContacts endpoint on a
 * background thread, then reports back on the UI thread. A public entry method packs nine
 * positional strings for execute. doInBackground posts them, parses the JSON answer into
 * ContactsData and fills manageContactsHashMap with a contact status and contact fields.
 * onPostExecute then hands that map, with an OK or FAIL status, to whichever receiver init set.
 * The server's errorCode string becomes the task result, and only "0" counts as success.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.dataHolder.BadLoginDataHolder;
import com.quavatia.ituranbaseproj.dataHolder.ContactData;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class ManageUserContactForPush extends AsyncTask<String, Integer, String> {
    private Handler handler;
    private AsyncResponseInterface responseInterface;
    /**
     * Filled by doInBackground and read by onPostExecute; it stays null when the server answers
     * with a non-200 code, because that path returns before the map is built.
     */
    private HashMap<String, Object> manageContactsHashMap;

    /**
     * Sends action "4" with only the phone to look up; id, names and email go as empty strings.
     * Like the other entry methods it calls execute, so an instance can run only once.
     */
    public void checkAccount(String userName, String password, String checkPhone) {
        execute(userName, password, "4", "", "", "", checkPhone, "", IturanApp.getInstance().getUuid());
    }

    /**
     * Action "1"; the device UUID from IturanApp fills the push id slot, and the map later reports
     * the server's newContactId instead of the given id.
     */
    public void addAccount(String userName, String password, ContactData contactData) {
        execute(userName, password, "1", contactData.getId(), contactData.getFirstName(), contactData.getLastName(), contactData.getPhone(), contactData.getEmail(), IturanApp.getInstance().getUuid());
    }

    public void updateAccount(String userName, String password, ContactData contactData) {
        execute(userName, password, "2", contactData.getId(), contactData.getFirstName(), contactData.getLastName(), contactData.getPhone(), contactData.getEmail(), IturanApp.getInstance().getUuid());
    }


    /**
     * args must be: user, password, action, contact id, first name, last name, phone, email, push
     * id, in that order; the three public methods fill them.
     */
    @Override
    protected String doInBackground(String... args) {
        String res = "";
        HttpURLConnection conn = null;
        InputStream is = null;
        String userName = args[0];
        String userPassword = args[1];
        String action = args[2];
        String contactId = args[3];
        String contactFirstName = args[4];
        String contactLastName = args[5];
        String contactPhone = args[6];
        String contactEmail = args[7];
        String pushId = args[8];
        // Empty rather than null, so the equals check in the contact loop cannot throw and the
        // post carries an empty value.
        if (pushId == null) pushId = "";

        Log.d("juda_2", "action = " + action);

        ContactData foundContact = null;
        int accountStatus = 0;
        try {
            String serverUrl = Utils.getNewServerUrl(IturanApp.getInstance());
            String username = userName;
            String password = userPassword;
            username = NetworkWorker.encodeVariables(username);
            password = NetworkWorker.encodeVariables(password);

            // The encoded values are written back into args, but the post below sends the raw
            // userName and userPassword.
            args[0] = username;
            args[1] = password;

            String urlStr = serverUrl + "AppContacts";

            conn = NetworkWorker.sendPost(urlStr, "userName", userName, "password", userPassword,
                    "action", action, "contactId", contactId, "firstName", contactFirstName,
                    "lastName", contactLastName, "phone", contactPhone, "email", contactEmail,
                    "pushId", pushId);
            // Code and message are recorded before the status check, so they are kept for failed
            // calls too.
            BadLoginDataHolder.setServerAnswerCode(conn.getResponseCode());
            BadLoginDataHolder.setResponseError(conn.getResponseMessage());
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(conn, is);
                // The HTTP status text becomes the result, and onPostExecute treats it as failure
                // because it is not "0".
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }
            is = conn.getInputStream();
            // The body is read once into a string so it can be logged, then wrapped back into a
            // stream for parsing.
            String answer = Converter.inputToString(is);
            Log.d("juda_2", "answer = " + answer);
            InputStream answerIS = Converter.textToInput(answer);
            ContactsData contactsData = Converter.inputToClass(answerIS, ContactsData.class);
            answerIS.close();
            // On a parse failure res stays "" and accountStatus stays 0, and the map is filled
            // from the request values.
            if (contactsData == null) {
                Utils.writeLog("checkOtp", "Json error");
            } else {
                // A null errorCode here throws on equals below and is caught, leaving res already
                // set and accountStatus at 0.
                res = contactsData.errorCode;
                Utils.writeLog("checkOtp", contactsData.errorDescription);

                // action "4" checks the account, any other action adds or updates it
                if (!action.equals("4")) {
                    // For add and update the status is 2 whenever an answer parsed, whatever its
                    // error code, and the contact id reported back is the server's newContactId.
                    contactId = contactsData.newContactId;
                    accountStatus = 2;
                } else if (contactsData.errorCode.equals("0")) {
                    ContactData[] contacts = contactsData.contacts;
                    // No break, so if several contacts share the phone the last match wins.
                    // Example: phone "555" found with push "A" while pushId is "A" gives 2, with
                    // push "B" gives 1, and no match keeps 0. A null contacts array throws here
                    // and is caught with status 0.
                    for (ContactData contactItem : contacts) {
                        if (contactPhone.equals(contactItem.getPhone())) {
                            Log.d("juda_2", "pushId = " + pushId);
                            Log.d("juda_2", "contactItem.getPush() = " + contactItem.getPush());
                            boolean contains = pushId.equals(contactItem.getPush());
                            foundContact = contactItem;
                            // 2: contact exists with this push id, 1: contact exists with another push id
                            accountStatus = contains ? 2 : 1;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure in the request or parsing falls through to building the map, so the
            // receiver still gets the request values.
            e.printStackTrace();
        }

        if (manageContactsHashMap == null) {
            manageContactsHashMap = new HashMap<>();
        }

        manageContactsHashMap.put("123userName", userName);
        manageContactsHashMap.put("token", userPassword);
        // Stored as a boxed Byte, so readers must cast to Byte, not Integer.
        manageContactsHashMap.put("ContactStatus", (byte) accountStatus);
        manageContactsHashMap.put("Action", action);
        // A contact matched by a check replaces the request values, which for action "4" are
        // mostly empty strings.
        if (foundContact != null) {
            manageContactsHashMap.put("contactFirstName", foundContact.getFirstName());
            manageContactsHashMap.put("contactLastName", foundContact.getLastName());
            manageContactsHashMap.put("contactPhone", foundContact.getPhone());
            manageContactsHashMap.put("contactEmail", foundContact.getEmail());
            manageContactsHashMap.put("contactId", foundContact.getId());
            manageContactsHashMap.put("contactPush", foundContact.getPush());
        } else {
            manageContactsHashMap.put("contactFirstName", contactFirstName);
            manageContactsHashMap.put("contactLastName", contactLastName);
            manageContactsHashMap.put("contactPhone", contactPhone);
            manageContactsHashMap.put("contactEmail", contactEmail);
            manageContactsHashMap.put("contactId", contactId);
            manageContactsHashMap.put("contactPush", pushId);
        }

        // Also reached after a caught exception, when conn or is may still be null.
        NetworkWorker.closeConn(conn, is);
        return res;
    }


    public void init(Handler handler) {
        this.handler = handler;
    }

    public void init(AsyncResponseInterface responseInterface) {
        this.responseInterface = responseInterface;
    }

    /**
     * Runs on the UI thread. A set response interface takes precedence over the handler, and both
     * paths carry the same ID, status and map.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        BadLoginDataHolder.setDataFromIturan(result);
        if (responseInterface != null) {
            ResponseHolder responseHolder = new ResponseHolder();
            responseHolder.setResponceID(Constants.WHAT_TALK_TO_CONTACTS_TASK);
            // result is null when the answer has no error code; that counts as a failure.
            if ("0".equalsIgnoreCase(result))
                responseHolder.setResponceStatus(Constants.ARG_RESULT_OK);
            else {
                responseHolder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            }
            responseHolder.setResponceHashMap(manageContactsHashMap);
            responseInterface.handleAsyncResponse(responseHolder);
        } else {
            Message msg = new Message();
            msg.what = Constants.WHAT_TALK_TO_CONTACTS_TASK;
            if ("0".equalsIgnoreCase(result))
                msg.arg1 = Constants.ARG_RESULT_OK;
            else {
                msg.arg1 = Constants.ARG_RESULT_FAIL;
            }
            msg.obj = manageContactsHashMap;
            handler.sendMessage(msg);
        }

    }

    /**
     * Shape of the JSON answer; each SerializedName ties a field to its key, so the annotation
     * text, not the field name, must match the server.
     */
    private static class ContactsData {
        @SerializedName("errorCode")
         String errorCode;
        @SerializedName("errorDescription")
         String errorDescription;
        @SerializedName("contacts")
         ContactData[] contacts;
        @SerializedName("newContactId")
        private String newContactId;

    }
}
