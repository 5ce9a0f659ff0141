/*
 * Drives one car-location request as a message-driven state machine on the main looper.
 * startCarTracking launches a ForceUpdate task and queues a 60-second STOP_LOC_REQ_STATUS timeout.
 * connectionHandler routes each incoming message to a handler method. After a successful start,
 * the request polls once a second with PlatformGetRequestResult tasks until the reported quality
 * ends it or fails it. The handlers share the attempt counter, the abort flag and the static
 * in-progress flag, and outcomes reach the caller through the three Runnables given to the
 * constructor.
 */
package com.quavatia.ituranbaseproj;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavatia.ituranbaseproj.asynctasks.ForceUpdate;
import com.quavatia.ituranbaseproj.asynctasks.PlatformGetRequestResult;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CarTrackerManager {

	/**
	 * Static, so it is shared by every instance: startCarTracking sets it, and the end, failure
	 * and Abort paths clear it.
	 */
	public static boolean CAR_TRACKING_IN_PROGRESS = false;
	/**
	 * Counts polls. Handlers compare it with MAX_TRIES (60) to give up, and with MAX_TRIES * 2
	 * (120), the value the timeout writes, so that every later message is ignored.
	 */
	private int CAR_TRACKING_SEND_ATTEMPT_NUMBER = 0;
	private int MAX_TRIES = 60;
	private int MAX_TRIES_BEFORE_HIDING_DIALOG = 6;
	/**
	 * Only Abort sets this and nothing in this class clears it, so once it is set every handler
	 * returns early for the rest of this instance's life.
	 */
	private boolean abort = false;
	String userName = "";
	String password = "";
	String platformID = "";
	Context callingContext = null;
	/**
	 * Held weakly so the manager does not keep a finished task alive; the timeout uses it to abort
	 * whichever task is running.
	 */
	WeakReference<AsyncTask<String, Integer, String>> currentTask;
	private Runnable notifyCarTrackingFailedTask = null;
	private Runnable notifyCarTrackingEndedTask = null;
	private Runnable notifyCarTrackingDoingBackgroundTask = null;

	private Handler connectionHandler = new Handler(Looper.getMainLooper()) {

		// Removing queued messages with the same what first means that two pending ticks collapse
		// into the one being dispatched. When a STOP_LOC_REQ_STATUS arrives, this also cancels any
		// other queued timeout.
		public void dispatchMessage(android.os.Message msg) {
			removeMessages(msg.what);
			if (abort) {
				return;
			}
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
			// Only messages whose map holds both credential keys are checked; tick messages are
			// sent empty, carry no obj and go straight to the switch.
			if (map != null) {
				String usernameHash = (String) map.get("123userName");
				String userPassHash = (String) map.get("123userPass");
				if (usernameHash != null && userPassHash != null) {
					// messages left over from a request of another user are dropped
					if (!usernameHash.equals(userName)
							|| !userPassHash.equals(password)
							|| userName.length() == 0) {
						removeMessages(Constants.STOP_LOC_REQ_STATUS);
						return;
					}
				}
			}
			switch (msg.what) {
			case Constants.WHAT_FORCE_UPDATE:

				Utils.writeLog("debug",
						"WHAT_FORCE_UPDATE");
				Utils.writeObject("debug",map);
				// msg.arg1 holds the start result, which handleStartForceUpdate compares with
				// ARG_RESULT_OK and ARG_RESULT_FAIL_NO_PERM.
				handleStartForceUpdate(callingContext, msg.arg1);

				break;

			case Constants.WHAT_LOC_REQ_STATUS:

				Utils.writeLog("debug",
						"WHAT_LOC_REQ_STATUS");
				Utils.writeObject("debug",map);
				handleForceUpdateAnswer(callingContext, map);

				break;

			case Constants.STOP_LOC_REQ_STATUS:

				Utils.writeLog("debug",
						"STOP_LOC_REQ_STATUS");
				Utils.writeObject("debug",map);
				handleForceUpdateTimeOut(callingContext);

				break;
			case Constants.TIMED_LOC_REQ_STATUS:
				Utils.writeLog("debug",
						"TIMED_LOC_REQ_STATUS");
				Utils.writeLog("debug",
						"sendAttemps = "+CAR_TRACKING_SEND_ATTEMPT_NUMBER);

				handleForceUpdateTick(callingContext, userName, password);

				break;
			default:
				break;
			}
		}

	};

	/**
	 * Only stores its arguments, and nothing runs until startCarTracking. Any of the three
	 * Runnables may be null, in which case that outcome is simply not reported.
	 */
	CarTrackerManager(String username, String pass, String pID,
			Context context, Runnable notifyCarTrackingFailedTask,
			Runnable notifyCarTrackingEndedTask,
			Runnable notifyCarTrackingDoingBackgroundTask) {
		Utils.writeLog(getClass().getName(), "create request");
		userName = username;
		password = pass;
		platformID = pID;
		callingContext = context;
		this.notifyCarTrackingFailedTask = notifyCarTrackingFailedTask;
		this.notifyCarTrackingEndedTask = notifyCarTrackingEndedTask;
		this.notifyCarTrackingDoingBackgroundTask = notifyCarTrackingDoingBackgroundTask;
	}

	/**
	 * Success path: the pending timeout is cancelled before the abort check, so even an aborted
	 * manager stops its timer. It then clears the in-progress flag, posts the passed notification
	 * and runs the ended callback.
	 */
	private void notifyCarTrackingEnded() {
		Utils.writeLog(getClass().getName(),
				"notifyCarTrackingEnded");
		connectionHandler
				.removeMessages(Constants.STOP_LOC_REQ_STATUS);
		if (abort) {
			return;
		}
		CarTrackerManager.CAR_TRACKING_IN_PROGRESS = false;
		GraphicHelper.createNotification(callingContext
				.getString(R.string.platform_map), callingContext
				.getString(R.string.sonar_passed),
				GraphicHelper.SONAR_NOTIFICATION, null);
		if (notifyCarTrackingEndedTask != null) {
			this.notifyCarTrackingEndedTask.run();
		}
	}

	/**
	 * Follows the same order as notifyCarTrackingEnded. createNotification chooses whether the
	 * failed notification is posted; the no-permission case and a start that throws pass false.
	 */
	private void notifyCarTrackingFailed(boolean createNotification) {
		Utils.writeLog(getClass().getName(),
				"notifyCarTrackingFailed showNotification : "
						+ createNotification);
		connectionHandler
				.removeMessages(Constants.STOP_LOC_REQ_STATUS);
		if (abort) {
			return;
		}
		CarTrackerManager.CAR_TRACKING_IN_PROGRESS = false;
		if (createNotification) {
			GraphicHelper.createNotification(callingContext
					.getString(R.string.platform_map), callingContext
					.getString(R.string.sonar_failed),
					GraphicHelper.SONAR_NOTIFICATION, callingContext);
		}
		if (notifyCarTrackingFailedTask != null) {
			this.notifyCarTrackingFailedTask.run();
		}
	}

	/**
	 * Handles the overall timeout. The sentinel MAX_TRIES * 2 is written first, even when aborted,
	 * so any reply or tick still in flight returns at its counter check.
	 */
	private void handleForceUpdateTimeOut(Context context) {
		Utils.writeLog(getClass().getName(),
				"handleForceUpdateTimeOut");
		CAR_TRACKING_SEND_ATTEMPT_NUMBER = MAX_TRIES * 2;
		if (abort) {
			return;
		}

		String title = context.getString(R.string.history_error_title);
		String errorMessage = context
				.getString(R.string.platform_map_blue_car_action_didnt_reach_server);
		GraphicHelper.ShowPopup_alertCustomButton(context, title, errorMessage,
				context.getString(R.string.confirm), 0, null, false);
		// The weak reference may already be cleared; only the two task types this class starts are
		// aborted.
		if (currentTask != null && (currentTask.get() != null)) {
			if (currentTask.get() instanceof ForceUpdate) {
				((ForceUpdate) currentTask.get()).AbortTask();
			}
			if (currentTask.get() instanceof PlatformGetRequestResult) {
				((PlatformGetRequestResult) currentTask.get()).AbortTask();
			}
		}

		GraphicHelper.createNotification(title, context
				.getString(R.string.sonar_failed),
				GraphicHelper.SONAR_NOTIFICATION, callingContext);
		// The failure report runs last, after the popup, the task abort and the notification.
		notifyCarTrackingFailed(true);

	}

	/**
	 * Runs one poll: it starts a PlatformGetRequestResult with connectionHandler, or, without a
	 * context, counts an attempt and retries one second later.
	 */
	private void handleForceUpdateTick(Context context, String sonarUser,
			String sonarPassword) {
		Utils.writeLog(getClass().getName(),
				"handleForceUpdateTick");
		if (CAR_TRACKING_SEND_ATTEMPT_NUMBER >= MAX_TRIES*2) {
			return;
		}
		if (abort) {
			return;
		}
		// Fires once per request, when the counter equals MAX_TRIES_BEFORE_HIDING_DIALOG (6),
		// which is on the tick that follows the sixth pending answer.
		if (CAR_TRACKING_SEND_ATTEMPT_NUMBER == MAX_TRIES_BEFORE_HIDING_DIALOG) {
			if (notifyCarTrackingDoingBackgroundTask != null) {
				this.notifyCarTrackingDoingBackgroundTask.run();
			}
		}
		if (context != null) {
			PlatformGetRequestResult task = new PlatformGetRequestResult();
			task.initData(context, connectionHandler);
			try {
				currentTask = new WeakReference<AsyncTask<String, Integer, String>>(
						task);
				task.execute(sonarUser, sonarPassword, platformID);
			} catch (Exception e) {
				notifyCarTrackingFailed(true);
				GraphicHelper.ShowPopup_alert(context, context
						.getString(R.string.platform_map), context
						.getString(R.string.dataNotReady), 0, null, false);
			}
		} else {
			if (CAR_TRACKING_SEND_ATTEMPT_NUMBER < MAX_TRIES * 2) {
				CAR_TRACKING_SEND_ATTEMPT_NUMBER++;
				connectionHandler
						.sendEmptyMessageDelayed(
								Constants.TIMED_LOC_REQ_STATUS,
								1000);
			}
		}
	}
	
	/**
	 * Stops the request without running any callback. Pending messages are still dequeued, but the
	 * abort check in dispatchMessage drops each one.
	 */
	public void Abort() {
		Utils.writeLog(getClass().getName(),
				"Abort");
		abort = true;
		CarTrackerManager.CAR_TRACKING_IN_PROGRESS = false;
	}

	/**
	 * Evaluates one poll reply from the map under LastQwality or, if that is absent, LastQuality.
	 * "2" ends the request successfully and "255" or "253" fails it. Any other value, including a
	 * missing key, polls again after one second.
	 */
	private void handleForceUpdateAnswer(Context context,
			HashMap<String, Object> obj) {
		Utils.writeLog(getClass().getName(),
				"handleForceUpdateAnswer : " + obj);
		Utils.writeLog("debug",
				"handleForceUpdateAnswer too many tries = "
						+ (CAR_TRACKING_SEND_ATTEMPT_NUMBER >= MAX_TRIES*2));
		if (CAR_TRACKING_SEND_ATTEMPT_NUMBER >= MAX_TRIES * 2) {
			return;
		}
		Utils.writeLog("debug",
				"handleForceUpdateAnswer abort = " + abort);
		if (abort) {
			return;
		}
		if (context == null) {
			if (CAR_TRACKING_SEND_ATTEMPT_NUMBER < MAX_TRIES) {
				CAR_TRACKING_SEND_ATTEMPT_NUMBER++;
				connectionHandler
						.sendEmptyMessageDelayed(
								Constants.TIMED_LOC_REQ_STATUS,
								1000);
			}

		}
		if (obj != null) {
			String lastQuality = (String) obj.get("LastQwality");
			if (lastQuality == null) {
				lastQuality = (String) obj.get("LastQuality");
			}
			if (lastQuality != null && lastQuality.equals("2")) {
				Utils.writeLog("debug",
						"handleForceUpdateAnswer Ended");
				notifyCarTrackingEnded();
			} else if (lastQuality != null && lastQuality.equals("255")) {
				Utils.writeLog("debug",
						"handleForceUpdateAnswer Failed");
				notifyCarTrackingFailed(true);
			} else if (lastQuality != null && lastQuality.equals("253")) {
				Utils.writeLog("debug",
						"handleForceUpdateAnswer Failed");
				notifyCarTrackingFailed(true);
			} else {
				// Example: with the counter at 59, a pending reply raises it to 60 and schedules
				// one more tick; the next pending reply finds 60 and reports failure.
				if (CAR_TRACKING_SEND_ATTEMPT_NUMBER < MAX_TRIES) {
					Utils.writeLog("debug",
							"handleForceUpdateAnswer continue trying");
					CAR_TRACKING_SEND_ATTEMPT_NUMBER++;
					connectionHandler
							.sendEmptyMessageDelayed(
									Constants.TIMED_LOC_REQ_STATUS,
									1000);
				} else {
					Utils.writeLog("debug",
							"handleForceUpdateAnswer Failed");
					notifyCarTrackingFailed(true);
				}
			}
		} else {
			// A reply without a map ends the request as failed.
			Utils.writeLog("debug","handleForceUpdateAnswer 13");
			notifyCarTrackingFailed(true);
		}
		Utils.writeLog("debug","handleForceUpdateAnswer end");
	}

	/**
	 * Acts on the start result in arg1. ARG_RESULT_OK resets the counter and schedules the first
	 * poll one second later; every other value ends the request.
	 */
	private void handleStartForceUpdate(Context context, int arg1) {
		Utils.writeLog(getClass().getName(),
				"handleStartForceUpdate");
		if (CAR_TRACKING_SEND_ATTEMPT_NUMBER >= MAX_TRIES * 2) {
			return;
		}
		if (abort) {
			return;
		}
		switch (arg1) {
		case Constants.ARG_RESULT_OK:
			CAR_TRACKING_SEND_ATTEMPT_NUMBER = 0;
			connectionHandler.sendEmptyMessageDelayed(
					Constants.TIMED_LOC_REQ_STATUS, 1000);
			break;
		case Constants.ARG_RESULT_FAIL_NO_PERM:
			Utils.writeLog(getClass().getName(),
					"handleStartForceUpdate FAIL NO PERM");
			GraphicHelper.ShowPopup_alertCustomButton(context, context
					.getString(R.string.history_error_title), context
					.getString(R.string.platform_map_blue_car_action_fail_no_perm), context
					.getString(R.string.confirm), 0, null, false);
			// The caller is told before Abort, which makes the failure report return early.
			notifyCarTrackingFailed(false);
			Abort();
			// Abort is already set, so when this immediate STOP_LOC_REQ_STATUS is dispatched it
			// first removes the queued 60-second timeout and then returns at the abort check.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("123userName", userName);
			map.put("123userPass", password);
			Message msg = connectionHandler
					.obtainMessage(Constants.STOP_LOC_REQ_STATUS);
			msg.obj = map;
			connectionHandler.sendMessage(msg);
			break;
		default:
			// Any other result shows a popup and a notification and then aborts. No callback runs,
			// and the abort check later drops the queued timeout.
			Utils.writeLog(getClass().getName(),
					"handleStartForceUpdate failed");
			String title = context.getString(R.string.history_error_title);
			String errorMessage2 = context
					.getString(R.string.platform_map_blue_car_action_didnt_reach_server);
			GraphicHelper.ShowPopup_alertCustomButton(context, title,
					errorMessage2, context.getString(R.string.confirm), 0,
					null, false);
			GraphicHelper.createNotification(title, context
					.getString(R.string.sonar_failed),
					GraphicHelper.SONAR_NOTIFICATION, null);
			Abort();
			break;
		}
	}

	/**
	 * Starts the request: the counter is reset, the timeout is queued with this instance's
	 * credentials, and then the ForceUpdate task runs. Returns false only if an exception is
	 * thrown along the way, after reporting failure without a notification.
	 */
	boolean startCarTracking() {
		Utils.writeLog(getClass().getName(),
				"startCarTracking");
		CAR_TRACKING_IN_PROGRESS = true;
		ForceUpdate task = new ForceUpdate();
		task.init(callingContext, connectionHandler);
		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("123userName", userName);
			map.put("123userPass", password);
			CAR_TRACKING_SEND_ATTEMPT_NUMBER = 0;
			// overall time limit for the whole tracking request
			Message msg = connectionHandler
					.obtainMessage(Constants.STOP_LOC_REQ_STATUS);
			msg.obj = map;
			// 60 * 1000 ms is 60 seconds. When it fires, handleForceUpdateTimeOut ends the request
			// no matter how many attempts remain.
			connectionHandler.sendMessageDelayed(msg, 60 * 1000);

			currentTask = new WeakReference<AsyncTask<String, Integer, String>>(
					task);
			task.execute(userName, password, platformID);
		} catch (Exception e) {
			notifyCarTrackingFailed(false);
			return false;
		}
		return true;
	}

}
