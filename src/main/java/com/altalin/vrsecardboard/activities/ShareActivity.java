/*
 * Lists the activities that accept plain-text sends, found through the package manager. Tapping
 * one sends the store text through the intent the adapter hands back, then closes the screen.
 * shareIntent sets the same action and type on both the query intent and the launched intent.
 */
package com.altalin.vrsecardboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.adapters.ShareListAdapter;

/**
 * Lists the apps that can share text; the one chosen shares the app's store page.
 */
public class ShareActivity extends Activity implements ShareListAdapter.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareListAdapter adapter = new ShareListAdapter(this,
                getPackageManager().queryIntentActivities(shareIntent(new Intent()), 0));
        adapter.setOnItemClickListener(this);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    public void onItemClick(Intent intent) {
        startActivity(shareIntent(intent).putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + getPackageName()));
        // Finishing here means Back does not return to the list after sharing.
        finish();
    }

    private static Intent shareIntent(Intent intent) {
        return intent.setAction(Intent.ACTION_SEND).setType("text/plain");
    }
}
