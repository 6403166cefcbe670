/*
 * Loads a saved temporary order and its lines from the local database, shows them read-only, and
 * on confirm posts them to the server's purchase_order endpoint. onCreateView fills the order and
 * lines fields, and SendOrder later reads them on its background thread, so lines dropped here for
 * an empty quantity are also left out of the request. The confirm button stays disabled from the
 * click until the reply arrives. alert() then shows the server's message and opens a fresh order
 * form only when the server reports success.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the temporary order saved by FragmentAddUserPurchaseOrder (args "id" = customer ucode,
 * "order_no") and sends it to the server on confirm.
 */
public class FragmentOrderPreview extends Fragment {

	DatabaseHandler db;
	/**
	 * Header row of the temporary order; SendOrder copies its indices 1 to 8 into separate form
	 * fields.
	 */
	List<String> order;
	/**
	 * Detail rows of that order, shared with SendOrder; after onCreateView only rows with a
	 * non-empty quantity remain.
	 */
	List<List<String>> lines;
	Button confirm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_order_preview, container, false);
		db = new DatabaseHandler(getActivity());
		MainActivity.txt_heading.setText(getString(R.string.sales_order_preview));
		String ucode = getArguments().getString("id");

		// Header: [_id, ucode, order_no, total_amount, net_total, collected_amount, balance_amount, total_qty, note, operator_ids, created, status, extra]
		order = db.getTempUserOrder(getArguments().getString("order_no")).get(0);
		// Lines: [_id, temp_order_id, operator_id, commission, denomination_id, qty, denomination, total_amount, operator_title, created]
		lines = db.getTempUserOrderDetail(order.get(0));

		// Falls back to the raw ucode when no customer row matches; if several rows match, the
		// last one wins, shown as column 3 followed by column 2 in brackets.
		String customer = ucode;
		for (List<String> c : db.getCustomerInfo()) {
			if (c.get(1).equals(ucode)) {
				customer = c.get(3) + " (" + c.get(2) + ")";
			}
		}
		((TextView) rootView.findViewById(R.id.preview_customer)).setText(customer);
		((TextView) rootView.findViewById(R.id.preview_order_no)).setText(order.get(2));
		((TextView) rootView.findViewById(R.id.preview_total_qty)).setText(order.get(7));
		((TextView) rootView.findViewById(R.id.preview_total_amount)).setText(order.get(3));
		((TextView) rootView.findViewById(R.id.preview_net_total)).setText(order.get(4));
		((TextView) rootView.findViewById(R.id.preview_collected)).setText(order.get(5));
		((TextView) rootView.findViewById(R.id.preview_balance)).setText(order.get(6));
		((TextView) rootView.findViewById(R.id.preview_note)).setText(order.get(8));

		LinearLayout preview_lines = (LinearLayout) rootView.findViewById(R.id.preview_lines);
		// Walks backwards so that removing an entry does not shift the rows still to be checked; a
		// line whose quantity (index 5) is empty is dropped from both the preview and the request.
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i).get(5).equals("")) {
				lines.remove(i);
			}
		}
		for (List<String> line : lines) {
			TextView tv = (TextView) inflater.inflate(R.layout.row_order_preview, preview_lines, false);
			// Reads title, denomination, quantity and line total; a line with denomination 5,
			// quantity 10 and total 50 shows its title, then "5 x 10 = 50".
			tv.setText(line.get(8) + "  " + line.get(6) + " x " + line.get(5) + " = " + line.get(7));
			preview_lines.addView(tv);
		}

		confirm = (Button) rootView.findViewById(R.id.preview_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before the task starts, so a second tap cannot send the same order
				// again while the request runs; onPostExecute enables it again.
				confirm.setEnabled(false);
				new SendOrder().execute();
			}
		});
		return rootView;
	}

	class SendOrder extends AsyncTask<String, Void, String> {

		String respo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MainActivity.waiting.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... strings) {
			// Each remaining line becomes one JSON object, and the whole array travels as the
			// single form field "details".
			JSONArray details = new JSONArray();
			try {
				for (List<String> line : lines) {
					JSONObject d = new JSONObject();
					d.put("operator_id", line.get(2));
					d.put("denomination_id", line.get(4));
					d.put("denomination", line.get(6));
					d.put("qty", line.get(5));
					d.put("total_amount", line.get(7));
					d.put("commission", line.get(3));
					details.put(d);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("username", db.getUserInfo().get(2));
			hashMap.put("password", db.getUserInfo().get(11));
			hashMap.put("dev_uid", db.deviceId());
			hashMap.put("ucode", order.get(1));
			hashMap.put("order_no", order.get(2));
			hashMap.put("total_amount", order.get(3));
			hashMap.put("net_total", order.get(4));
			hashMap.put("collected_amount", order.get(5));
			hashMap.put("balance_amount", order.get(6));
			hashMap.put("total_qty", order.get(7));
			hashMap.put("note", order.get(8));
			hashMap.put("details", details.toString());
			respo = new ConnectionBuilder().methodPost(DatabaseHandler.BASE_URL + "purchase_order", hashMap);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			MainActivity.waiting.setVisibility(View.GONE);
			confirm.setEnabled(true);
			// A null reply means ConnectionBuilder hit an exception or a non-200 status; the
			// button is enabled again, so the order can be confirmed once more.
			if (respo == null) {
				Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// The reply is a JSON array whose first object holds RESPONSE and RESPONSE_MSG; a
				// malformed reply is only logged, and then no dialog appears.
				JSONObject jsonobj = new JSONArray(respo).getJSONObject(0);
				alert(jsonobj.getString("RESPONSE_MSG"), jsonobj.getString("RESPONSE").equalsIgnoreCase("true"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void alert(String msg, final boolean sent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancellable, so the user must press OK, and that press is where a successful send
		// moves on to a new order.
		builder.setCancelable(false);
		builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (sent) {
					// The order is with the server: start a new one.
					getFragmentManager().beginTransaction().replace(R.id.frame_container, new FragmentAddUserPurchaseOrder()).commit();
				}
			}
		});
		builder.create().show();
	}
}
