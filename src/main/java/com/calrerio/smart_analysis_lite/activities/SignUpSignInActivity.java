package com.calrerio.smart_analysis_lite.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.users_management.SignInFragment;
import com.calrerio.smart_analysis_lite.fragments.users_management.SignUpFragment;

/**
 * Hosts the sign-in form first; the switch buttons of the two forms (android:onClick) swap it for
 * the sign-up form and back. Both fragments finish this activity when they are done.
 */
public class SignUpSignInActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new SignInFragment();
    }

    /**
     * Public, with a View parameter, so android:onClick in the layouts can find these methods.
     * Each switch builds a new form, so anything typed in the other form is dropped, and Back
     * finishes the activity instead of going to the other form.
     */
    public void showSignUp(View view) {
        showFragment(new SignUpFragment());
    }

    public void showSignIn(View view) {
        showFragment(new SignInFragment());
    }
}
