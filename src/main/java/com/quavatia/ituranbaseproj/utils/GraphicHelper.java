/*
 * Builds and shows the app's themed alert, progress, question, list and three-button dialogs, and
 * posts a notification or toast. Every dialog method first closes whatever dialog is held in the
 * single static alert_dialog slot, builds a new one with a context wrapped in the
 * customAlertDialog theme, stores it in that slot and shows it through showDialog, so only one
 * dialog from here is tracked at a time. Most dialogs report back through an Android Handler as a
 * Message whose what is the caller's popupCode, whose arg1 is POSITIVE, NEGATIVE or NEUTRAL and
 * whose arg2 is an input status or list index, with any typed text in obj. Touches outside a
 * dialog are ignored in every case.
 */
package com.quavatia.ituranbaseproj.utils;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.NotificationCompat;

import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.MainActivity;
import com.quavatia.ituranbaseproj.PlatformSafety;
import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.customview.QuestionTextWathcer;
import com.quavatia.ituranbaseproj.dataHolder.AnswerFor2LineQuestion;

public class GraphicHelper {

	/**
	 * Input status values placed in arg2 by the two-line dialogs: both fields filled and matching,
	 * a field empty, or both filled but different.
	 */
	public static final int INPUT_OK = 0;
	public static final int MISSING_INPUT = 1;
	public static final int MISMACH_INPUT = 2;

	/**
	 * Button codes placed in arg1 of every Handler message sent from here; NEUTRAL comes only from
	 * the three-button dialog.
	 */
	public static int POSITIVE = 1;
	public static int NEGATIVE = 2;
	public static int NEUTRAL = 3;


	public static int SONAR_NOTIFICATION = 4;

	/**
	 * The one dialog this helper tracks. Listeners that dismiss through this field read it at
	 * click time, so they close whichever dialog was stored last.
	 */
	private static AlertDialog alert_dialog;
	private static final int dialog_theme = R.style.customAlertDialog;

	/**
	 * Skips a null dialog. A BadTokenException, which Android raises when the context's window can
	 * no longer host a dialog, is swallowed so the caller doesn't crash and the dialog just never
	 * appears.
	 */
	private static void showDialog(AlertDialog dialog) {
		if (dialog == null)
			return;
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Closes and forgets the tracked dialog; each dialog method calls this first.
	 * IllegalArgumentException from dismiss, raised when the dialog's window is no longer
	 * attached, is ignored, and the slot is cleared either way so the next call starts empty.
	 */
	public static void hideDialog() {
		if (alert_dialog != null) {
			try {
				alert_dialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			alert_dialog = null;
		}
	}

	/**
	 * Shows a call confirmation built from a custom layout. Yes closes the dialog first and then
	 * passes number to receiver. No only closes it.
	 */
	public static void showCallDialog(Context mContext, String dialogTitle,
			String dialogText, final String number, final GraphicInterface receiver,
			boolean isCancelable) {
		hideDialog();
		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		// Yes and No are views inside this layout rather than the builder's button slots, so
		// tapping them does not close the dialog by itself; each listener calls hideDialog.
		View view = LayoutInflater.from(mContex).inflate(
				R.layout.call_dialog_view, null);

		((TextView) view.findViewById(R.id.txtBody)).setText(dialogText);

		builder.setView(view);
		view.findViewById(R.id.btnYes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing before receiver.call means a dialog the receiver shows is not
						// then closed by this listener.
						hideDialog();
						if (receiver != null)
							receiver.call(number);
					}
				});
		view.findViewById(R.id.btnNo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideDialog();
					}
				});
		// isCancelable governs only the back key; touches outside are refused on the next line.
		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}


	/**
	 * Shows a button-less, non-cancelable progress dialog; it stays until hideDialog runs or
	 * another dialog from here replaces it.
	 */
	public static void showProgress(Context mContext, String dialogTitle,
			String dialogText) {
		hideDialog();
		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		View view = LayoutInflater.from(mContex).inflate(R.layout.prog_view,
				null);
		((TextView) view.findViewById(R.id.txtBody)).setText(dialogText);

		builder.setView(view);
		builder.setCancelable(false);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}

	/**
	 * Like showProgress but left with the builder's default cancelable setting, so the back key
	 * can close it. The dismiss listener fires on every close, including hideDialog and a later
	 * dialog call from this class, and each time runs holder.fakeBack(), so holder must be
	 * non-null.
	 */
	static public void showProgressNoStopUI(Context mContext,
			String dialogTitle, String dialogText, final PlatformSafety holder) {
		hideDialog();
		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		View view = LayoutInflater.from(mContex).inflate(R.layout.prog_view,
				null);
		((TextView) view.findViewById(R.id.txtBody)).setText(dialogText);

		builder.setView(view);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		alert_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				holder.fakeBack();
			}
		});

		showDialog(alert_dialog);
	}

	/**
	 * Two-button alert that runs caller-supplied tasks. A button is added only when its label is
	 * non-null, and its task then runs after the dialog is closed and must be non-null. With both
	 * labels null, only the back key can close the dialog, and only when isCancelable is true.
	 */
	public static void ShowPopup_alert(Context mContext,
			String dialogTitle, String dialogText,String positiveText,String negativeText,
			final Runnable confirmTask,final Runnable cancelTask, boolean isCancelable) {
		hideDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext,dialog_theme));
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogText);
		if(positiveText != null)
		{
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideDialog();
					confirmTask.run();
				}
			});
		}
		if(negativeText != null)
		{
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideDialog();
					cancelTask.run();
				}
			});
		}
		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}
	
	/**
	 * Single-button notice whose button just closes the dialog; nothing is reported back.
	 */
	public static void ShowPopup_alert(Context mContext,String dialogTitle, String dialogText,
			String buttonText, boolean isCancelable) {
		hideDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				mContext, dialog_theme));
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogText);
		builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideDialog();
					}
				});
		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}

	/**
	 * One-button notice that tells receiver when it closes. A null or empty buttonText falls back
	 * to the close string, so passing "" gives a button labelled with R.string.close.
	 */
	public static void ShowPopup_alertCustomButton(Context mContext,String dialogTitle, String dialogText,
			String buttonText, final int popupCode, final Handler receiver, boolean isCancelable) {
		hideDialog();
		final String REALbuttonStr;
		final String defaultButton = mContext.getString(R.string.close);
		if(buttonText == null|| buttonText.length() == 0)
			REALbuttonStr = defaultButton;
		else
			REALbuttonStr = buttonText;

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				mContext, dialog_theme));
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogText);
		builder.setPositiveButton(REALbuttonStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(receiver != null)
				{
					receiver.obtainMessage(popupCode,POSITIVE ,0).sendToTarget();
				}
				// dismiss here leaves the closed dialog referenced by alert_dialog until the next
				// hideDialog.
				dialog.dismiss();
			}
		});
		builder.setCancelable(isCancelable);
		// Cancelling with back sends the same arg1 POSITIVE as pressing the button, so the
		// receiver gets one message and cannot tell the two apart.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(receiver != null)
				{
					receiver.obtainMessage(popupCode,POSITIVE ,0).sendToTarget();
				}
			}
		});
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}

	/**
	 * Same flow as ShowPopup_alertCustomButton with the label fixed to the close string.
	 */
	public static void ShowPopup_alert(Context mContext,String dialogTitle, String dialogText,
			final int popupCode, final Handler receiver, boolean isCancelable) {
		hideDialog();
		final String defaultButton = mContext.getString(R.string.close);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				mContext, dialog_theme));
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogText);
		builder.setPositiveButton(defaultButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(receiver != null)
				{
					receiver.obtainMessage(popupCode,POSITIVE ,0).sendToTarget();
				}
				dialog.dismiss();
			}
		});
		builder.setCancelable(isCancelable);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(receiver != null)
				{
					receiver.obtainMessage(popupCode,POSITIVE ,0).sendToTarget();
				}
			}
		});
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}

	/**
	 * Yes/no question built on question_layout with its answer field hidden and caller-given
	 * labels. The positive button sends POSITIVE with the hidden field's text in obj, the negative
	 * sends NEGATIVE; cancelling with back, when allowed, sends nothing.
	 */
	public static void ShowPopup_askQuestion_NoEditTextWithCustomButtons(Context mContext,
			String dialogTitle, String question, String confirmButton, String cancelButton,
			final int popupCode, final Handler receiver, boolean isCancelable) {
		hideDialog();

		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		View view = LayoutInflater.from(mContex).inflate(
				R.layout.question_layout, null);
		((TextView) view.findViewById(R.id.txtQuestion)).setText(question);

		builder.setView(view);
		final EditText edtAnswer = (EditText) view
				.findViewById(R.id.edtQuestion);
		edtAnswer.setVisibility(View.GONE);

		builder.setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (receiver != null) {
					Message msg = receiver.obtainMessage(popupCode, POSITIVE, 0);
					msg.obj = edtAnswer.getText().toString();
					msg.sendToTarget();
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (receiver != null) {
					receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
				}
				dialog.dismiss();
			}
		});

		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);

		showDialog(alert_dialog);
	}

	public static void ShowPopup_askQuestion_NoEditText(Context mContext,
			String dialogTitle, String question, final int popupCode,
			final Handler receiver, boolean isCancelable) {
		hideDialog();

		// btnCancelStr holds the yes string and labels the positive button, which sends POSITIVE;
		// btnOkStr holds the no string for the negative button, which sends NEGATIVE.
		String btnCancelStr = mContext.getString(R.string.yes);
		String btnOkStr = mContext.getString(R.string.no);

		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		View view = LayoutInflater.from(mContex).inflate(
				R.layout.question_layout, null);
		((TextView) view.findViewById(R.id.txtQuestion)).setText(question);

		builder.setView(view);
		final EditText edtAnswer = (EditText) view
				.findViewById(R.id.edtQuestion);
		edtAnswer.setVisibility(View.GONE);

		builder.setPositiveButton(btnCancelStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (receiver != null) {
							Message msg = receiver.obtainMessage(popupCode,
									POSITIVE, 0);
							msg.obj = edtAnswer.getText().toString();
							msg.sendToTarget();
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(btnOkStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (receiver != null) {
					receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
				}
				dialog.dismiss();
			}
		});

		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}

	/**
	 * Hides the soft keyboard using the window token of the given view; nothing happens when the
	 * view is null.
	 */
	private static void hideKeyboard(View currentFocus,Context context){
		if (currentFocus != null) {
		    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	


	/**
	 * Two-field dialog whose confirm button validates before closing. forceVerify attaches
	 * QuestionTextWathcer to both fields and requires them to match; forceFillData requires both
	 * to be non-empty. A confirmed answer goes out as an AnswerFor2LineQuestion in obj with the
	 * status in arg2, and the other button sends NEGATIVE and closes.
	 */
	public static void ShowPopup_2PartQuesion(final Context mContext,
			String dialogTitle, String question,
			String btnFirstAnswerStr, String btnSecondAnswerStr,
			final int popupCode, final Handler receiver, boolean isCancelable,
			final boolean forceFillData,final boolean forceVerify
			,final AnswerFor2LineQuestion oldAnswer) {
		hideDialog();

		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		View view = LayoutInflater.from(mContex).inflate(
				R.layout.question_2_lines_layout, null);
		((TextView) view.findViewById(R.id.txtQuestion)).setText(question);

		builder.setView(view);
		final EditText edtAnswer = (EditText) view
				.findViewById(R.id.edtQuestion);
		final EditText edtAnswer_verify = (EditText) view
				.findViewById(R.id.edtQuestion_verify);

		// Each QuestionTextWathcer is handed its field; the instances are not kept here.
		if(forceVerify){
			new QuestionTextWathcer(edtAnswer);
			new QuestionTextWathcer(edtAnswer_verify);
		}

		edtAnswer_verify.setHint(R.string.change_pass_hint);
		// oldAnswer, when given, pre-fills both fields so an earlier entry can be edited again.
		if (oldAnswer != null) {
			edtAnswer.setText(oldAnswer.getLine1());
			edtAnswer_verify.setText(oldAnswer.getLine2());
		}
		//DON'T CHANGE (NEGATIVE and POSITIVE)
		//sending POSITIVE on POSITIVE button
		if(Constants.IS_LACAJA || Constants.IS_ARGENTINA)
		{
			// In these two builds the buttons swap slots: the second-answer label sits in the
			// positive slot and sends NEGATIVE, while the first-answer label sits in the negative
			// slot and carries the validated confirm. Message codes follow the meaning, not the
			// slot, so receivers need no per-build logic.
			builder.setPositiveButton(btnSecondAnswerStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
					}
					dialog.dismiss();
				}
			});
			//sending POSITIVE on NEGATIVE button
			builder.setNegativeButton(btnFirstAnswerStr, new DialogInterface.OnClickListener() {
				// Empty because this button's real handler is installed after show and replaces
				// it.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} 
		else 
		{
			builder.setPositiveButton(btnFirstAnswerStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.setNegativeButton(btnSecondAnswerStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
					}
					dialog.dismiss();
				}
			});
		}

		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);

		showDialog(alert_dialog);

		// AlertDialog buttons exist only once the dialog has been shown, so the confirm button is
		// fetched after showDialog.
		Button leftRightButtons;
		if(Constants.IS_LACAJA || Constants.IS_ARGENTINA)
			leftRightButtons = alert_dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		else
			leftRightButtons = alert_dialog.getButton(DialogInterface.BUTTON_POSITIVE);

		// Setting the button's View listener replaces AlertDialog's own click handling, which
		// would dismiss automatically, so the dialog stays open until this code calls dismiss.
		leftRightButtons.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int resultIfError = MISSING_INPUT;
						String answer1 = edtAnswer.getText().toString();
						String answer2 = edtAnswer_verify.getText().toString();

						if (answer1 != null && answer2 != null)
							resultIfError = INPUT_OK;

						if (answer1.length() == 0|| answer2.length() == 0)
							resultIfError = MISSING_INPUT;

						// Status is worked out in order: both fields filled gives INPUT_OK, then
						// unequal text turns it into MISMACH_INPUT. For example "abc" and "abd"
						// give MISMACH_INPUT, while "abc" and "" give MISSING_INPUT because the
						// match test runs only on INPUT_OK.
						if ((resultIfError == INPUT_OK)&& (answer1.equals(answer2) == false))
							resultIfError = MISMACH_INPUT;

						//Case password and verification do not match
						if (forceVerify && (resultIfError == MISMACH_INPUT))
						{
							//When Password answer is mast, we need to update UI for 
							//password not match.
							edtAnswer_verify.setTextColor(Color.RED);
							// With forceVerify, a mismatch turns the second field's text red,
							// shows this toast and leaves the dialog open for another try.
							Toast.makeText(mContext, R.string.password_not_match, Toast.LENGTH_SHORT).show();
						} 
						else 
						{
							// With forceFillData, each empty field gets a red hint and the dialog
							// stays open. Otherwise any status, including MISSING_INPUT, or a
							// mismatch without forceVerify, is sent in arg2 and the dialog closes.
							if (forceFillData && (resultIfError == MISSING_INPUT)) {
								if (answer1 == null || answer1.length() == 0) {
									edtAnswer.setHintTextColor(Color.RED);
								}

								if (answer2 == null || answer2.length() == 0) {
									edtAnswer_verify.setHintTextColor(Color.RED);
								}

							} else {
								if (receiver != null)
								{
									Message message = receiver.obtainMessage(popupCode,POSITIVE, resultIfError);
									AnswerFor2LineQuestion retValue = new AnswerFor2LineQuestion();
									retValue.setLine1(answer1);
									retValue.setLine2(answer2);
									message.obj = retValue;
									message.sendToTarget();
									// The keyboard is hidden only on this path, after a receiver
									// got the answer.
									hideKeyboard(edtAnswer, mContext);
								}
								// Dismisses through the static slot, which at click time holds the
								// most recently stored dialog.
								alert_dialog.dismiss();
							}
						}
					}
				});
	}

	/**
	 * First and last name entry on the two-line layout. Both names are required on every call: an
	 * empty field turns its hint red and keeps the dialog open, so a sent message always carries
	 * INPUT_OK in arg2. Button placement per build matches ShowPopup_2PartQuesion.
	 */
	public static void ShowPopup_newContact(Context mContext,
			String dialogTitle, String question,
			String btnFirstAnswerStr, String btnSecondAnswerStr,
			final int popupCode, final Handler receiver, boolean isCancelable,
			final AnswerFor2LineQuestion oldAnswer) {
		hideDialog();

		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		View view = LayoutInflater.from(mContex).inflate(
				R.layout.question_2_lines_layout, null);
		((TextView) view.findViewById(R.id.txtQuestion)).setText(question);

		builder.setView(view);
		final EditText edtAnswer = (EditText) view
				.findViewById(R.id.edtQuestion);
		final EditText edtAnswer_verify = (EditText) view
				.findViewById(R.id.edtQuestion_verify);

		edtAnswer.setHint(R.string.contact_first_name);
		edtAnswer_verify.setHint(R.string.contact_last_name);
		if (oldAnswer != null) {
			edtAnswer.setText(oldAnswer.getLine1());
			edtAnswer_verify.setText(oldAnswer.getLine2());
		}
		//DON'T CHANGE (NEGATIVE and POSITIVE)
		//sending POSITIVE on POSITIVE button
		if(Constants.IS_LACAJA || Constants.IS_ARGENTINA)
		{
			builder.setPositiveButton(btnSecondAnswerStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
					}
					dialog.dismiss();
				}
			});
			//sending POSITIVE on NEGATIVE button
			builder.setNegativeButton(btnFirstAnswerStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			builder.setPositiveButton(btnFirstAnswerStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.setNegativeButton(btnSecondAnswerStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
					}
					dialog.dismiss();
				}
			});
		}

		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);

		showDialog(alert_dialog);

		Button leftRightButtons;
		if(Constants.IS_LACAJA || Constants.IS_ARGENTINA)
			leftRightButtons = alert_dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		else
			leftRightButtons = alert_dialog.getButton(DialogInterface.BUTTON_POSITIVE);

		// Installed after show, as in the two-part question, so a missing name keeps the dialog
		// open.
		leftRightButtons.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int resultIfError = INPUT_OK;
				String answer1 = edtAnswer.getText().toString();
				String answer2 = edtAnswer_verify.getText().toString();

				if (answer1 != null && answer2 != null)
					resultIfError = INPUT_OK;

				// For example first name "x" with an empty last name gives MISSING_INPUT and turns
				// only the last-name hint red.
				if (answer1.length() == 0|| answer2.length() == 0)
					resultIfError = MISSING_INPUT;

				if (resultIfError == MISSING_INPUT) {
					if (answer1 == null || answer1.length() == 0) {
						edtAnswer.setHintTextColor(Color.RED);
					}
					if (answer2 == null || answer2.length() == 0) {
						edtAnswer_verify.setHintTextColor(Color.RED);
					}
				} else {
					if (receiver != null) {
						Message message = receiver.obtainMessage(popupCode,POSITIVE, resultIfError);
						AnswerFor2LineQuestion retValue = new AnswerFor2LineQuestion();
						retValue.setLine1(answer1);
						retValue.setLine2(answer2);
						message.obj = retValue;
						message.sendToTarget();
						hideKeyboard(edtAnswer, mContext);
					}
					alert_dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Reuses the two-line layout. Without hasPassword the second field is hidden, and only the
	 * parameter is required.
	 */
	public static void ShowPopup_CommandWithParams(Context mContext,
			String dialogTitle, String question,String hint,String helperText,int inputType,
			final int popupCode, final Handler receiver, boolean isCancelable
			,boolean hasPassword) {
		hideDialog();
		// btnCancelStr holds the confirm label and btnOkStr the cancel label; the buttons below
		// use them by those meanings.
		String btnCancelStr = mContext.getString(R.string.confirm);
		String btnOkStr = mContext.getString(R.string.cancel);

		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		View view = LayoutInflater.from(mContex).inflate(
				R.layout.question_2_lines_layout, null);
		((TextView) view.findViewById(R.id.txtQuestion)).setText(question);

		TextView questionPassword = (TextView)view.findViewById(R.id.txtQuestionVerify);
		TextView helperLbl = (TextView) view.findViewById(R.id.txtHelperQuestion);
		// The helper label is made visible only for non-empty helperText; otherwise it keeps the
		// layout's own visibility.
		if(helperText != null && helperText.length() > 0)
		{
			helperLbl.setVisibility(View.VISIBLE);
			helperLbl.setText(helperText);
		}

		builder.setView(view);
		final EditText edtAnswer = (EditText) view
				.findViewById(R.id.edtQuestion);
		final EditText edtAnswer_verify = (EditText) view
				.findViewById(R.id.edtQuestion_verify);

		edtAnswer.setHint(hint);
		// inputType goes straight to EditText.setInputType, so the caller picks the keyboard, such
		// as numeric, for the parameter field.
		edtAnswer.setInputType(inputType);
		if(hasPassword == false)
		{
			questionPassword.setVisibility(View.GONE);
			edtAnswer_verify.setVisibility(View.GONE);
		} else {
			edtAnswer_verify.setHint(mContext.getString(R.string.passwordHint));
			questionPassword.setVisibility(View.VISIBLE);
			questionPassword.setText(mContext.getString(R.string.enter_password));
		}

		// Same per-build slot swap as ShowPopup_2PartQuesion: cancel sends NEGATIVE from whichever
		// slot it sits in, and confirm gets its handler after show.
		if(Constants.IS_LACAJA || Constants.IS_ARGENTINA)
		{
			builder.setPositiveButton(btnOkStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(btnCancelStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			builder.setPositiveButton(btnCancelStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.setNegativeButton(btnOkStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
					}
					dialog.dismiss();
				}
			});
		}

		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);

		showDialog(alert_dialog);

		Button leftRightButtons;
		if(Constants.IS_LACAJA || Constants.IS_ARGENTINA)
			leftRightButtons = alert_dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		else
			leftRightButtons = alert_dialog.getButton(DialogInterface.BUTTON_POSITIVE);

		// Unlike the other two-line dialogs, this confirm never keeps the dialog open:
		// MISSING_INPUT is sent in arg2 and the dialog closes, so the receiver must check arg2.
		leftRightButtons.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int resultIfError = INPUT_OK;
				String answer1 = edtAnswer.getText().toString();
				String answer2 = edtAnswer_verify.getText().toString();

				if (answer1 != null && answer2 != null)
					resultIfError = INPUT_OK;

				// For example hasPassword false, parameter "5" and hidden field "" give INPUT_OK;
				// hasPassword true with the same input gives MISSING_INPUT.
				if (answer1.length() == 0 || (hasPassword && answer2.length() == 0))
					resultIfError = MISSING_INPUT;

				if (receiver != null) {
					Message message = receiver.obtainMessage(popupCode,POSITIVE, resultIfError);
					AnswerFor2LineQuestion retValue = new AnswerFor2LineQuestion();
					retValue.setLine1(answer1);
					retValue.setLine2(answer2);
					message.obj = retValue;
					message.sendToTarget();
					hideKeyboard(edtAnswer, mContext);
				}
				alert_dialog.dismiss();
			}
		});
	}

	/**
	 * Single-field entry with an optional starting value. Confirm sends the field text in obj with
	 * arg1 POSITIVE, and cancel sends NEGATIVE. In the two swapped builds cancel takes the
	 * positive slot and confirm the negative one, with the same message codes.
	 */
	public static void ShowPopup_fillData(Context mContext, String dialogTitle,
			String question, String initValue, String hint,
			final int popupCode, final Handler receiver, boolean isCancelable) {
		hideDialog();
		String btnCancelStr = mContext.getString(R.string.confirm);
		String btnOkStr = mContext.getString(R.string.cancel);

		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		View view = LayoutInflater.from(mContex).inflate(
				R.layout.fill_data_layout, null);
		((TextView) view.findViewById(R.id.txtQuestion)).setText(question);

		builder.setView(view);
		final EditText edtAnswer = (EditText) view
				.findViewById(R.id.edtQuestion);
		edtAnswer.setHint(hint);
		// A null initValue leaves the field empty so the hint shows.
		if (initValue != null) {
			edtAnswer.setText(initValue);
		}
		
		//Don't Change POSITIVE code
		if(Constants.IS_LACAJA || Constants.IS_ARGENTINA)
		{
			//POSITIVE BUTOON
			builder.setPositiveButton(btnOkStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
					}
					dialog.dismiss();
				}
			});
			
			//NEGATIVE BUTTON
			builder.setNegativeButton(btnCancelStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						Message msg = receiver.obtainMessage(popupCode,	POSITIVE, 0);
						msg.obj = edtAnswer.getText().toString();
						msg.sendToTarget();
						hideKeyboard(edtAnswer, mContext);
					}
					dialog.dismiss();
				}
			});
		} else {
			//POSITIVE BUTTON
			builder.setPositiveButton(btnCancelStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						Message msg = receiver.obtainMessage(popupCode,	POSITIVE, 0);
						msg.obj = edtAnswer.getText().toString();
						msg.sendToTarget();
						hideKeyboard(edtAnswer, mContext);
					}
					dialog.dismiss();
				}
			});
			
			//NEGATIVE BUTTON
			builder.setNegativeButton(btnOkStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (receiver != null) {
						receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
					}
					dialog.dismiss();
				}
			});
		}

		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);

		showDialog(alert_dialog);
	}

	/**
	 * Free-text question on question_layout with its answer field visible; messages and the
	 * per-build slot swap match ShowPopup_fillData, without a hint or starting value.
	 */
	public static void ShowPopup_askQuestion(Context mContext,
			String dialogTitle, String question, final int popupCode,
			final Handler receiver, boolean isCancelable) {
		hideDialog();

		String btnCancelStr = mContext.getString(R.string.confirm);
		String btnOkStr = mContext.getString(R.string.cancel);

		ContextThemeWrapper mContex = new ContextThemeWrapper(mContext,
				dialog_theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
		builder.setTitle(dialogTitle);

		View view = LayoutInflater.from(mContex).inflate(
				R.layout.question_layout, null);
		((TextView) view.findViewById(R.id.txtQuestion)).setText(question);

		builder.setView(view);
		final EditText edtAnswer = (EditText) view
				.findViewById(R.id.edtQuestion);

		if(Constants.IS_LACAJA || Constants.IS_ARGENTINA)
		{
			builder.setPositiveButton(btnOkStr, 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if (receiver != null) 
							{
								receiver.obtainMessage(popupCode,NEGATIVE, 0).sendToTarget();
							}
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(btnCancelStr,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which) 
						{
							if (receiver != null) 
							{
								Message msg = receiver.obtainMessage(popupCode,POSITIVE, 0);
								msg.obj = edtAnswer.getText().toString();
								msg.sendToTarget();
								hideKeyboard(edtAnswer, mContext);
							}
							dialog.dismiss();
						}
					});
		} 
		else 
		{
			builder.setPositiveButton(btnCancelStr,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							if (receiver != null)
							{
								Message msg = receiver.obtainMessage(popupCode,POSITIVE, 0);
								msg.obj = edtAnswer.getText().toString();
								msg.sendToTarget();
								hideKeyboard(edtAnswer, mContext);
							}
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(btnOkStr,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,	int which)
						{
							if (receiver != null) 
							{
								receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
							}
							dialog.dismiss();
						}
					});
		}
		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}

	/**
	 * Tapping a list item sends POSITIVE with the item's index in arg2, so the third item gives 2.
	 * The lone button, labelled with the cancel string, sends NEGATIVE.
	 */
	public static void ShowPopup_signleChoseList(Context mContext,
			String dialogTitle, String[] items, final int popupCode,
			final Handler receiver, boolean isCancelable) {
		hideDialog();
		final String btnOkStr = mContext.getString(R.string.cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext,dialog_theme));
		builder.setTitle(dialogTitle);

		builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (receiver != null) 
						{
							receiver.obtainMessage(popupCode,POSITIVE, which).sendToTarget();
						}
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(btnOkStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (receiver != null)
						{
							receiver.obtainMessage(popupCode, NEGATIVE, 0).sendToTarget();
						}
						dialog.dismiss();
					}
				});
		builder.setCancelable(isCancelable);
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}

	/**
	 * Writes names from R.array.day_of_week into the row's children, which must all be TextViews,
	 * and needs at least as many names as children. When the LTR string equals "YES" the order is
	 * reversed: with seven children, name 0 goes to child 6 and name 6 to child 0; otherwise name
	 * i goes to child i.
	 */
	public static void initDaysTtlFromResource(TableRow row, boolean statetNiwWeek)
	{
		int size = row.getChildCount();
		String dayName[] = IturanApp.getInstance().getResources().getStringArray(R.array.day_of_week);
		String LTR = IturanApp.getInstance().getString(R.string.LTR);
		if((LTR != null)&&(LTR.equals("YES")))
		{
			for(int i = 0 ; i < size ; i++)
				((TextView)row.getChildAt(size - 1 - i)).setText(dayName[i]);
		}
		else
		{
			for(int i = 0 ; i < size ; i++)
				((TextView)row.getChildAt(i)).setText(dayName[i]);
		}
	}
	
	/**
	 * Records a percent width on a ConstraintSet created here for each button whose bit is on in
	 * mask: 4 for positive, 2 for negative, 1 for neutral.
	 */
	private static void updatebuttonsSizes(Context mContext, TextView mPositive, 
			 TextView mNegative,TextView mNeutral,byte mask,float percent)
	{
		ConstraintSet constraintSet = new ConstraintSet();
	    if ((mask & 4)> 0)
	    {
	        constraintSet.constrainPercentWidth(mPositive.getId(), percent);
	    }
	    if ((mask & 2) > 0)
	    {
	        constraintSet.constrainPercentWidth(mNegative.getId(), percent);
	    }
	    if ((mask & 1) > 0)
	    {
	        constraintSet.constrainPercentWidth(mNeutral.getId(), percent);
	    }
	}


	/**
	 * Three-button dialog drawn from a custom layout, where a button with a null or empty label is
	 * hidden. Each shown button sends POSITIVE, NEGATIVE or NEUTRAL and closes the dialog;
	 * cancelling with back sends POSITIVE.
	 */
	public static void ShowPopupThreeQuestions(final Context mContext,
			String dialogTitle, String dialogText,
			final String btnPositiveStr, final String btnNegativeStr,final String btnNeutralStr,
			final int popupCode, final Handler receiver, boolean isCancelable) {
		hideDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext,dialog_theme));
		// The title and message go into the layout's own views, not the builder, since the layout
		// draws its own header and buttons.
		View view = LayoutInflater.from(mContext).inflate(R.layout.three_question_dialog, null);
		builder.setView(view);
		((TextView)view.findViewById(R.id.popuptitle)).setText(dialogTitle);
		((TextView)view.findViewById(R.id.popupmsg)).setText(dialogText);
		
		TextView btnPositive = (TextView)view.findViewById(R.id.popupButtonPositive);
		TextView btnNegative = (TextView)view.findViewById(R.id.popupButtonNegative);
		TextView btnNatural = (TextView)view.findViewById(R.id.popupButtonNatural);
		// Starts by assuming three buttons at a third of the width each, with mask 7 for all three
		// bits; each missing label clears its bit and widens the share.
		float updatePercent = 0.33f;
		byte buttonsMask = 7;
		if((btnPositiveStr != null) && (btnPositiveStr.length() > 0))
		{
			btnPositive.setText(btnPositiveStr);
			btnPositive.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					if(receiver != null)
						receiver.obtainMessage(popupCode,POSITIVE, 0).sendToTarget();
					// Layout buttons don't close the dialog on their own, so each listener
					// dismisses it through the static slot.
					alert_dialog.dismiss();
				}
			});
		} else {
			// With no positive button, mask 3 keeps negative and neutral at half width each.
			updatePercent = 0.5f;
			buttonsMask = 3;
			btnPositive.setVisibility(View.GONE);
			view.findViewById(R.id.popupButtonPositiveLine).setVisibility(View.GONE);
		}

		if((btnNegativeStr != null) && (btnNegativeStr.length() > 0))
		{
			btnNegative.setText(btnNegativeStr);
			btnNegative.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(receiver != null)
						receiver.obtainMessage(popupCode,NEGATIVE, 0).sendToTarget();
					alert_dialog.dismiss();
				}
			});
		}else {
			btnNegative.setVisibility(View.GONE);
			// A second missing button lifts the share from 0.5 to 1. For example, with only
			// positive labelled, 0.33 becomes 0.5 here and 1 at the neutral check, and the mask
			// goes from 7 to 5 to 4.
			updatePercent = (updatePercent < 0.5f)?0.5f:1f;
			buttonsMask ^= 2;
			view.findViewById(R.id.popupButtonNegativeLine).setVisibility(View.GONE);
		}

		if((btnNeutralStr != null) && (btnNeutralStr.length() > 0))
		{
			btnNatural.setText(btnNeutralStr);
			btnNatural.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(receiver != null)
						receiver.obtainMessage(popupCode,NEUTRAL, 0).sendToTarget();
					alert_dialog.dismiss();
				}
			});
		}else {
			btnNatural.setVisibility(View.GONE);
			updatePercent = (updatePercent < 0.5f)?0.5f:1f;
			buttonsMask ^= 1;
		}

		updatebuttonsSizes(mContext,btnPositive,btnNegative,btnNatural,buttonsMask,updatePercent);

		builder.setCancelable(isCancelable);
		// Cancelling sends POSITIVE, the same code as the positive button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(receiver != null)
					receiver.obtainMessage(popupCode,POSITIVE ,0).sendToTarget();

			}
		});
		alert_dialog = builder.create();
		alert_dialog.setCanceledOnTouchOutside(false);
		showDialog(alert_dialog);
	}
	
	/**
	 * When IS_ARGENTINA is false, this only shows message as a short toast if a context is given,
	 * then returns. Otherwise it posts a system notification built on the application instance,
	 * and mContext is not used.
	 */
	public static void createNotification(String title,String message,int myCode,Context mContext)
	{
		if(Constants.IS_ARGENTINA == false)
		{
			if(mContext != null)
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			return;
		}

		NotificationCompat.Builder mBuilder = 
				new NotificationCompat.Builder(IturanApp.getInstance())
				.setSmallIcon(R.drawable.big_icon)
				.setContentTitle(title)
				.setContentText(message);
		Intent resultIntent = new Intent(IturanApp.getInstance(), MainActivity.class);
		// The extra key is myCode as text, so myCode 4 puts true under "4", marking which
		// notification the intent came from.
		resultIntent.putExtra(String.valueOf(myCode), true);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(IturanApp.getInstance(),0,resultIntent, 0);
		// Tapping opens MainActivity through this intent; the notification is then posted with
		// myCode as its id, so a later one with the same code replaces it.
		mBuilder.setContentIntent(resultPendingIntent);
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = 
				(NotificationManager) IturanApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(myCode, mBuilder.build());
	}
}
