/*
 * Gives each screen activity one layout with a fragment_container, and fills it with the fragment
 * that createFragment returns, passing the intent's extras to that fragment as its arguments.
 */
package com.calrerio.smart_analysis_lite.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;

/**
 * The shortest host of one fragment: the intent's extras become the fragment's arguments.
 * The activities that the app starts for its screens extend it.
 */
public abstract class FragmentHostActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        // On recreation the fragment manager restores the earlier fragment itself, so adding one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            showFragment(createFragment());
        }
    }

    protected void showFragment(Fragment fragment) {
        // Without extras the arguments are null. The replace is not added to the back stack, so
        // Back leaves the activity instead of returning to an earlier fragment.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // If either the manager or the view is null, nothing happens.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
