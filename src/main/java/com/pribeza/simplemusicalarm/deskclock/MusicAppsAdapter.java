/*
 * Shows each AppInfo as a checkable text row with its icon and title, and turns a row click into
 * the stored music app choice. getView binds the AppInfo to the row as a tag and makes the adapter
 * the row's click listener. onClick reads that tag back, saves the app to the "musicalarm"
 * preferences that MusicButtonReceiver reads, and finishes the hosting activity.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import com.pribeza.simplemusicalarm.R;

import java.util.ArrayList;

/**
 * Adapter listing music apps; clicking a row stores the chosen app and closes the activity.
 */
public class MusicAppsAdapter extends ArrayAdapter<AppInfo> implements View.OnClickListener {
    private final LayoutInflater appsInflater;
    private ListAdapter mListAdapter;
    private Activity mActivity;

    public MusicAppsAdapter(Activity activity, ArrayList<AppInfo> list) {
        // Resource id 0 is passed because getView inflates app_textview itself and never uses
        // ArrayAdapter's default view.
        super(activity, 0, list);
        appsInflater = LayoutInflater.from(activity);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = appsInflater.inflate(R.layout.app_textview, parent, false);
        }
        AppInfo app = getItem(position);
        CheckedTextView text = (CheckedTextView) row.findViewById(R.id.music_app);
        if (app.iconBitmap != null) {
            app.iconBitmap.setDensity(Bitmap.DENSITY_NONE);
            final FastBitmapDrawable drawable = new FastBitmapDrawable(app.iconBitmap);
            text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            // Rows are recycled, so the drawable must be cleared here or a reused row would keep
            // the previous app's icon.
            text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        text.setText(app.title);
        // onClick looks up the same CheckedTextView and reads the AppInfo back from this tag.
        text.setTag(app);
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences mPrefs = mActivity.getSharedPreferences("musicalarm", Activity.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();

        CheckedTextView text = (CheckedTextView) v.findViewById(R.id.music_app);
        AppInfo tag = (AppInfo) text.getTag();
        mEditor.putString("title", tag.title.toString());
        mEditor.putString("packageName",tag.packageName);
        mEditor.putString("activityName",tag.activityName);
        mEditor.putBoolean("isSelectMusic",true);
        // commit writes synchronously, so the choice is stored before the activity finishes.
        mEditor.commit();

        mActivity.finish();
    }
}
