/*
 * Fetches the command list for one platform from the server in the background and hands the parsed
 * reply to whichever receiver init set up. doInBackground posts the credentials and platform ID,
 * checks the HTTP status, parses the XML reply into commandsHashMap and returns its ReturnCode.
 * onPostExecute then runs on the UI thread and turns that code into a result status. The map
 * passes between the two steps through the field, so init must be called before execute, and an
 * AsyncTask instance executes only once.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class GetCommands extends AsyncTask<String, Integer, String> {

    private Context context;
    /**
     * Filled by doInBackground and read by onPostExecute; after doInBackground it is never null,
     * because the finally block creates an empty map when nothing was parsed.
     */
    private HashMap<String, Object> commandsHashMap;
    private AsyncResponseInterface responseInterface;
    private Handler handler;
    private String urlPref = "GetPlatformCommands?UserName=%s&Password=%s&platformId=%s";

    /**
     * Chooses the callback path: with a response interface set, onPostExecute delivers a
     * ResponseHolder instead of a Message.
     */
    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }
    /**
     * Chooses the Handler path; onPostExecute sends a Message to this handler only when no
     * response interface was set.
     */
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Expects params as user name, password and platform ID. Returns the server ReturnCode, a
     * "Server returned HTTP ..." text for a non-200 status, an empty string after an exception, or
     * null when the reply has no ReturnCode.
     */
    @Override
    protected String doInBackground(String... params) {

        // The raw values are kept before params[0] and params[1] are replaced by their encoded
        // forms, so the map below stores what the caller passed in.
        String userName = params[0];
        String userPass = params[1];
        String platformID = params[2];

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        String returnCode = "";

        try {
            String url = Utils.getServerUrl(context);

            params[0] = NetworkWorker.encodeVariables(userName);
            params[1] = NetworkWorker.encodeVariables(userPass);
            urlPref = url + "GetPlatformCommands";

            // Field names and values are passed to NetworkWorker.sendPost in pairs; the platform
            // field is named Platformid.
            connection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1], "Platformid", params[2]);

            // Will open the connection.
            int responseCode = connection.getResponseCode(); // the response code. Will open the connection.
            // Any status but 200 ends the task here; the finally block still runs before the
            // return, so the credentials reach the map, and the connection is closed here instead
            // of by the final closeConn.
            if (responseCode != 200){
                NetworkWorker.closeConn(connection, null);
                returnCode = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                return returnCode;
            }

            inputStream = connection.getInputStream();

            // The reply is parsed with "Command" as the element name given to Utils.parseXml.
            commandsHashMap = Utils.parseXml(inputStream, "Command");
            // A reply without a ReturnCode entry yields null here, which onPostExecute treats as a
            // failure.
            returnCode = (String) commandsHashMap.get("ReturnCode");
        } catch (Exception ex) {
            // The exception is only printed; returnCode stays empty, which also reads as a
            // failure.
            ex.printStackTrace();
        } finally {
            // Guarantees a non-null map for onPostExecute and the password check, even after an
            // error or the early return.
            if (commandsHashMap == null) commandsHashMap = new HashMap<String, Object>();

            // The unencoded user name, password and platform ID go under 123-prefixed keys, so the
            // receiver gets them back with the server data.
            commandsHashMap.put("123userName", userName);
            commandsHashMap.put("123userPass", userPass);
            commandsHashMap.put("123platformID", platformID);
        }
        NetworkWorker.closeConn(connection, inputStream);
        return returnCode;
    }

    @Override
    protected void onPostExecute(String result) {
        // Only one delivery path runs: if both init overloads were called, the response interface
        // takes precedence.
        if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            holder.setResponceID(Constants.WHAT_GET_COMMANDS);

            // The compare is case-insensitive and null-safe, so a null, empty or error-text result
            // falls to FAIL.
            if ("OK".equalsIgnoreCase(result)){
                holder.setResponceStatus(Constants.ARG_RESULT_OK);
            } else {
                holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            }
            holder.setResponceHashMap(commandsHashMap);

            // When the helper answers CHANGE_PASSWORD or REMOVE_USER, that replaces the OK or FAIL
            // status; DO_NOTHING keeps it.
            int ifAnswerContainsPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(commandsHashMap);
            if (ifAnswerContainsPass != PasswordChangedHelper.DO_NOTHING) {
                if (ifAnswerContainsPass == PasswordChangedHelper.CHANGE_PASSWORD) holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
                if (ifAnswerContainsPass == PasswordChangedHelper.REMOVE_USER) holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            }
            responseInterface.handleAsyncResponse(holder);
        } else {
            // Mirrors the callback path, with what as the command code, arg1 as the status and obj
            // as the map; needs init(Context, Handler) to have been called.
            Message message = new Message();
            message.what = getWhatCommand();
            if ("OK".equalsIgnoreCase(result)){
                message.arg1 = Constants.ARG_RESULT_OK;
            } else {
                message.arg1 = Constants.ARG_RESULT_FAIL;
            }

            int ifAnswerContainsPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(commandsHashMap);
            if (ifAnswerContainsPass != PasswordChangedHelper.DO_NOTHING) {
                if (ifAnswerContainsPass == PasswordChangedHelper.CHANGE_PASSWORD) message.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
                if (ifAnswerContainsPass == PasswordChangedHelper.REMOVE_USER) message.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            }

            message.obj = commandsHashMap;
            handler.sendMessage(message);
        }
    }

    /**
     * Returns the same code used as the ResponseHolder ID, so both delivery paths tag the result
     * alike.
     */
    public int getWhatCommand() {
        return Constants.WHAT_GET_COMMANDS;
    }
}
