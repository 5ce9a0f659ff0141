/*
 * Decides from a parsed server answer whether a password change is required. It can also unwind
 * the activity's fragment back stack and ask MainActivity to show a change-password dialog.
 * Callers check the answer first, then pass the resulting type to one of the revert methods.
 */
package com.quavatia.ituranbaseproj.utils;

import android.app.Activity;
import android.app.FragmentManager;

import com.quavatia.ituranbaseproj.MainActivity;

import java.util.HashMap;

public class PasswordChangedHelper {

    /**
     * Action codes; they are not final. checkIfAnswerContinansPassChange returns only
     * CHANGE_PASSWORD or DO_NOTHING.
     */
    public static int CHANGE_PASSWORD = 1;
    public static int REMOVE_USER = 2;
    public static int DO_NOTHING = 0;

    /**
     * Matches only the String "true". A Boolean true stored under the key fails, because
     * String.equals(Boolean) is false; a null map also gives DO_NOTHING.
     */
    public static int checkIfAnswerContinansPassChange(HashMap<String, Object> answerResponse) {
        if (answerResponse == null) {
            return DO_NOTHING;
        }
        if (answerResponse.containsKey("HasToChangePassword") &&
                "true".equals(answerResponse.get("HasToChangePassword"))) {
            return CHANGE_PASSWORD;
        }
        return DO_NOTHING;
    }

    public static void revertFragmentBackToLogin(Activity activity, int changePasswordType) {
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        int size = fm.getBackStackEntryCount();
        // The count is taken once, and each popBackStackImmediate removes one entry at once, so n
        // iterations empty a stack of n.
        for (int i = 0; i < size; ++i) {
            fm.popBackStackImmediate();
        }
        // For any other Activity type, the stack is cleared but no dialog is shown.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showChangePassDialog(changePasswordType);
        }
    }

    /**
     * Same unwinding as revertFragmentBackToLogin, ending in the ForAna dialog variant on
     * MainActivity.
     */
    public static void revertFragmentBackToLoginForAna(Activity activity, int changePasswordType) {
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        int size = fm.getBackStackEntryCount();
        for (int i = 0; i < size; ++i) {
            fm.popBackStackImmediate();
        }
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showChangePassDialogForAna(changePasswordType);
        }
    }
}
