/*
 * Shows the galleries in a one-column list and starts the one tapped. onCreate builds the list
 * with this activity as the item listener, and onItemClick turns the tapped position into a class
 * name from activity_000_classes.
 */
package com.eldevan.quotes.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: the list of galleries. Tapping an item opens the activity named at its position
 * of activity_000_classes.
 */
public class GalleryListActivity extends AppCompatActivity implements WallpaperListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_list);
        DetachingRecyclerView recycler = (DetachingRecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recycler.setAdapter(new WallpaperAdapter(this, this, null));
    }

    @Override
    public void onItemClick(int position) {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // Position i of the list must match entry i of the array. A position past the end throws
        // ArrayIndexOutOfBoundsException.
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
