/*
 * Runnable that shows the sign-in fragment's login error, reaching the fragment through the
 * callback's login task.
 */
package com.calrerio.smart_analysis_lite.fragments.users_management;

class ShowLoginErrorRunnable implements Runnable {
    final UserQueryCallback callback;

    ShowLoginErrorRunnable(UserQueryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.loginTask.fragment.showLoginError();
    }
}
