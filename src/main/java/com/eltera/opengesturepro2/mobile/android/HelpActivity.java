/*
 * Shows the help text under a custom title bar, with a "don't show again" checkbox and a continue
 * button. The extras in the launching intent decide the layout: when extras exist and
 * key_is_first_time is false or absent, the scroll view fills the screen and both controls are
 * hidden. With no extras at all, or the key set to true, both controls stay. The checkbox writes
 * to key_is_help_display in the private preferences file, and continue only finishes the activity.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Activity will display the contents of the help message box
 */

public class HelpActivity extends Activity {

    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects feature requests after
        // content is added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.help_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set the title for the screen
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.val_help_title));

        Bundle extras = this.getIntent().getExtras();
        // Get the shared preferences
        final SharedPreferences prefs = getSharedPreferences(
                getString(R.string.val_shared_preferences), Context.MODE_PRIVATE);
        // One editor is shared by the checkbox listener, and each change is committed immediately.
        final SharedPreferences.Editor editor = prefs.edit();

        final CheckBox showHelp;
        showHelp = (CheckBox) findViewById(R.id.show_help);

        ScrollView scrollbar;
        Button btnContinue;

        scrollbar = (ScrollView) findViewById(R.id.help_scrollbar);
        btnContinue = (Button) findViewById(R.id.og_continue);

        if (extras != null && !extras.getBoolean(getString(R.string.key_is_first_time))) {

            scrollbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));

            showHelp.setVisibility(View.GONE);

            btnContinue.setVisibility(View.GONE);
        }

        showHelp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // A checked box means "don't show", so the stored value is its inverse: checked
                // saves false.
                editor.putBoolean(getString(R.string.key_is_help_display),
                        !isChecked);

                editor.commit();
            }

        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }

        });

    }

}
