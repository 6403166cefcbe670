/*
 * Builds the navigation drawer rows from NavDrawerItem entries, each row with an icon, a title and
 * a counter that is shown or hidden. A selected position is kept in mSelectedItem and is set by
 * setSelectedItem and also as a side effect of getItemId. getView compares each position against
 * it to pick the title colour, and the selected row takes white from the app's colours while
 * others take the platform white.
 */
package info.brasanor.slidingmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duict.R;

import info.brasanor.slidingmenu.model.NavDrawerItem;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
 
    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Starts at 0, so the first row counts as selected until something changes it.
     */
    private int mSelectedItem;
 
    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }
 
    @Override
    public int getCount() {
        return navDrawerItems.size();
    }
 
    @Override
    public Object getItem(int position) {       
        return navDrawerItems.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Any call to getItemId, whether from the caller or from the list widget, moves the
        // selection to that position before the id is returned.
        mSelectedItem = position;
        return position;
    }

    public void setSelectedItem(int pos){
        this.mSelectedItem=pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout parameters of the XML root are not
            // applied.
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
        }
 
        // No holder is used here, so the three views are looked up again on every bind.
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        TextView txtCount = (TextView) convertView.findViewById(R.id.counter );


         imgIcon.setImageResource(navDrawerItems.get(position).getIcon());        
         txtTitle.setText(navDrawerItems.get(position).getTitle());

        if(position==mSelectedItem){
            txtTitle.setTextColor(context.getResources().getColor(R.color.white));
        }else{
            txtTitle.setTextColor(txtTitle.getResources().getColor(android.R.color.white));
        }

         // displaying the counter
        if(navDrawerItems.get(position).getCounterVisibility()){
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText(navDrawerItems.get(position).getCount());
        }else{
            // hide the counter view
            txtCount.setVisibility(View.GONE);
        }
 
        return convertView;
    }
 
}
