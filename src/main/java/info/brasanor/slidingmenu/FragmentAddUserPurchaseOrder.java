/*
 * Builds a purchase-order form for a customer picked from a spinner. Each operator found in that
 * customer's stored JSON gets a collapsible row, with one quantity field per denomination. Typing
 * a quantity fills in the line amount and makes total() recompute the per-operator sums, the
 * commission-reduced net amounts and the grand totals; the grand net total also prefills the
 * collected amount. On save, checkValid() checks the collected amount and each quantity against
 * its limits, then save() writes an order header and one detail record per denomination and opens
 * FragmentOrderPreview. Every pass re-parses the JSON through getjsonData() and pairs view
 * positions with list indices, so the rows must keep the order in which they were built.
 */
package info.brasanor.slidingmenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class FragmentAddUserPurchaseOrder extends Fragment {
	EditText note, collected_amt;
	boolean chk = false;
	LinearLayout container2;
	RelativeLayout container3;
	LinearLayout container4;
	/**
	 * These totals hold plain numbers as text. The collected-amount watcher, the save button,
	 * checkValid() and save() read them back with Float.valueOf, so they must stay numeric or
	 * empty.
	 */
	TextView total_amount_all, total_net_amount_all, Total_quantity_all;
	List<List<List<List<String>>>> UserPlanExt;
	/**
	 * db and spinner2 are static so that the static getjsonData() can reach them; both are set in
	 * onCreateView, so getjsonData() only works after the view exists.
	 */
	static DatabaseHandler db;
	static Spinner spinner2;
	/**
	 * The pattern "##.###" keeps at most three decimals and drops trailing zeros, e.g. 195.0
	 * becomes "195" and 12.34567 becomes "12.346".
	 */
	DecimalFormat format;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_user_purchase_order, container, false);
		db = new DatabaseHandler(getActivity());
		// Temporary order data starts empty here, since save() adds a header and detail records to
		// it.
		db.deleteTempUserOrder();
		format = new DecimalFormat("##.###");
		MainActivity.txt_heading.setText(getString(R.string.lbl_info_add_user_purchase_order));

		TextView txt_title = (TextView) rootView.findViewById(R.id.window_name);
		txt_title.setTextSize(24);
		txt_title.setText(getString(R.string.lbl_info_add_user_purchase_order));

		final TextView save = (TextView) rootView.findViewById(R.id.save);

		container2 = (LinearLayout) rootView.findViewById(R.id.container2);
		container3 = (RelativeLayout) rootView.findViewById(R.id.container3);
		container4 = (LinearLayout) rootView.findViewById(R.id.container4);
		container3.setVisibility(View.GONE);
		Total_quantity_all = (TextView) rootView.findViewById(R.id.Total_quantity_all);
		total_net_amount_all = (TextView) rootView.findViewById(R.id.total_net_amount_all);
		total_amount_all = (TextView) rootView.findViewById(R.id.total_net_amount);
		collected_amt = (EditText) rootView.findViewById(R.id.collected_amt);
		collected_amt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Rejects a collected amount above the net total by clearing the field and showing
				// a dialog. Clearing re-enters this watcher with empty text, which the length
				// check lets pass.
				if (collected_amt.getText().toString().length() > 0) {
					if (total_net_amount_all.getText().toString().length() > 0) {
						if (Float.valueOf(total_net_amount_all.getText().toString()) < Float.valueOf(collected_amt.getText().toString())) {
							collected_amt.setText("");
							alert(getString(R.string.lbl_info_collect_amount_conditions));
						}
					}
				}
			}
		});
		note = (EditText) rootView.findViewById(R.id.note);

		Calendar mcurrentDate = Calendar.getInstance();
		mcurrentDate.add(Calendar.DAY_OF_YEAR, 1);
		mcurrentDate.getTime();

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		UserPlanExt = new ArrayList<List<List<List<String>>>>();

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Hides the keyboard first, then saves only when the grand quantity is positive;
				// an empty or zero total shows a toast instead.
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(save.getApplicationWindowToken(), 0);
				if (Total_quantity_all.getText().toString().length() > 0) {
					if (Float.valueOf(Total_quantity_all.getText().toString()) > 0) {
						save();
					} else {
						Toast.makeText(getActivity(), "Not set any order.", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), "Not set any order.", Toast.LENGTH_LONG).show();
				}

			}
		});
		// Spinner labels come from index 2 of each customer record, while a selection uses index 1
		// of the record at the same position, so both must keep the same order.
		List<String> list2 = new ArrayList<String>();
		for (int i = 0; i < db.getCustomerInfo().size(); i++) {
			list2.add(db.getCustomerInfo().get(i).get(2));
		}
		spinner2 = (Spinner) rootView.findViewById(R.id.spinner2);
		// Selected item text is drawn white and dropdown entries black.
		ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, list2) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setTextColor(Color.WHITE);
				return v;
			}

			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getDropDownView(position, convertView, parent);
				v.setTextColor(Color.BLACK);
				return v;
			}
		};
		spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(spinnerArrayAdapter2);
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection shows the loading view and rebuilds every row for that customer;
				// Adaptor hides the loading view again when it is done.
				container3.setVisibility(View.GONE);
				container4.setVisibility(View.VISIBLE);
				MainActivity.waiting.setVisibility(View.VISIBLE);
				Adaptor(db.getCustomerInfo().get(position).get(1));

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		return rootView;
	}

	/**
	 * Rebuilds the order grid by adding one row per operator to container2 and one subrow per
	 * denomination inside it. The id only goes to the log; the rows come from getjsonData(), which
	 * reads the spinner's current selection.
	 */
	public void Adaptor(String id) {
		Log.d("UserId", id);
		// Emptying the totals makes the save button refuse until a quantity is typed again.
		Total_quantity_all.setText("");
		total_net_amount_all.setText("");
		total_amount_all.setText("");
		List<String> list = new ArrayList<String>();

		List<List<List<List<String>>>> rowsList = getjsonData();
		container2.removeAllViews();
		for (int i = 0; i < rowsList.size(); i++) {
			final ViewGroup row = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.row_add_user_purchase_order, container2, false);

			final TextView TotalQuantityTitle = (TextView) row.findViewById(R.id.TotalQuantityTitle);
			final TextView CommissionTitle = (TextView) row.findViewById(R.id.CommissionTitle);
			final TextView GrandTotalAmountOfOptTitle = (TextView) row.findViewById(R.id.GrandTotalAmountOfOptTitle);

			// Each row's titles are prefixed with the operator title at index 2 of the operator
			// entry; the commission at index 1 is later read by total() as a percentage.
			TotalQuantityTitle.setText(rowsList.get(i).get(0).get(0).get(2) + " " + getString(R.string.lbl_info_total_qty));
			CommissionTitle.setText(rowsList.get(i).get(0).get(0).get(2) + " " + getString(R.string.lbl_info_commission_rec));
			GrandTotalAmountOfOptTitle.setText(rowsList.get(i).get(0).get(0).get(2) + " " + getString(R.string.lbl_info_grand_total_amount));

			final TextView operator = (TextView) row.findViewById(R.id.operator);
			final ImageView hide = (ImageView) row.findViewById(R.id.hide);
			final LinearLayout tabhide1 = (LinearLayout) row.findViewById(R.id.tabhide1);
			final TextView grand_total_no_of_e_pin = (TextView) row.findViewById(R.id.grand_total_no_of_e_pin);
			final TextView grand_total_t_amt = (TextView) row.findViewById(R.id.grand_total_t_amt);
			final TextView commission = (TextView) row.findViewById(R.id.commission);
			final TextView Grand_total_amount = (TextView) row.findViewById(R.id.Grand_total_amount);

			// This is the row's own denomination list, which shadows the field of the same name.
			final LinearLayout container4 = (LinearLayout) row.findViewById(R.id.container4);

			operator.setText(rowsList.get(i).get(0).get(0).get(2));
			commission.setText(rowsList.get(i).get(0).get(0).get(1));

			final RelativeLayout tab1 = (RelativeLayout) row.findViewById(R.id.Tab1);
			// Rows start expanded; tapping the header toggles the body between VISIBLE and GONE.
			tabhide1.setVisibility(View.VISIBLE);
			tab1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (tabhide1.getVisibility() == View.GONE) {
						tabhide1.setVisibility(View.VISIBLE);
					} else {
						tabhide1.setVisibility(View.GONE);
					}
				}
			});
			// Subrows are added in denomination order, so child j of a row matches entry j of the
			// denomination list that checkValid() and save() read later.
			for (int j = 0; j < rowsList.get(i).get(1).size(); j++) {
				final ViewGroup subRow = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.subrow_add_user_purchase_order, container4, false);
				final TextView s_no = (TextView) subRow.findViewById(R.id.s_no);
				final TextView denomi = (TextView) subRow.findViewById(R.id.denomi);
				final EditText no_of_e_pin = (EditText) subRow.findViewById(R.id.no_of_e_pin);
				final TextView totle_amt = (TextView) subRow.findViewById(R.id.totle_amt);
				s_no.setText("" + (j + 1));
				// The denomination text is both shown and parsed as the unit price by the watcher
				// below.
				denomi.setText(rowsList.get(i).get(1).get(j).get(1));
				UserPlanExt.clear();
				UserPlanExt = getjsonData();
				final TextWatcher txwatcher = new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						// An emptied quantity clears the line amount; otherwise amount =
						// denomination × quantity, e.g. 10 × 5 gives "50.0". The row quantity is
						// increased here, but total() then overwrites it with the summed value.
						if (no_of_e_pin.getText().length() < 1) {
							totle_amt.setText("");
						} else {
							Float price = Float.parseFloat(denomi.getText().toString());
							Float qty = Float.parseFloat(no_of_e_pin.getText().toString());
							Float amount = price * qty;
							totle_amt.setText(amount.toString());
							Float total_qty = Float.parseFloat(grand_total_no_of_e_pin.getText().toString()) + Float.parseFloat(no_of_e_pin.getText().toString());
							grand_total_no_of_e_pin.setText("" + total_qty);
						}
						total();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				};
				no_of_e_pin.addTextChangedListener(txwatcher);
				container4.addView(subRow, container4.getChildCount());
			}
			container2.addView(row, container2.getChildCount());
		}
		MainActivity.waiting.setVisibility(View.GONE);
		rowsList.clear();
	}

	/**
	 * Walks every operator row and its subrows, summing line amounts and quantities only where the
	 * quantity field is filled. A row's net is its sum minus the commission percent of that sum:
	 * 200 with commission 2.5 gives 200 - 2.5*200/100 = 195. Row figures are written back first,
	 * then the grand totals.
	 */
	public void total() {
		int Total_quantity = 0;
		float total_amount = 0, total_net_amount = 0;
		for (int i = 0; i < container2.getChildCount(); i++) {
			final LinearLayout container4 = (LinearLayout) container2.getChildAt(i).findViewById(R.id.container4);
			final TextView grand_total_t_amt = (TextView) container2.getChildAt(i).findViewById(R.id.grand_total_t_amt);

			final TextView grand_total_no_of_e_pin = (TextView) container2.getChildAt(i).findViewById(R.id.grand_total_no_of_e_pin);

			final TextView Grand_total_amount = (TextView) container2.getChildAt(i).findViewById(R.id.Grand_total_amount);
			final TextView commission = (TextView) container2.getChildAt(i).findViewById(R.id.commission);

			float sub_total_amount = 0, sub_Total_quantity = 0;
			for (int j = 0; j < container4.getChildCount(); j++) {

				ArrayList<String> list = new ArrayList<String>();
				final View subrow = container4.getChildAt(j);
				final TextView totle_amt = (TextView) subrow.findViewById(R.id.totle_amt);// Total
																							// Amount
				final EditText no_of_e_pin = (EditText) subrow.findViewById(R.id.no_of_e_pin);// No
																								// of
																								// EPin

				if (no_of_e_pin.getText().toString().length() > 0) {
					float t_a = Float.valueOf(totle_amt.getText().toString());// Total
																				// Amount
					float t_q = Float.valueOf(no_of_e_pin.getText().toString());// Total
																				// Qty
					sub_total_amount = sub_total_amount + t_a;
					sub_Total_quantity = sub_Total_quantity + t_q;
				}
				db.setUserOrderDetail(list);
			}
			grand_total_t_amt.setText("" + sub_total_amount);
			grand_total_no_of_e_pin.setText("" + sub_Total_quantity);
			// Each row's quantity is rounded to whole units before it joins the grand quantity,
			// while amounts stay fractional.
			Total_quantity = Total_quantity + Math.round(sub_Total_quantity);
			total_amount = total_amount + sub_total_amount;
			float temp = (sub_total_amount - Float.valueOf(commission.getText().toString()) * sub_total_amount / 100);
			total_net_amount = total_net_amount + temp;

			Grand_total_amount.setText(format.format((sub_total_amount - Float.valueOf(commission.getText().toString()) * sub_total_amount / 100)));

		}
		total_amount_all.setText("" + total_amount);
		Total_quantity_all.setText("" + Total_quantity);
		total_net_amount_all.setText(format.format(total_net_amount));

		// Setting collected_amt fires its watcher; the value equals the net total, so the watcher
		// keeps it.
		collected_amt.setText(format.format(total_net_amount));
	};

	/**
	 * Returns true when input is rejected, after showing the reason in a dialog, and false when
	 * save() may go on. It re-parses the operator data and matches container2 child i and subrow j
	 * to rowsList entries i and j.
	 */
	public boolean checkValid() {
		/* check valid data */
		chk = false;
		List<String> list = new ArrayList<String>();
		List<List<List<List<String>>>> rowsList = getjsonData();
		if (collected_amt.getText().toString().length() > 0) {
			if (total_net_amount_all.getText().toString().length() > 0) {
				// A collected amount above the net total is cleared and rejected before any limit
				// check runs.
				if (Float.valueOf(total_net_amount_all.getText().toString()) < Float.valueOf(collected_amt.getText().toString())) {
					collected_amt.setText("");
					alert("Collected amount not greater than total net amount.");
					return true;
				}
			}
		}
		// The label lets the first bad quantity stop both loops, so only one dialog is shown.
		outer: for (int i = 0; i < container2.getChildCount(); i++) {

			final LinearLayout container4 = (LinearLayout) container2.getChildAt(i).findViewById(R.id.container4);
			int min_limit;
			int max_limit;
			for (int j = 0; j < container4.getChildCount(); j++) {

				final View subrow = container4.getChildAt(j);

				final EditText no_of_e_pin = (EditText) subrow.findViewById(R.id.no_of_e_pin);

				// Index 2 is the maximum and index 3 the minimum. A "null" limit counts as 0, so
				// with both null any positive quantity fails the max of 0.
				if (rowsList.get(i).get(1).get(j).get(2).equals("null") && rowsList.get(i).get(1).get(j).get(3).equals("null")) {
					max_limit = 0;
					min_limit = 0;
				} else { // one limit "null" alone counts as 0, as when both are
					max_limit = rowsList.get(i).get(1).get(j).get(2).equals("null") ? 0 : Integer.parseInt(rowsList.get(i).get(1).get(j).get(2));
					min_limit = rowsList.get(i).get(1).get(j).get(3).equals("null") ? 0 : Integer.parseInt(rowsList.get(i).get(1).get(j).get(3));
				}

				if (no_of_e_pin.getText().toString().length() > 0 && Float.valueOf(no_of_e_pin.getText().toString()) > 0) {
					int qty = Integer.parseInt(no_of_e_pin.getText().toString());
					// With min 5 and max 50, quantities from 5 to 50 pass, while 3 or 60 raise the
					// dialog.
					if (qty >= min_limit && qty <= max_limit) {

					} else {
						chk = true;
						alert(rowsList.get(i).get(0).get(0).get(2) + " \nAmount = " + rowsList.get(i).get(1).get(j).get(1) + " \nMinimum Order Limit " + rowsList.get(i).get(1).get(j).get(3)
								+ " \nMaximum Order Limit " + rowsList.get(i).get(1).get(j).get(2));
						break outer;
					}
				} else if (no_of_e_pin.getText().toString().length() > 0 && Float.valueOf(no_of_e_pin.getText().toString()) < 1) {
					// Reached for a filled quantity below 1, such as "0", which is rejected as
					// well; an empty field passes both branches.
					chk = true;
					alert(rowsList.get(i).get(0).get(0).get(2) + " \nAmount = " + rowsList.get(i).get(1).get(j).get(1) + " \nMinimum Order Limit " + rowsList.get(i).get(1).get(j).get(3)
							+ " \nMaximum Order Limit " + rowsList.get(i).get(1).get(j).get(2));
					break outer;
				}

			}
		}

		if (chk) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs only when checkValid() returns false. It writes a header through setTempUserOrder, then
	 * one detail record per denomination keyed by the header id looked up with the order number,
	 * and finally opens FragmentOrderPreview for that customer and order.
	 */
	public void save() {
		/* check valid data */
		if (!checkValid()) {
			Calendar mcurrentDate = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String currentTimeStamp = sdf.format(mcurrentDate.getTime());// timestamp
			List<List<List<List<String>>>> rowsList = getjsonData();
			Random rand = new Random();
			// The order number is a random value drawn with bounds 100000 and 999999; it is also
			// the key used below to fetch the header's id.
			String p_order_no = "" + DatabaseHandler.createRandomInteger(100000, 999999L, rand);
			List<String> tempPurchaseorder = new ArrayList<String>();
			// Header field order: customer code, order number, total, net total, collected,
			// balance, quantity, note, operator ids, timestamp, then "W" and an empty string.
			tempPurchaseorder.add(db.getCustomerInfo().get(spinner2.getSelectedItemPosition()).get(1));// ucode
																										// Of
																										// AgentsData
			tempPurchaseorder.add(p_order_no);// p_order_no
			tempPurchaseorder.add(format.format(Float.valueOf(total_amount_all.getText().toString())));// total_amount
			tempPurchaseorder.add(format.format(Float.valueOf(total_net_amount_all.getText().toString())));// nettotal
			if (collected_amt.getText().toString().length() < 1) {
				tempPurchaseorder.add("");// colectamount
			} else {
				tempPurchaseorder.add(format.format(Float.valueOf(collected_amt.getText().toString())));// colectamount
			}
			if (collected_amt.getText().toString().length() > 0) { // BalanceAmount
				// The balance is net minus collected, e.g. 195 - 150 gives "45.0"; with no
				// collected amount the full net total is stored.
				tempPurchaseorder.add("" + (Float.valueOf(total_net_amount_all.getText().toString()) - Float.valueOf(collected_amt.getText().toString())));
			} else {
				tempPurchaseorder.add(total_net_amount_all.getText().toString());
			}
			tempPurchaseorder.add(Total_quantity_all.getText().toString());// total_qty
			tempPurchaseorder.add(note.getText().toString());// note
			String operator_ids = "";
			for (int i = 0; i < container2.getChildCount(); i++) {
				final LinearLayout container4 = (LinearLayout) container2.getChildAt(i).findViewById(R.id.container4);
				final TextView operator = (TextView) container2.getChildAt(i).findViewById(R.id.operator);// Operator
				// Ids are joined with spaces and then turned into commas, e.g. " 3 7" becomes
				// "3,7".
				operator_ids = operator_ids + " " + rowsList.get(i).get(0).get(0).get(0);
			}

			tempPurchaseorder.add(operator_ids.trim().replace(" ", ","));// topup
																	// operator
			tempPurchaseorder.add(currentTimeStamp);// dt
			tempPurchaseorder.add("W");
			tempPurchaseorder.add("");
			db.setTempUserOrder(tempPurchaseorder);

			for (int i = 0; i < container2.getChildCount(); i++) {
				final LinearLayout container4 = (LinearLayout) container2.getChildAt(i).findViewById(R.id.container4);
				final TextView grand_total_t_amt = (TextView) container2.getChildAt(i).findViewById(R.id.grand_total_t_amt);// Grand
																																// Total
																																// t
																																// Amt
				final TextView grand_total_no_of_e_pin = (TextView) container2.getChildAt(i).findViewById(R.id.grand_total_no_of_e_pin);// Grand
																																			// Total
																																			// No
																																			// of
																																			// e
																																			// pin
				final TextView Grand_total_amount = (TextView) container2.getChildAt(i).findViewById(R.id.Grand_total_amount);// Grand
																																// Total
				final TextView commission = (TextView) container2.getChildAt(i).findViewById(R.id.commission);// Commission
				final TextView operator = (TextView) container2.getChildAt(i).findViewById(R.id.operator);// Operator

				float sub_total_amount = 0, sub_Total_quantity = 0;

				for (int j = 0; j < container4.getChildCount(); j++) {

					List<String> list = new ArrayList<String>();
					final View subrow = container4.getChildAt(j);

					final TextView totle_amt = (TextView) subrow.findViewById(R.id.totle_amt);// Total
																								// Amount
					final TextView denomi = (TextView) subrow.findViewById(R.id.denomi);// denomi
					final EditText no_of_e_pin = (EditText) subrow.findViewById(R.id.no_of_e_pin);// No
																									// of
																									// EPin

					if (totle_amt.getText().toString().length() > 0) {
						float t_a = Float.valueOf(totle_amt.getText().toString());// Total
																					// Amount

						float t_q = Float.valueOf(no_of_e_pin.getText().toString());// Total
																					// Qty

						sub_total_amount = sub_total_amount + t_a;
						sub_Total_quantity = sub_Total_quantity + t_q;
					}
					// A filled, non-zero quantity stores its count and formatted line amount. An
					// empty or "0" field still stores a record for its denomination, with both of
					// those fields left empty.
					if (no_of_e_pin.getText().toString().length() > 0 && !no_of_e_pin.getText().toString().equals("0")) {
						list.add(db.getTempUserOrderID(p_order_no).get(0));
						list.add(rowsList.get(i).get(0).get(0).get(0));// Operator
																		// ID
						list.add(rowsList.get(i).get(0).get(0).get(1));// Commission
						list.add(rowsList.get(i).get(1).get(j).get(4));// LookupID
						list.add(no_of_e_pin.getText().toString());// No_of_E-Pin
						list.add(denomi.getText().toString());// Denomination
						list.add(format.format(Float.valueOf(totle_amt.getText().toString())));// TotalAmount
						list.add(operator.getText().toString());// Topup
																// Operator
						list.add(currentTimeStamp);// Date
						db.setTempUserOrderDetail(list);
					} else {
						list.add(db.getTempUserOrderID(p_order_no).get(0));
						list.add(rowsList.get(i).get(0).get(0).get(0));// Operator
																		// ID
						list.add(rowsList.get(i).get(0).get(0).get(1));// Commission
						list.add(rowsList.get(i).get(1).get(j).get(4));// LookupID
						list.add("");// No_of_E-Pin
						list.add(denomi.getText().toString());// Denomination
						list.add("");// TotalAmount
						list.add(operator.getText().toString());// Topup
																// Operator
						list.add(currentTimeStamp);// Date
						db.setTempUserOrderDetail(list);
					}

				}
				grand_total_t_amt.setText("" + sub_total_amount);
				grand_total_no_of_e_pin.setText("" + sub_Total_quantity);
				// Here the net is floored to two decimals, e.g. 195.678 gives 195.67, unlike the
				// three-decimal rounding in total().
				float net_amount = (sub_total_amount - Float.valueOf(commission.getText().toString()) * sub_total_amount / 100);
				Grand_total_amount.setText("" + Math.floor(net_amount * 100) / 100);
			}

			// Sets the screen marker, then replaces this fragment with the preview, which receives
			// the customer code and order number as arguments.
			MainActivity.current_screen = "sales_report";
			Bundle bundle = new Bundle();
			bundle.putString("id", db.getCustomerInfo().get(spinner2.getSelectedItemPosition()).get(1));
			bundle.putString("order_no", p_order_no);
			// set Fragmentclass Arguments
			Fragment fragobj = new FragmentOrderPreview();
			fragobj.setArguments(bundle);

			getFragmentManager().beginTransaction().replace(R.id.frame_container, fragobj).commit();

		}
	}

	/**
	 * Parses the operator JSON stored for the selected customer into one entry per operator. Entry
	 * 0 holds a single list [id, commission, title]. Entry 1 holds one list [operator_id,
	 * denomination, max_request_quantity, min_request_quantity, id] per denomination. A
	 * JSONException is printed and the rows parsed so far are returned; an empty array fails at
	 * getJSONObject(0) and yields an empty list.
	 */
	public static List<List<List<List<String>>>> getjsonData() {
		List<List<List<List<String>>>> rowsList = new ArrayList<List<List<List<String>>>>();
		// Relies on the static db and spinner2, so onCreateView must have run and a customer must
		// be selected.
		String operator_json = db.getOperator(db.getCustomerInfo().get(spinner2.getSelectedItemPosition()).get(1)).get(0).get(2);
		JSONArray json = null;
		JSONObject c;
		try {
			json = new JSONArray(operator_json);
			c = json.getJSONObject(0);
			for (int i = 0; i < json.length(); i++) {
				// Creates the json object which will manage the information
				// received
				JSONObject c1 = json.getJSONObject(i);
				List<List<List<String>>> IncRow = new ArrayList<List<List<String>>>();
				List<List<String>> rowNomi = new ArrayList<List<String>>();
				List<List<String>> rowOpt = new ArrayList<List<String>>();

				JSONArray jsonDenominationArray = c1.getJSONArray("Denomination");
				JSONObject jsonOperator = c1.getJSONObject("Operator");
				for (int j = 0; j < jsonDenominationArray.length(); j++) {
					// Creates the json object which will manage the information
					// received
					JSONObject jsonDenomination = jsonDenominationArray.getJSONObject(j);

					List<String> co = new ArrayList<String>();

					co.add(jsonDenomination.getString("operator_id"));
					co.add(jsonDenomination.getString("denomination"));
					co.add(jsonDenomination.getString("max_request_quantity"));
					co.add(jsonDenomination.getString("min_request_quantity"));
					co.add(jsonDenomination.getString("id"));

					rowNomi.add(co);

				}

				List<String> co = new ArrayList<String>();
				co.add(jsonOperator.getString("id"));
				co.add(jsonOperator.getString("commission"));
				co.add(jsonOperator.getString("title"));
				rowOpt.add(co);
				IncRow.add(rowOpt);
				IncRow.add(rowNomi);
				rowsList.add(IncRow);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rowsList;
	}

	/**
	 * Shows the message in a dialog with a single OK button that dismisses it; every validation
	 * error goes through here.
	 */
	public void alert(String txt) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
		builder1.setMessage(txt).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert11 = builder1.create();
		alert11.show();
	}
}
