/*
 * Collects an operator, mobile number and amount, posts them to the server's topup endpoint, opens
 * the printer activity with the reply and then reloads the recent top-ups. The spinner is filled
 * from the operators rows in order, so a spinner position is also an index into operators.
 * SendTopup and GetRecentTopups do their network work on AsyncTask threads and pass results to
 * onPostExecute through their own fields. topups is the very list the adapter holds, so refilling
 * it and notifying updates the screen.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;

import info.brasanor.slidingmenu.adapter.WalletStatementAdapter;
import info.brasanor.slidingmenu.model.ConnectionBuilder;
import info.brasanor.slidingmenu.model.Topup_Modal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import printer.UsbPrinterActivity;

/**
 * Mobile top-up: an operator, a mobile number and an amount are sent to the server; its answer opens
 * the printer activity's top-up receipt. Below the form, the recent top-ups.
 */
public class TopupFragment extends Fragment {

	DatabaseHandler db;
	Spinner operator;
	EditText mobile, amount;
	Button submit;
	RecyclerView recent_topups;
	List<List<String>> operators;
	/**
	 * Handed to WalletStatementAdapter as its data; GetRecentTopups clears and refills this same
	 * instance.
	 */
	ArrayList<Topup_Modal> topups = new ArrayList<Topup_Modal>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_topup, container, false);
		db = new DatabaseHandler(getActivity());
		MainActivity.txt_heading.setText(getString(R.string.sales_topup));
		((TextView) rootView.findViewById(R.id.window_name)).setText(getString(R.string.sales_topup));

		// Operator rows: [_id, operator_id, title, ...]; the spinner shows the title.
		operators = db.getOperatorNew();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < operators.size(); i++) {
			titles.add(operators.get(i).get(2));
		}
		operator = (Spinner) rootView.findViewById(R.id.topup_operator);
		// Titles are added in operators order, so spinner position i names operators row i.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, titles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operator.setAdapter(adapter);
		mobile = (EditText) rootView.findViewById(R.id.topup_mobile);
		amount = (EditText) rootView.findViewById(R.id.topup_amount);

		recent_topups = (RecyclerView) rootView.findViewById(R.id.recent_topups);
		recent_topups.setLayoutManager(new LinearLayoutManager(getActivity()));
		recent_topups.setAdapter(new WalletStatementAdapter(getActivity(), topups));

		submit = (Button) rootView.findViewById(R.id.topup_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and only the first failure is shown; input is trimmed, so a
				// field of spaces counts as empty. The operator check comes first because the
				// lookup by spinner position needs at least one row.
				if (operators.size() < 1) {
					alert("No operator available");
				} else if (mobile.getText().toString().trim().equals("")) {
					alert("Please Enter Mobile Number");
				} else if (amount.getText().toString().trim().equals("")) {
					alert("Please Enter Amount");
				} else {
					// Passes operator id (row column 1), then the trimmed mobile and amount, which
					// doInBackground reads as positions 0, 1 and 2.
					new SendTopup().execute(operators.get(operator.getSelectedItemPosition()).get(1),
							mobile.getText().toString().trim(), amount.getText().toString().trim());
				}
			}
		});

		new GetRecentTopups().execute();
		return rootView;
	}

	class SendTopup extends AsyncTask<String, Void, String> {

		/**
		 * Kept in fields so that onPostExecute can put the submitted number and amount on the
		 * receipt intent.
		 */
		String respo, op_id, mobile_no, topup_amount;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Submit stays disabled for the whole request and is enabled again in onPostExecute,
			// so a second tap cannot send twice.
			submit.setEnabled(false);
			MainActivity.waiting.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... strings) {
			op_id = strings[0];
			mobile_no = strings[1];
			topup_amount = strings[2];
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("username", db.getUserInfo().get(2));
			hashMap.put("password", db.getUserInfo().get(11));
			hashMap.put("operator_id", op_id);
			hashMap.put("mobile", mobile_no);
			hashMap.put("amount", topup_amount);
			hashMap.put("dev_uid", db.deviceId());
			respo = new ConnectionBuilder().methodPost(DatabaseHandler.BASE_URL + "topup", hashMap);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			MainActivity.waiting.setVisibility(View.GONE);
			submit.setEnabled(true);
			// Null means a connection failure or a non-200 reply; nothing prints and the form
			// keeps its input for another try.
			if (respo == null) {
				Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject jsonobj = new JSONArray(respo).getJSONObject(0);
				// The receipt prints the chosen operator's logo, as a voucher sale does.
				int position = operator.getSelectedItemPosition();
				// Columns 1, 5 and 9 are the operator id, instruction and logo URL, as
				// NumberedAdapter reads them.
				MainActivity.selected_op_id = operators.get(position).get(1);
				MainActivity.selected_op_position = position;
				MainActivity.selected_op_instruction = operators.get(position).get(5);
				MainActivity.selected_op_voucher_url = operators.get(position).get(9);

				// Printer mode "1" selects the USB printer activity; any other value selects the
				// Bluetooth one.
				Intent intent = new Intent(getActivity(), db.getPrinterMode().equals("1") ? UsbPrinterActivity.class : BluetoothPrintActivity.class);
				intent.putExtra("from", "topup");
				intent.putExtra("topup_amount", topup_amount);
				intent.putExtra("topup_mobile_number", mobile_no);
				// optString gives "" when the reply lacks a key. getString on RESPONSE_MSG or
				// RESPONSE throws instead, which skips the receipt and keeps the form filled.
				intent.putExtra("tls_id", jsonobj.optString("tls_id"));
				intent.putExtra("ls_id", jsonobj.optString("ls_id"));
				// Shown and printed by the printer activities as the distributor's message.
				intent.putExtra("recharge_status_res", jsonobj.getString("RESPONSE_MSG"));
				// The receipt opens whether or not the server accepted the top-up; rstatus tells
				// the printer activity which case it is.
				intent.putExtra("rstatus", jsonobj.getString("RESPONSE").equalsIgnoreCase("true"));
				intent.putExtra("mno_resp", jsonobj.optString("mno_resp"));
				startActivity(intent);
				// The form is cleared and the list reloaded only after the printer activity has
				// been started.
				mobile.setText("");
				amount.setText("");
				new GetRecentTopups().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class GetRecentTopups extends AsyncTask<String, Void, String> {

		String respo;

		@Override
		protected String doInBackground(String... strings) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("username", db.getUserInfo().get(2));
			hashMap.put("password", db.getUserInfo().get(11));
			respo = new ConnectionBuilder().methodPost(DatabaseHandler.BASE_URL + "recent_topups", hashMap);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null or malformed reply fails here and is only logged. A RESPONSE other than
				// true leaves the list untouched, so earlier entries stay on screen.
				JSONObject jsonobj = new JSONArray(respo).getJSONObject(0);
				if (jsonobj.getString("RESPONSE").equalsIgnoreCase("true")) {
					JSONArray data = jsonobj.getJSONArray("RESPONSE_MSG");
					// Cleared only once a successful reply is in hand, so the list is replaced
					// rather than added to.
					topups.clear();
					for (int i = 0; i < data.length(); i++) {
						Topup_Modal topup = new Topup_Modal();
						topup.creted = data.getJSONObject(i).getString("created");
						topup.mobile = data.getJSONObject(i).getString("mobile");
						topup.amount = data.getJSONObject(i).getString("amount");
						topup.status = data.getJSONObject(i).getString("status");
						topups.add(topup);
					}
					recent_topups.getAdapter().notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void alert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
