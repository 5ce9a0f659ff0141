package com.quavatia.ituranbaseproj.connthreads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Background thread that fetches the user's active statuses from the server.
 */
public class GetActiveStatusThread extends Thread {

    /**
     * Caller's handler; onPostExecute posts the result here and assumes setConnHandler was called
     * before a task runs.
     */
    private Handler handler = null;
    /**
     * Bound to this thread's looper inside run(); stays null until run() gets that far, and
     * messages sent before then wait for it on queueReady.
     */
    private Handler messageQueue = null;
    private final CountDownLatch queueReady = new CountDownLatch(1);
    private Context context = null;

    private boolean running = false;

    /**
     * Message codes handled by the looper in run(); StartTask carries the String[] head in obj.
     */
    private final int StartTask = 4096 + 1;
    private final int Quit = 4096 + 3;

    private HashMap<String, Object> activeStatusHashMap;
    private String muserName = "";
    private String mpassword = "";

    /**
     * Lock held around each task so doInBackground and onPostExecute run as one unit.
     */
    private final Object doConn = new Object();


        /** Constructor - stores the login details and starts the thread
         *
         * @param userName - the saved user name
         * @param password - the saved password
         */
    public GetActiveStatusThread(String userName, String password) {
        this.muserName = userName;
        this.mpassword = password;
        // sendMessageToQueue waits until run() has created messageQueue.
        start();
    }

        /** Method that implements the Thread abstract methods
         *
         * 	This method is called whenever we need to close the thread
         */
    public void close(){
            Message message = new Message();
            message.what = Quit;
            sendMessageToQueue(message);
        }
    /******* Method that implements the Thread abstract methods
     *
     * This method is called whenever we need to start the task
     * The thread is started first if it is not running yet
     *
     * @param head - user name, password and platform id
     *
     *******/
    public void DoTask(String... head){

        // running is set by start(), so this only starts the thread when the constructor has not
        // already done so.
        if(!running){
            start();
            try {
                Thread.sleep(50);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Message message = new Message();
        message.what = StartTask;
        // The varargs array itself is passed; doInBackground replaces its first two entries with
        // encoded values.
        message.obj = head;
        sendMessageToQueue(message);
    }

	/******* Method that puts the message into the queue
	 *
	 * after checking that the queue has been successfully created we add the arbitrary
	 * data item provided
	 *
	 * @param message - the message object to be send
	 *
	 *******/
	private void sendMessageToQueue(Message message){
		try {
			queueReady.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(messageQueue != null){
		    messageQueue.sendMessage(message);
		}
	}

	// Logs the stored login details
	private void printSavedValues(){
        Utils.writeLog("getStatus", "userName = " + muserName);
        Utils.writeLog("getStatus", "password = [hidden]");
    }

	  public boolean compareLoginDetails(String userName, String password)
	  {
		  // The reference check covers both-null and same-instance pairs before null inputs are
		  // rejected and equals is used.
		  if (userName == muserName && password == mpassword)
		    return true;
		  else if (userName == null || password == null)
		    return false;
		  else
		  {
			  if (userName.equals(muserName) && password.equals(mpassword))
		      return true;
			  else
		      return false;
		  }
		}


    @Override
    public synchronized void start() {
        // Set before super.start() so DoTask sees the thread as running even if the looper is not
        // ready yet.
        running = true;
	    super.start();
    }

    /******* Method that implements the Thread abstract methods
     *
     * Here we create the threads message queue and the data flow.
     * Tasks are handed to the thread through [messageQueue].sendMessage.
     *
     *******/
    public void run(){
        super.run();
        // Looper.prepare must come before the Handler is built on Looper.myLooper().
        Looper.prepare();

        messageQueue = new Handler(Looper.myLooper()){

            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
					// execute the doInBackground method
                    case StartTask:
                        // Reads head[0..2]; fewer than three entries throws
                        // ArrayIndexOutOfBoundsException on this thread.
                        synchronized (doConn) {
                            String[] head = (String[]) msg.obj;
                           String result = doInBackground(head);
                            printSavedValues();
                            onPostExecute(result);
                        }
                        break;

					// release the messageQueue thread
                    case Quit:
                        // Quitting the looper lets Looper.loop() return and the thread end; later
                        // messages go nowhere.
                        if (Looper.myLooper() != null)
                            Looper.myLooper().quit();
                        break;
				}
            }
        };
        queueReady.countDown();
        Looper.loop();

    }

    public void setConnHandler(Context context, Handler h)
    {
        this.context = context;
        handler = h;
    }

    protected String doInBackground(String... head) {
        String returnCode = "";
        // Each task gets its own map, so a reply already handed to the caller is not changed.
        activeStatusHashMap = null;
        // These two need to be declared outside the try/catch
        // so that they can be closed after it.
        HttpURLConnection connection = null;
        InputStream is = null;

        // The raw values are kept for the finally block, which stores them unencoded in the result
        // map.
        String username = head[0];
        String password = head[1];
        String platformId = head[2];

        try {

            String url = Utils.getServerUrl(context);

            head[0] = NetworkWorker.encodeVariables(username);
            head[1] = NetworkWorker.encodeVariables(password);

              connection = NetworkWorker.sendPost(url +"GetActiveStatusesbyUserPlatform", "UserName"
                ,head[0],"Password",head[1],"Platformid",head[2]);

            int response = connection.getResponseCode();

            if(response != HttpURLConnection.HTTP_OK) {
                // For a non-OK code the connection is closed first, and the code and message are
                // then read again from it.
                NetworkWorker.closeConn(connection, is);
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // Starts the query
            is = connection.getInputStream();
            // Parse the XML answer into a map
                activeStatusHashMap = Utils.parseXml(is,"ActiveStatuse");
                // returnCode stays "" when parsing throws or the map has no ReturnCode;
                // onPostExecute then reports 1001.
                returnCode = (String) activeStatusHashMap.get("ReturnCode");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The map always exists after this and always holds the three login entries, even when
            // the request fails.
            if(activeStatusHashMap == null)
                activeStatusHashMap = new HashMap<String, Object>();
            activeStatusHashMap.put("123userName", username);
            activeStatusHashMap.put("123userPass", password);
            activeStatusHashMap.put("123platformID", platformId);
        }

        NetworkWorker.closeConn(connection,is);
        return returnCode;
    }

    protected void onPostExecute(String result) {
        // Maps the server's return code onto the result code sent to the caller
        Message msg = new Message();
        msg.what = Constants.WHAT_GET_ACTIVE_STATUS;
        // A null ReturnCode value from the map makes result null, which counts as a failure.
        if("OK".equalsIgnoreCase(result)){
            msg.arg1 = Constants.ARG_RESULT_OK;
        }else
            msg.arg1 = Constants.ARG_RESULT_FAIL;
        msg.obj = activeStatusHashMap;
        // Password-change and remove-user answers override the OK/fail code; REMOVE_USER is
        // checked last, so it wins if both match.
        if(PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
            msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
        if(PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.REMOVE_USER)
            msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;

        handler.sendMessage(msg);
    }

    public int getWhatCommand()
    {
        // Must match msg.what set in onPostExecute.
        return Constants.WHAT_GET_ACTIVE_STATUS;
    }

}
