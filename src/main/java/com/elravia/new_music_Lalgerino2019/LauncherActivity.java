/*
 * Builds a ListView in code, with no layout file, from the titles in TITLES, and opens the class
 * in SCREENS at the tapped row. The two arrays are parallel: row i shows TITLES[i] and starts
 * SCREENS[i], so both must keep the same length and order.
 */
package com.elravia.new_music_Lalgerino2019;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by their titles and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * Each entry is started as an activity through an explicit Intent, and its position must match
     * the title at the same index in TITLES.
     */
    static final Class<?>[] SCREENS = {
            Audio571668.class,
            Audio571669.class,
            Audio571670.class,
            Audio571671.class,
            Audio571672.class,
            Audio571673.class,
            Audio571674.class,
            Audio571675.class,
            Audio571677.class,
            Audio571678.class,
            Audio571679.class,
            Audio571680.class,
            Audio571681.class,
            Audio571682.class,
            Audio571684.class,
            Audio571685.class,
            Audio571686.class,
            Audio571687.class,
            Audio571688.class,
            Audio571689.class,
            Audio571690.class,
            Audio571691.class,
            Audio571692.class,
    };
    /**
     * String resource ids, resolved to text once in onCreate; a TITLES entry with no SCREENS entry
     * at its index would make a tap on that row throw ArrayIndexOutOfBoundsException.
     */
    static final int[] TITLES = {
            R.string.Audio571668_activity_title,
            R.string.Audio571669_activity_title,
            R.string.Audio571670_activity_title,
            R.string.Audio571671_activity_title,
            R.string.Audio571672_activity_title,
            R.string.Audio571673_activity_title,
            R.string.Audio571674_activity_title,
            R.string.Audio571675_activity_title,
            R.string.Audio571677_activity_title,
            R.string.Audio571678_activity_title,
            R.string.Audio571679_activity_title,
            R.string.Audio571680_activity_title,
            R.string.Audio571681_activity_title,
            R.string.Audio571682_activity_title,
            R.string.Audio571684_activity_title,
            R.string.Audio571685_activity_title,
            R.string.Audio571686_activity_title,
            R.string.Audio571687_activity_title,
            R.string.Audio571688_activity_title,
            R.string.Audio571689_activity_title,
            R.string.Audio571690_activity_title,
            R.string.Audio571691_activity_title,
            R.string.Audio571692_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved in the configuration current when the activity is created, so they
        // follow the device's language.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; ++i) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // simple_list_item_1 shows each title as one line of text.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position indexes SCREENS directly, because the adapter keeps
                // the order of TITLES.
                startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
