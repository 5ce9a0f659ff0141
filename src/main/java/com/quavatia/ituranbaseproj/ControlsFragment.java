/*
 * Lists the remote commands of the vehicle the activity has selected and sends the one tapped. The
 * list comes from a GetCommands task started on the first view creation; the task's reply, each
 * SendCommand reply and each parameter popup's answer all arrive at connHandler on the main
 * thread. A command whose message type takes a parameter is kept in pendingCommand until the popup
 * answers, and only then sent. The commands list and the adapter's labels are filled in the same
 * loop, so a list position indexes both.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.asynctasks.GetCommands;
import com.quavatia.ituranbaseproj.asynctasks.SendCommand;
import com.quavatia.ituranbaseproj.dataHolder.AnswerFor2LineQuestion;
import com.quavatia.ituranbaseproj.dataHolder.CommandData;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The remote commands of the selected vehicle. A tap sends the command, first asking for its
 * parameter when its message type says it takes one, and the result is told in a popup.
 */
public class ControlsFragment extends Fragment {

	/** Commands of this message type take a parameter. */
	private static final int MESSAGE_TYPE_WITH_PARAMETERS = 2;
	/**
	 * The what code of the parameter popup's reply. The handler tests it before the task codes, so
	 * a task reply with this same value would be taken for a popup answer.
	 */
	private static final int POPUP_COMMAND_PARAMETERS = 1;

	private View controlsView = null;
	private Platform item;
	private ArrayList<CommandData> commands = new ArrayList<CommandData>();
	private ArrayAdapter<String> commandsAdapter;
	/**
	 * Set just before the parameter popup opens and read when its answer arrives; with no new tap
	 * in between it is the command that was tapped.
	 */
	private CommandData pendingCommand;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates and asks for the commands.
		if (controlsView == null) {
			controlsView = inflater.inflate(R.layout.fragment_controls, container, false);
			ListView lstCommands = (ListView) controlsView.findViewById(R.id.lstCommands);
			((ImageView) controlsView.findViewById(R.id.btnExit)).setOnClickListener(btnExitAction);

			// The host must be a MainActivity. The vehicle is read once here, and every later send
			// goes to this same vehicle.
			MainActivity context = (MainActivity) getActivity();
			item = context.getSelectedItem();
			((TextView) controlsView.findViewById(R.id.txtName)).setText(item.getName());
			((TextView) controlsView.findViewById(R.id.txtPlate)).setText(item.get_Plate());

			commandsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
			lstCommands.setAdapter(commandsAdapter);
			lstCommands.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Valid because commands and commandsAdapter hold the same entries in the same
					// order.
					CommandData command = commands.get(position);
					if (command.getMessageType() == MESSAGE_TYPE_WITH_PARAMETERS) {
						pendingCommand = command;
						GraphicHelper.ShowPopup_CommandWithParams(getActivity(), command.getMethodLabel(),
								getString(R.string.command_parameter), command.getMethodLabel(), null,
								InputType.TYPE_CLASS_TEXT, POPUP_COMMAND_PARAMETERS, connHandler, true, false);
					} else {
						sendCommand(command, null);
					}
				}
			});

			// The progress dialog opened here is closed by connHandler when the task replies.
			GetCommands task = new GetCommands();
			task.init(context, connHandler);
			GraphicHelper.showProgress(context, getString(R.string.controls_title), getString(R.string.loadingData));
			task.execute(context.muserName, context.mpassword, "" + item.get_PlatformId());
		}
		return controlsView;
	}

	/**
	 * With no parameter the task gets four arguments, otherwise five, the parameter last: for
	 * example user, password, "17", "4", "on".
	 */
	private void sendCommand(CommandData command, String parameters) {
		MainActivity context = (MainActivity) getActivity();
		SendCommand task = new SendCommand();
		task.initData(context, connHandler);
		GraphicHelper.showProgress(context, command.getMethodLabel(), getString(R.string.loadingData));
		if (parameters == null) {
			task.execute(context.muserName, context.mpassword, "" + item.get_PlatformId(), "" + command.getMethodId());
		} else {
			task.execute(context.muserName, context.mpassword, "" + item.get_PlatformId(), "" + command.getMethodId(), parameters);
		}
	}

	private void showResult(int textId) {
		GraphicHelper.ShowPopup_alert(getActivity(), getString(R.string.controls_title), getString(textId), getString(R.string.confirm), true);
	}

	/**
	 * Messages reaching the handler after the fragment has left its activity are dropped, since
	 * getString and the popups need one.
	 */
	Handler connHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {
			if (getActivity() == null) return;
			if (msg.what == POPUP_COMMAND_PARAMETERS) {
				// The dialog has no second field here, so only the parameter itself is checked.
				AnswerFor2LineQuestion answer = (AnswerFor2LineQuestion) msg.obj;
				// A cancelled popup or an empty answer sends nothing, and pendingCommand stays as
				// it was.
				if (msg.arg1 == GraphicHelper.POSITIVE && answer != null && answer.getLine1().length() > 0) {
					sendCommand(pendingCommand, answer.getLine1());
				}
				return;
			}
			if (msg.what != Constants.WHAT_GET_COMMANDS && msg.what != Constants.WHAT_SEND_COMMAND) return;
			// A changed password or a removed user returns to login at once, before the progress
			// dialog is hidden and before any result popup.
			if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
				PasswordChangedHelper.revertFragmentBackToLogin(getActivity(), msg.arg1);
				return;
			}
			GraphicHelper.hideDialog();
			// Send replies are told apart by arg1 first; arg2 only picks the wrong-login text
			// among failures.
			if (msg.what == Constants.WHAT_SEND_COMMAND) {
				if (msg.arg1 == Constants.ARG_RESULT_OK) showResult(R.string.command_sent);
				else if (msg.arg2 == SendCommand.SEND_COMMAND_FAILED_USERNAME) showResult(R.string.Wrong_login);
				else showResult(R.string.command_failed);
				return;
			}
			if (msg.arg1 != Constants.ARG_RESULT_OK) {
				showResult(R.string.command_failed);
				return;
			}
			// The answer holds entries "Command0", "Command1" and so on. The map's size bounds the
			// index; with two entries, keys 0 and 1 are read, and absent keys are skipped.
			HashMap<String, Object> hashRes = (HashMap<String, Object>) msg.obj;
			// Both are cleared so that a second reply replaces the list instead of adding to it.
			commands.clear();
			commandsAdapter.clear();
			for (int i = 0; i < hashRes.size(); i++) {
				HashMap<String, Object> obj = (HashMap<String, Object>) hashRes.get("Command" + i);
				if (obj == null) continue;
				CommandData command = new CommandData();
				command.setMethodLabel((String) obj.get("MethodLabel"));
				command.setMethodName((String) obj.get("MethodName"));
				command.setMethodId(Converter.StringToInt((String) obj.get("MethodId")));
				command.setMessageType(Converter.StringToInt((String) obj.get("MessageType")));
				commands.add(command);
				commandsAdapter.add(command.getMethodLabel());
			}
			if (commands.isEmpty()) showResult(R.string.no_commands);
		}
	};

	/**
	 * Sends a back key press and release through the activity, so the exit icon does whatever the
	 * back key does there.
	 */
	View.OnClickListener btnExitAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			getActivity().dispatchKeyEvent(event);
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
			getActivity().dispatchKeyEvent(event);
		}
	};
}
