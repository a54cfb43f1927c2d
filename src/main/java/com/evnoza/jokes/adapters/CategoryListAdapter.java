/*
 * Binds category entries to list rows and makes each row open the jokes screen for that category.
 * getView lets ArrayAdapter inflate or reuse the row and writes the category name into the
 * categoryItem text view. It then attaches a click handler that starts JokesActivity with the
 * category id as a string, the category name and a list type of "category".
 */
package com.evnoza.jokes.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnoza.jokes.App;
import com.evnoza.jokes.R;
import com.evnoza.jokes.activities.JokesActivity;
import com.evnoza.jokes.values.JokeInfo;

import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<JokeInfo> {
    final Context activityContext;
    List<JokeInfo> jokeItems;
    SQLiteDatabase db = App.getDatabase();
    public CategoryListAdapter(Context context, int resource, int textViewResourceId,List<JokeInfo> jokeItems) {
        super(context, resource, textViewResourceId,jokeItems);
        this.activityContext = context;
        this.jokeItems = jokeItems;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final JokeInfo info = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.categoryItem);
        // A new listener is set on every bind, and it captures this call's info. A recycled row
        // therefore always opens the category it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // category click
                Intent in = new Intent(activityContext, JokesActivity.class);
                in.putExtra("cid", String.valueOf(info.category_id)); // category id
                in.putExtra("category", info.category); // category name
                in.putExtra("lt", "category");
                activityContext.startActivity(in);
            }
        });
        name.setText(info.category);
        return view;
    }
}
