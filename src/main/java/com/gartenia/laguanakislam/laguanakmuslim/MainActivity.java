/*
 * Builds the start screen's list from activity_000_classes, showing each class's manifest title,
 * and starts the class at the tapped position.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: it lists the screens named in R.array.activity_000_classes by their titles and
 * opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    private String[] classes;

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The array order sets the row order, so a row's position indexes straight back into
        // classes.
        classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // Titles are read once, when the screen is created.
            titles[i] = ChannelLookup.lookupName(this, i);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is used as is, within this app's package.
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
