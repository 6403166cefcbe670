/*
 * Runs a voucher sale screen. It loads the selected operator's denominations from the local
 * database into a grid, and the shared adapter list records how many of each the user puts in the
 * cart. On submit, the cart quantities are copied into the static productOrders list. If the
 * database holds more than one customer-info row, a sell message and GPRS request URL are built
 * and handed to a printer activity; otherwise each order line is checked against local stock
 * before the printer activity starts. Separate adult/child/other counters keep their own totals.
 * onResume clears the cart after MainActivity.current_screen has been set to "printing".
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;

import info.brasanor.slidingmenu.adapter.ListAdapter;
import info.brasanor.slidingmenu.model.OperatorDenomiData;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import printer.UsbPrinterActivity;

public class VoucherSaleFragment extends Fragment {
    private GridView grid_op;
    private ListAdapter listAdapter;
    /**
     * Unit prices for the three counters (adult 200, child 100, other 50); each counter's total is
     * its count times its price, and the counts start from whatever number the layout text holds.
     */
    int adult_total_amount = 200, child_total_amount = 100, other_total_amount = 50, adult_count, child_count, other_count;
    Button adultincbtn, childincbtn, otherincbtn, adultdecbtn, childdecbtn, otherdecbtn, btnPlaceOrder;
    TextView adult_totalamount, child_totalamount, other_totalamount, grand_total_txt;
    ImageView icon;
    DatabaseHandler db;
    private ListView listView;
    /**
     * Backing list for the grid adapter, filled by getProduct; the adapter keeps it as
     * listProducts, where CartQuantity is read on submit.
     */
    ArrayList<OperatorDenomiData> products = new ArrayList<OperatorDenomiData>();
    LinearLayout submit_ticketsale;
    /**
     * Copied from MainActivity.selected_op_id in onCreateView; while it is empty no denominations
     * are loaded and the grid stays empty.
     */
    String op_id="";
    int grand_total;
    /**
     * Static, so the last-bound views stay reachable from other classes through the class itself,
     * not through a fragment instance.
     */
    public static TextView total_qty_txt, net_amount_txt;
    /**
     * Static order list, cleared and rebuilt by placeOrder on every submit, so it only ever holds
     * the most recent cart.
     */
    public static ArrayList<OperatorDenomiData> productOrders=new ArrayList<OperatorDenomiData>();

    /**
     * Marks the current screen on MainActivity; onResume compares that marker with "printing" to
     * decide whether to reset the cart.
     */
    public VoucherSaleFragment() {
        MainActivity.current_screen = "VoucherSaleFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voucher_sale, container, false);
        db = new DatabaseHandler(getActivity());
        total_qty_txt = (TextView) rootView.findViewById(R.id.total_qty);
        net_amount_txt = (TextView) rootView.findViewById(R.id.net_amount);
        grid_op = (GridView) rootView.findViewById(R.id.grid_op);
        submit_ticketsale = (LinearLayout) rootView.findViewById(R.id.submit_ticketsale);
        submit_ticketsale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than one customer-info row selects the message/URL path with directsell
                // "true"; otherwise local stock is validated and directsell is "false".
                if (db.getCustomerInfo().size() >1) {
                    placeOrder();
                    if (productOrders.size() > 0) {
                        Random r =new Random();
                        // Six-digit random request number (100000 to 999999), appended after '!'
                        // at the end of the sell message.
                        String reqPints = "" + db.createRandomInteger(100000,999999L,r);
                        // The message key is column 13 of the first configuration row; an empty
                        // config list would throw here and stop the click.
                        String dbkey = db.getConfigData().get(0).get(13);
                        String msgsnd = dbkey + " " + DatabaseHandler.SELL_KEYWORD + " ";
                        if (productOrders.size() > 0) {
                            // Every adapter product adds one slot ending in '-', in grid order,
                            // and zero quantities leave the slot empty so positions stay aligned.
                            // For quantities 2, 0, 5 the loop appends "2--5-".
                            for (int j = 0; j < listAdapter.listProducts.size(); j++) {
                                if (listAdapter.listProducts.get(j).CartQuantity == 0) {
                                    msgsnd = msgsnd + "-";
                                } else {
                                    msgsnd = msgsnd + listAdapter.listProducts.get(j).CartQuantity + "-";
                                }
                            }
                            // Replaces the trailing '-' with ':'; continuing the example gives
                            // "<key> <keyword> 2--5:".
                            msgsnd = msgsnd.substring(0, msgsnd.length() - 1) + ":";
                            msgsnd = msgsnd + op_id + "|";
                            // Drops the '|' just added and appends the request number, so the
                            // final text is "<key> <keyword> 2--5:<op_id>!<number>".
                            msgsnd = msgsnd.substring(0, msgsnd.length() - 1) + "!" + reqPints;

                            Log.d("finalmsg", ":" + msgsnd);
                            if (!msgsnd.equals("")) {
                                try {
                                    if (db.isConnectingToInternet(getActivity())) {
                                        // URLEncoder encodes spaces as '+', so they are rewritten
                                        // to %20 before the message goes into the query string.
                                        String encodedRequest = URLEncoder.encode(msgsnd, "utf-8");
                                        String reqEncoded = encodedRequest.replace("+", "%20");
                                        // The timestamp is not run through URLEncoder, so its
                                        // space and colons are percent-encoded by hand, e.g.
                                        // "2000-01-01 10:05:00" becomes
                                        // "2000-01-01%2010%3A05%3A00".
                                        String Datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()).replace(" ", "%20").replace(":", "%3A");
                                        // The request URL is built from the user-info columns 2
                                        // and 9, the device id, mode GPRS and remark "sale". No
                                        // request is sent here; the whole URL travels to the
                                        // printer activity as the pinsData extra.
                                        String DuictalkConfigUrl = db.BASE_URL + db.SEND_DATA_FROM_GPRS + Datetime + "&ace_msg=" + reqEncoded + "&username=" +db.getUserInfo().get(2)+ "&poskey=" +db.getUserInfo().get(9)
                                                        + "&dev_uid=" + db.deviceId() + "&mode=GPRS&remark=" + URLEncoder.encode("sale");
                                        // Printer mode "2" chooses the Bluetooth print activity;
                                        // any other value goes to the USB printer activity with
                                        // the same extras.
                                        if (db.getPrinterMode().equals("2")){
                                            Intent intent = new Intent(getActivity(), BluetoothPrintActivity.class);
                                            intent.putExtra("netAmount", net_amount_txt.getText().toString());
                                            intent.putExtra("netQty", total_qty_txt.getText().toString());
                                            intent.putExtra("from","voucher");
                                            intent.putExtra("directsell","true");
                                            intent.putExtra("pinsData", DuictalkConfigUrl);
                                            startActivity(intent);
                                            // Disabling submit blocks a second sale while printing
                                            // is under way; onResume turns it back on.
                                            submit_ticketsale.setEnabled(false);
                                        }else {
                                            Intent intent = new Intent(getActivity(), UsbPrinterActivity.class);
                                            intent.putExtra("netAmount", net_amount_txt.getText().toString());
                                            intent.putExtra("netQty", total_qty_txt.getText().toString());
                                            intent.putExtra("from","voucher");
                                            intent.putExtra("directsell","true");
                                            intent.putExtra("pinsData", DuictalkConfigUrl);
                                            startActivity(intent);
                                            submit_ticketsale.setEnabled(false);
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "Please Check Internet connection", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    } else {
                        pinAlertmessage("Sorry ! No pin select");
                    }
                }else {
                    // The progress dialog belongs to the database handler and covers the stock
                    // check below; every exit from this branch dismisses it.
                    db.progressbar.setTitle("Submitting...");
                    db.progressbar.show();
                    placeOrder();
                    if (productOrders.size()>0){
                        for (int i=0;i<productOrders.size();i++) {
                            // Each ordered line is checked against stock for the operator in
                            // MainActivity.selected_op_id, with its price and quantity (as a
                            // string). The first line that fails stops the loop and shows its
                            // price and quantity, and no printer activity starts.
                            boolean flag = db.VALIDATE_STOCK_OPERATOR(MainActivity.selected_op_id,productOrders.get(i).Price,""+productOrders.get(i).CartQuantity);
                            if (!flag) {
                                db.progressbar.dismiss();
                                pinAlertmessage(productOrders.get(i).Price+"  :->  "+productOrders.get(i).CartQuantity);
                                return;
                            }
                        }
                        db.progressbar.dismiss();
                        if (db.getPrinterMode().equals("2")){
                            Intent intent = new Intent(getActivity(), BluetoothPrintActivity.class);
                            intent.putExtra("netAmount", net_amount_txt.getText().toString());
                            intent.putExtra("netQty", total_qty_txt.getText().toString());
                            intent.putExtra("from","voucher");
                            // On this path no pinsData extra is attached, only the totals and the
                            // "false" flag.
                            intent.putExtra("directsell","false");
                            startActivity(intent);
                            submit_ticketsale.setEnabled(false);
                        }else {
                            Intent intent = new Intent(getActivity(), UsbPrinterActivity.class);
                            intent.putExtra("netAmount", net_amount_txt.getText().toString());
                            intent.putExtra("netQty", total_qty_txt.getText().toString());
                            intent.putExtra("from","voucher");
                            intent.putExtra("directsell","false");
                            startActivity(intent);
                            submit_ticketsale.setEnabled(false);
                        }
                    }else{
                        db.progressbar.dismiss();
                        pinAlertmessage("Sorry ! No pin select");
                    }
                }
            }
        });
        // Products are loaded before the adapter is created just below, so the grid shows them on
        // its first layout.
        op_id=MainActivity.selected_op_id;
        if(!op_id.equals("")) {
            getProduct();
        }
        icon = (ImageView) rootView.findViewById(R.id.icon);
        listView = (ListView) rootView.findViewById(R.id.customListView);
        // The adapter is attached to the grid; listView is looked up but given no adapter.
        listAdapter = new ListAdapter(getActivity(), products);
        grid_op.setAdapter(listAdapter);
        adult_totalamount = (TextView) rootView.findViewById(R.id.adult_total_amount);
        child_totalamount = (TextView) rootView.findViewById(R.id.child_total_amount);
        other_totalamount = (TextView) rootView.findViewById(R.id.other_total_amount);
        grand_total_txt = (TextView) rootView.findViewById(R.id.grand_total);
        adultincbtn = (Button) rootView.findViewById(R.id.adultIncbtn);
        adultdecbtn = (Button) rootView.findViewById(R.id.adultdecbtn);
        final TextView _value = (TextView) rootView.findViewById(R.id.adultcounttext);
        // The starting count is parsed from the layout text, so that text must be an integer or
        // inflation fails with NumberFormatException.
        adult_count = Integer.parseInt(_value.getText().toString());
        adultdecbtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count never goes below zero; at zero, pressing the button only shows a
                // toast.
                if (adult_count > 0) {
                    adult_count = adult_count - 1;
                    // Total is unit price times count, e.g. 3 adults give 200 * 3 = 600.
                    String val = String.valueOf(adult_total_amount * adult_count);
                    String count = String.valueOf(adult_count);
                    _value.setText(count);
                    adult_totalamount.setText(val);
                    // The grand total is recomputed by parsing all three total views, so each must
                    // already hold integer text. With 600, 100 and 0 it shows 700.
                    grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString()) + Integer.parseInt(child_totalamount.getText().toString()) + Integer.parseInt(other_totalamount.getText().toString())));
                } else {
                    Toast.makeText(getActivity(), "Value can't be less than 0", Toast.LENGTH_SHORT).show();
                }
            }
        });

        adultincbtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                adult_count = adult_count + 1;
                String val = String.valueOf(adult_total_amount * adult_count);
                String count = String.valueOf(adult_count);
                _value.setText(count);
                adult_totalamount.setText(val);
                grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString()) + Integer.parseInt(child_totalamount.getText().toString()) + Integer.parseInt(other_totalamount.getText().toString())));

            }
        });

        childincbtn = (Button) rootView.findViewById(R.id.childincbtn);
        childdecbtn = (Button) rootView.findViewById(R.id.childdecbtn);
        final TextView childcounttxt = (TextView) rootView.findViewById(R.id.childcounttxt);
        child_count = Integer.parseInt(childcounttxt.getText().toString());
        childdecbtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same zero floor as the adult counter, priced at 100 per child.
                if (child_count > 0) {
                    child_count = child_count - 1;
                    String count = String.valueOf(child_count);
                    childcounttxt.setText(count);
                    child_totalamount.setText(String.valueOf(child_total_amount * child_count));
                    grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString()) + Integer.parseInt(child_totalamount.getText().toString()) + Integer.parseInt(other_totalamount.getText().toString())));
                } else {
                    Toast.makeText(getActivity(), "Value can't be less than 0", Toast.LENGTH_SHORT).show();
                }
            }
        });

        childincbtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("src", "Increasing value...");
                // Child totals rise by 100 per press, e.g. 2 children give 200.
                child_count = child_count + 1;
                String count = String.valueOf(child_count);
                child_totalamount.setText(String.valueOf(child_total_amount * child_count));
                childcounttxt.setText(count);
                grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString()) + Integer.parseInt(child_totalamount.getText().toString()) + Integer.parseInt(other_totalamount.getText().toString())));
            }
        });

        otherdecbtn = (Button) rootView.findViewById(R.id.otherdecbtn);
        otherincbtn = (Button) rootView.findViewById(R.id.otherincbtn);
        final TextView other_counttxt = (TextView) rootView.findViewById(R.id.othertxtcount);
        other_count = Integer.parseInt(other_counttxt.getText().toString());

        otherdecbtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same zero floor, priced at 50 per unit.
                if (other_count > 0) {
                    other_count = other_count - 1;
                    String count = String.valueOf(other_count);
                    other_counttxt.setText(count);
                    other_totalamount.setText(String.valueOf(other_total_amount * other_count));
                    grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString()) + Integer.parseInt(child_totalamount.getText().toString()) + Integer.parseInt(other_totalamount.getText().toString())));
                } else {
                    Toast.makeText(getActivity(), "Value can't be less than 0", Toast.LENGTH_SHORT).show();
                }
            }


        });

        otherincbtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("src", "Increasing value...");
                // Other totals rise by 50 per press, e.g. 4 give 200, and the grand total is again
                // summed from the three views.
                other_count = other_count + 1;
                String count = String.valueOf(other_count);
                other_counttxt.setText(count);
                other_totalamount.setText(String.valueOf(other_total_amount * other_count));
                grand_total_txt.setText(String.valueOf(Integer.parseInt(adult_totalamount.getText().toString()) + Integer.parseInt(child_totalamount.getText().toString()) + Integer.parseInt(other_totalamount.getText().toString())));

            }
        });

        return rootView;
    }

    /**
     * Copies only adapter entries with a positive CartQuantity into new objects (name, price,
     * image URL, quantity), so zero-quantity products never reach the order list.
     */
    private void placeOrder() {
        productOrders.clear();
        for (int i = 0; i < listAdapter.listProducts.size(); i++) {
            if (listAdapter.listProducts.get(i).CartQuantity > 0) {
                OperatorDenomiData order = new OperatorDenomiData(listAdapter.listProducts.get(i).OpName, listAdapter.listProducts.get(i).Price, listAdapter.listProducts.get(i).Imageurl);
                order.CartQuantity = listAdapter.listProducts.get(i).CartQuantity;
                productOrders.add(order);
            }
        }
        Log.d("PlaceOrder", "" + productOrders);
    }

    /**
     * Each row's columns 2, 3 and 4 become the name, price and image URL, in the same argument
     * order placeOrder uses. The list is appended to and never cleared here, so callers clear it
     * first when reloading, as onResume does.
     */
    public void getProduct() {
        for(int i=0;i<db.getOperatorDenominatio(op_id).size();i++) {
            try {
                // The denomination query runs again for every row and column read; a
                // NumberFormatException skips only that row.
                products.add(new OperatorDenomiData(db.getOperatorDenominatio(op_id).get(i).get(2), db.getOperatorDenominatio(op_id).get(i).get(3), db.getOperatorDenominatio(op_id).get(i).get(4)));
            } catch (NumberFormatException e) {
                System.err.println("NumberFormatException: " + e.getMessage());
            }
        }
    }
    /**
     * Scales by 10^places, rounds to the nearest long and scales back; e.g. round(3.14159, 2)
     * gives 314.159, then 314, then 3.14. Negative places throws IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
    /**
     * Shows a non-cancelable dialog whose yes and no buttons both just close it; no action depends
     * on which one is pressed.
     */
    public void pinAlertmessage(String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setCancelable(false);
        // Setting Dialog Title
        alertDialog.setTitle("Pin's not Available");
        // Setting Dialog Message
        alertDialog.setMessage(msg);

        // On pressing yes button
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // On pressing no button
        alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables submit, which was disabled when a printer activity was launched.
        submit_ticketsale.setEnabled(true);
        // After printing, fresh product objects are reloaded and bound to a new adapter, so
        // earlier cart quantities are dropped. The marker is reset so the reload happens only
        // once, and the displayed totals go back to "0" and "0.0".
        if (MainActivity.current_screen.equals("printing")) {
            products.clear();
            getProduct();
            listAdapter = new ListAdapter(getActivity(), products);
            grid_op.setAdapter(listAdapter);
            MainActivity.current_screen = "VoucherSaleFragment";
            total_qty_txt.setText("0");
            net_amount_txt.setText("0.0");
        }
    }

    /**
     * Background GET of the URL in params[0]. The progress dialog shows before the request, and
     * the JSON reply decides between an alert and the printer activity. Datetime is formatted when
     * the task is created.
     */
    class SellPinsOnline extends AsyncTask<String, Void, String> {
        boolean status;
        String msg, respo;
        String Datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()).replace(" ", "%20").replace(":", "%3A");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(params[0]);
            try {
                // BasicResponseHandler returns the body as text and throws for non-success
                // statuses. Both exception types are only logged, leaving respo null.
                respo = client.execute(get, new BasicResponseHandler());
                Log.d("RESPONCE...", respo);
            } catch (ClientProtocolException es) {
                es.printStackTrace();
            } catch (IOException ea) {
                ea.printStackTrace();
            }
            return respo;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                db.progressbar.dismiss();
                // A null respo means the request failed or was never completed, and it is reported
                // as a server error toast.
                if (respo != null) {
                    try {

                        // The reply must be a JSON array whose first object has RESPONSE_MSG. A
                        // non-array value is treated as a message to show, and an array is passed
                        // on as the printed pins.
                        JSONObject jObj = new JSONArray(respo).getJSONObject(0);
                        if (!(jObj.get("RESPONSE_MSG") instanceof JSONArray)) {
                            pinAlertmessage(jObj.getString("RESPONSE_MSG"));
                        } else {
                            JSONArray respoArr = jObj.getJSONArray("RESPONSE_MSG");
                            if (db.getPrinterMode().equals("2")){
                                Intent intent = new Intent(getActivity(), BluetoothPrintActivity.class);
                                intent.putExtra("netAmount", net_amount_txt.getText().toString());
                                intent.putExtra("netQty", total_qty_txt.getText().toString());
                                intent.putExtra("from","voucher");
                                intent.putExtra("directsell","true");
                                // The pins array goes to the printer as its JSON text in pinsData,
                                // with directsell "true" as on the submit path.
                                intent.putExtra("pinsData", respoArr.toString());
                                startActivity(intent);
                                submit_ticketsale.setEnabled(false);
                            }else {
                                Intent intent = new Intent(getActivity(), UsbPrinterActivity.class);
                                intent.putExtra("netAmount", net_amount_txt.getText().toString());
                                intent.putExtra("netQty", total_qty_txt.getText().toString());
                                intent.putExtra("from","voucher");
                                intent.putExtra("directsell","true");
                                intent.putExtra("pinsData", respoArr.toString());
                                startActivity(intent);
                                submit_ticketsale.setEnabled(false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
