/*
 * Reads every stored over due, turns each row into four display fields for a simple list, and
 * opens ActivityCollectOverDue with the tapped row's over_due_id. over_due_list keeps the rows in
 * the same order as the adapter, so a click position selects the matching row.
 */
package info.brasanor.slidingmenu;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.duict.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the over dues synced from the server; a tap opens ActivityCollectOverDue for that over due.
 */
public class FragmentDueCollection extends Fragment {

	DatabaseHandler db;
	ListView due_list;
	List<List<String>> over_due_list = new ArrayList<List<String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_due_collection, container, false);
		db = new DatabaseHandler(getActivity());
		// The heading of the host MainActivity is set through its static view, along with this
		// screen's own title below.
		MainActivity.txt_heading.setText(getString(R.string.sales_due_collection));

		TextView window_name = (TextView) rootView.findViewById(R.id.window_name);
		window_name.setText(getString(R.string.sales_due_collection));
		TextView nodata = (TextView) rootView.findViewById(R.id.nodata);
		due_list = (ListView) rootView.findViewById(R.id.due_list);

		// Rows: [_id, over_due_id, user_id, name, username, amount, collectable_amount, due_date, order_number, ...]
		over_due_list = db.getOverDues("", "");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < over_due_list.size(); i++) {
			Map<String, String> row = new HashMap<String, String>();
			// Shown as "Name (username)" from customer_name at index 3 and customer_username at
			// index 4.
			row.put("retailer", over_due_list.get(i).get(3) + " (" + over_due_list.get(i).get(4) + ")");
			// Indices 5 to 7 are amount, collectable_amount and due_date.
			row.put("amount", over_due_list.get(i).get(5));
			row.put("collectable", over_due_list.get(i).get(6));
			row.put("due_date", over_due_list.get(i).get(7));
			rows.add(row);
		}
		// The key array and the view id array are matched by position, so the two must keep the
		// same order.
		due_list.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.row_due_collection,
				new String[] {"retailer", "amount", "collectable", "due_date"},
				new int[] {R.id.due_retailer, R.id.due_amount, R.id.due_collectable, R.id.due_date}));
		// The empty notice shows only when no over dues are stored.
		nodata.setVisibility(over_due_list.size() > 0 ? View.GONE : View.VISIBLE);

		due_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ActivityCollectOverDue.class);
				// Index 1 is the server's over_due_id, not the local _id at index 0.
				intent.putExtra("over_due_id", over_due_list.get(position).get(1));
				startActivity(intent);
			}
		});
		return rootView;
	}
}
