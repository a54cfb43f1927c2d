/*
 * Binds jokes to list rows that show a title and a rating bar, and makes each row open
 * JokeActivity for its joke. A positive category id marks a row from a category list, so the click
 * also passes that category id with list type "category". Otherwise the row is treated as a
 * favorites entry. Each bind reads every favorite joke id from jokes_udata in ascending order and
 * passes them, joined into one dash-separated string, with list type "favs".
 */
package com.evnoza.jokes.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnoza.jokes.App;
import com.evnoza.jokes.R;
import com.evnoza.jokes.activities.JokeActivity;
import com.evnoza.jokes.values.JokeInfo;

import java.util.List;

public class JokesListAdapter extends ArrayAdapter<JokeInfo> {

    final Context activityContext;
    List<JokeInfo> jokeItems;
    SQLiteDatabase db = App.getDatabase();
    public JokesListAdapter(Context context, int resource, int textViewResourceId,List<JokeInfo> jokeItems) {
        super(context, resource, textViewResourceId,jokeItems);
        this.activityContext = context;
        this.jokeItems = jokeItems;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final JokeInfo info = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.jokeTitle);
        RatingBar rating = (RatingBar) view.findViewById(R.id.joke_rating);
        // Both values are final so the click listener below can capture them.
        final boolean is_cat;
        final String ids;
        // A category id of zero or below selects the favorites path.
        if(info.category_id > 0){ // from category list
            is_cat = true;
            ids = "";
        }else{ // from favorites list
            is_cat = false;
            // get favorite ids from db
            String favIDStrings = "";
            // This query runs on every getView call for a favorites row, so scrolling repeats it
            // once per bound row.
            String favsql = "SELECT joke_id FROM jokes_udata WHERE favorite = 1 ORDER BY joke_id  ASC ";
            Cursor cursorUserdata = db.rawQuery(favsql, null);
            if(cursorUserdata != null) {
                if( cursorUserdata.getCount() > 0){
                    cursorUserdata.moveToFirst();
                    int indexID = cursorUserdata.getColumnIndexOrThrow("joke_id");
                    StringBuilder favsStringBuilder = new StringBuilder();
                    do {
                        int userDataid = cursorUserdata.getInt(indexID);
                        // Each id is followed by a dash, so ids 3, 7 and 12 give "3-7-12-", with
                        // the trailing dash included.
                        favsStringBuilder.append(userDataid + "-");
                    }while(cursorUserdata.moveToNext());
                    favIDStrings = favsStringBuilder.toString();
                }
            }
            cursorUserdata.close();
            ids = favIDStrings;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(activityContext, JokeActivity.class);
                in.putExtra("id", String.valueOf(info.id)); //joke id
                if(is_cat) {
                    in.putExtra("cid", String.valueOf(info.category_id)); // category id
                    in.putExtra("lt", "category");
                }else if(ids.length() > 0){
                    in.putExtra("ids", ids);
                    in.putExtra("lt", "favs");
                }
                activityContext.startActivity(in);
            }
        });
        name.setText(info.title);
        rating.setRating(info.rating);
        return view;
    }
}
