/*
 * Lists music files from external storage, sorted by title, and returns the tapped one as a
 * content Uri with RESULT_OK; leaving without a tap sets no result.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the device's music files by title and returns the picked one's content Uri.
 */
public class SelectMusicAlert extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        // The query can return null, and the adapter then shows an empty list; a managed cursor is
        // closed along with the activity.
        if (cursor != null) {
            startManagingCursor(cursor);
        }
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{MediaStore.Audio.Media.TITLE}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent result = new Intent();
        // The list id is the row's _ID column, so appending it to the collection Uri names that
        // one track.
        result.setData(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        setResult(RESULT_OK, result);
        finish();
    }
}
