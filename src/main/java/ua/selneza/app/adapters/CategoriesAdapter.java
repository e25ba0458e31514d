/*
 * Lists categories, each a map with id and name, plus type and parent_title for the subcategory
 * branch. getView makes a fresh row with the name and a click handler: one branch opens the
 * category itself, the other opens a subcategory view. from, set by setFrom, chooses the branch
 * and is null until set.
 */
package ua.selneza.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ua.selneza.app.MainActivity;
import ua.selneza.app.R;

public class CategoriesAdapter extends BaseAdapter {
    private final MainActivity activity;
    private LayoutInflater inflater;
    private ArrayList<Map<String, String>> data;
    private String from;

    public CategoriesAdapter(MainActivity activity, ArrayList<Map<String, String>> data) {
        this.activity = activity;
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View v = inflater.inflate(R.layout.categories_list_item, null);
        TextView title = (TextView) v.findViewById(R.id.catName);
        final Map<String, String> category = (Map<String, String>) getItem(position);
        title.setText(category.get("name"));
        if ("categories" == from) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    activity.openCategory(Integer.parseInt(category.get("id")), category.get("name"));
                }
            });
        } else {
            // For entries of type "parent" the parent_title is passed as the title instead of
            // name; type must be present or equals throws, and id must hold an integer.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String catTitle = category.get("name");
                    if (category.get("type").equals("parent")) {
                        catTitle = category.get("parent_title");
                    }
                    activity.openSubCategory(Integer.parseInt(category.get("id")), catTitle);
                }
            });
        }

        return v;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
