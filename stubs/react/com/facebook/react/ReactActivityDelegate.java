/*
 * Stand-in for React Native's ReactActivityDelegate: instead of a React root view it shows a plain
 * view that names the main component.
 */
package com.facebook.react;

import android.app.Activity;
import android.widget.TextView;

public class ReactActivityDelegate {

    private final Activity activity;

    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    void onCreate() {
        TextView rootView = new TextView(activity);
        rootView.setText("React Native component: " + mainComponentName);
        activity.setContentView(rootView);
    }
}
