/*
 * Completes a login after the token exchange by handling the CheckUserLoginQuery reply. A reply
 * with exactly one remote user either finishes the login for a user already in the local database,
 * storing a session from the fragment's token fields, or builds a local User from the remote data
 * and typed credentials and hands it to UserSignUpTask. Zero or several users, missing data, a
 * null response and a network failure all end in the fragment's login error dialog.
 */
package com.calrerio.smart_analysis_lite.fragments.users_management;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import analysis.AppUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apollographql.apollo.exception.ApolloException;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;

import it.welnolia.CheckUserLoginQuery;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;

class UserQueryCallback extends ApolloCall.Callback<CheckUserLoginQuery.Data> {
    /**
     * Gives access to the typed credentials, the user slot and, through fragment, to the shared
     * tokens, database and dialog.
     */
    final SignInFragment.UserLoginTask loginTask;

    UserQueryCallback(SignInFragment.UserLoginTask task) {
        super();
        loginTask = task;
    }

    @Override
    public void onFailure(ApolloException e) {
        Log.e("UserLoginTask", e.getMessage(),e);
        // Posts ShowLoginErrorRunnable, and showLoginError posts once more, so the dialog work
        // runs on the main thread.
        loginTask.fragment.mainHandler.post(new ShowLoginErrorRunnable(this));
    }

    @Override
    public void onResponse(Response<CheckUserLoginQuery.Data> response) {
        if (response != null) {
            if (response.data() != null) {
                // Collects the remote profile for the debug log; it stays empty when the user
                // count is not one.
                StringBuffer sb = new StringBuffer();

                // Exactly one match is required; a list of zero users also takes the else branch
                // below.
                if (response.data().users().size() == 1) {
                    CheckUserLoginQuery.User2 user = response.data().users().get(0);
                    sb.append("\n- USER INFO:");
                    sb.append("\n----- id: " + user.id());
                    sb.append("\n----- first name: " + user.firstName());
                    sb.append("\n----- last name: " + user.lastName());
                    sb.append("\n----- username: " + user.username());
                    sb.append("\n----- email: " + user.email());
                    sb.append("\n----- role: " + user.role());
                    sb.append("\n");

                    // Looks up the username as typed, not the one the server returned.
                    loginTask.user = loginTask.fragment.dbSource.getUserByUsername(loginTask.username);
                    if (loginTask.user != null) {
                        // User already exists in the local database
                        Session session = new Session(loginTask.user.getmId(), AppUtils.getCurrentTimestamp(),
                                loginTask.fragment.accessToken, loginTask.fragment.expiresIn,
                                loginTask.fragment.tokenType, loginTask.fragment.scope,
                                loginTask.fragment.refreshToken);
                        // The session pairs the local user id with the tokens stored by login().
                        loginTask.fragment.dbSource.insertSession(session);

                        loginTask.fragment.country = AppUtils.getCountryCode(loginTask.fragment.getActivity(), loginTask.username);
                        // Only a detected, different country is written: stored "IT" with detected
                        // "DE" is updated, while an empty detection keeps "IT".
                        if (!"".equals(loginTask.fragment.country) && !loginTask.user.getCountry().equals(loginTask.fragment.country)) {
                            // If country has been correctly detected and it is different from the user's country in the local users table,
                            // then update that information in the local table.
                            loginTask.user.setCountry(loginTask.fragment.country);
                            loginTask.fragment.dbSource.updateCountry(loginTask.user, session.getmUserId());
                        }

                        // Settings are loaded into preferences before the activity closes.
                        AppUtils.loadUserSettings(loginTask.fragment.dbSource, loginTask.fragment.preferences, loginTask.fragment.getActivity());
                        try {
                            if (loginTask.fragment.progressDialog.isShowing()) {
                                loginTask.fragment.progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Toggle the soft keyboard
                        InputMethodManager imm = (InputMethodManager) loginTask.fragment.getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        // Broadcast the successful login
                        Intent intent = new Intent("LOGIN_SUCCESSFUL_INTENT_FILTER");
                        LocalBroadcastManager.getInstance(loginTask.fragment.getActivity()).sendBroadcast(intent);

                        loginTask.fragment.getActivity().finish(); // Close the activity
                    } else {
                        String regTime = AppUtils.getRegistrationTime();
                        loginTask.fragment.country = AppUtils.getCountryCode(loginTask.fragment.getActivity(), loginTask.username);
                        // The id 0 is replaced by the database id once UserSignUpTask re-reads the
                        // inserted row; the password is the one typed.
                        User user_1 = new User(0, user.firstName(), user.lastName(), loginTask.username, "", user.email(), loginTask.password, AppUtils.getCurrentTimestamp(), regTime, "", user.id(), user.role(), "{}", loginTask.fragment.country, "{}", "", "");
                        // The qualified new creates the inner task for this fragment; its
                        // constructor starts the database insert.
                        loginTask.fragment.signUpTask = loginTask.fragment.new UserSignUpTask(user_1);
                    }
                } else {
                    // The message says more than one, but zero users also reach here.
                    Log.e("UserLoginTask", "ERROR: more than 1 user returned");
                    loginTask.fragment.showLoginError();
                }

                Log.d("UserLoginTask", sb.toString());
            } else {
                Log.e("UserLoginTask", "ERROR: empty body response");
                loginTask.fragment.showLoginError();
            }
        } else {
            Log.e("UserLoginTask", "ERROR: empty response");
            loginTask.fragment.showLoginError();
        }
    }
}
