/*
 * Lets the user send an amount to another account. It loads the user's downline users into an
 * auto-complete picker, collects the recipient, amount and remark, and submits them. On start,
 * GetDownlineUsers posts in the background and fills mPeopleList, which backs the picker's
 * SimpleAdapter. The proceed button calls addcredit. Depending on the stored mode and on
 * connectivity, addcredit either builds a URL for an HTTP POST through SendDataGprsMode or
 * encrypts the request and sends it by SMS. SendDataGprsMode reports the server reply on the UI
 * thread through an alert dialog.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MCrypt;

public class FundTransferFragment extends Fragment {
	
	View rootView;
	LinearLayout btn_proceed;
	AutoCompleteTextView autoCompleteTextView;
	EditText credit, remark, mobile_number;
	TextView textapppin;
	TextView counter;
	String parent;
	DatabaseHandler db;
	ImageView dhowDropDown;
	TextView txt_skip;
	
	MCrypt mCrypt;
	/**
	 * Filled from the server response but never read in this class; unlike mPeopleList, it is not
	 * cleared before a reload, so each reload appends to it.
	 */
	List<String>  usernameList = new ArrayList<String>();
	/**
	 * One map per downline user with keys UserName, Phone and Name. The adapter reads this same
	 * list object, so a reload clears and refills it rather than replacing it.
	 */
	ArrayList<Map<String, String>> mPeopleList = new ArrayList<Map<String, String>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_fund_transfer, container, false);
		
		db = new DatabaseHandler(getActivity());
		mCrypt = new MCrypt();
		autoCompleteTextView = (AutoCompleteTextView) rootView.findViewById(R.id.actv);
		
		MainActivity.txt_heading.setText(getString(R.string.lbl_fund_transfer));
		
		TextView window_name = (TextView) rootView.findViewById(R.id.window_name);
		window_name.setText(getString(R.string.lbl_fund_transfer));
		
		ImageView window_icon = (ImageView) rootView.findViewById(R.id.window_icon);
		window_icon.setBackgroundResource(aonemaths.iwt.com.myapplication.R.drawable.fund_request);
		
	  	btn_proceed = (LinearLayout) rootView.findViewById(R.id.btn_proceed);
  	  	btn_proceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// addcredit never reads its View argument, so null is enough here; the keyboard is
				// hidden only after the request has been started.
				addcredit(null);
				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        		inputManager.hideSoftInputFromWindow(btn_proceed.getApplicationWindowToken(), 0);
			}
		});
  	  
  	  	
  	  
	  	credit = (EditText) rootView.findViewById(R.id.credit);
	  	
	  	mobile_number = (EditText) rootView.findViewById(R.id.mobile_number);
	  	
	  	remark = (EditText) rootView.findViewById(R.id.remark);
	  	counter = (TextView)rootView.findViewById(R.id.counter);
	  	// Shows the remark length against 140 as soon as the view is built; the watcher below
	  	// updates it on every text change.
	  	counter.setText((remark.getText().length()) + "/140");
	  	
	  	remark.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				counter.setText(remark.getText().length() + "/140");
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	  	
  	  	dhowDropDown = (ImageView) rootView.findViewById(R.id.dhowDropDown);
  	  	dhowDropDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				autoCompleteTextView.showDropDown();
			}
		});
		
  	  	autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The picked text is the text form of the row's map, such as "{Phone=555,
					// UserName=ann1}". Stripping braces and splitting on commas gives "
					// UserName=ann1" as piece 1, and splitting that on "=" gives "ann1". So the
					// field takes the value of the map's second entry, whatever its key.
					List<String> myList = Arrays.asList(autoCompleteTextView.getText()
							.toString().replace("{", "").replace("}", "")
							.split(","));
					List<String> usernameMobile = Arrays.asList(myList
							.get(1).split("="));
					Log.d("test", usernameMobile.get(1));
					autoCompleteTextView.setText(usernameMobile.get(1));
				} catch (Exception e) {
					// When the text has no comma or no "=" to split on, get(1) throws, and the
					// tapped row's map supplies the UserName instead.
					e.printStackTrace();
					
					// the tapped row of the (filtered) drop-down
					Map<String, String> item = (Map<String, String>) autoCompleteTextView.getAdapter().getItem(position);

					autoCompleteTextView.setText(item.get("UserName"));
				}
			}
		});
  	  
  	  // The downline list is fetched only when a connection is present; otherwise the picker has
  	  // no suggestions and the recipient must be typed.
  	  if(DatabaseHandler.isConnectingToInternet(getActivity())){
			new GetDownlineUsers().execute();
		}
		
		return rootView;
	}
	
	class GetDownlineUsers extends AsyncTask<String, Void, String>{
		
		/**
		 * respo holds the raw server reply from doInBackground; status and msg are not used in
		 * this task.
		 */
		String respo; boolean status; String msg;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... param) {
			
			HashMap<String, String> params = new HashMap<String, String>();
			// Element 11 of the user info goes in the POST body under the key "password", and
			// element 2 is URL-encoded and appended to the GET_DOWNLINE_USERS address.
			params.put("password", String.valueOf(db.getUserInfo().get(11)));
			ConnectionBuilder connectionBuilder = new ConnectionBuilder();
			respo = connectionBuilder.methodPost(DatabaseHandler.GET_DOWNLINE_USERS + encodeQueryValue(String.valueOf(db.getUserInfo().get(2))), params);
			
			// The reply is passed through the respo field rather than the return value;
			// onPostExecute reads it on the UI thread.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				
				if(respo!= null){
					
					try {
						// Expects an array whose first object has a boolean RESPONSE. When
						// RESPONSE is true, RESPONSE_MSG is an array of users with username,
						// mobile and name; when it is false, RESPONSE_MSG is read as a string and
						// shown as a toast.
						JSONArray jsonarrObj = new JSONArray(respo);
		    	        
		    	        JSONObject jsonobj = jsonarrObj.getJSONObject(0);
		    	        
		    	        if(jsonobj.getBoolean("RESPONSE")){
		    	        	JSONArray JsonArrMsg = jsonobj.getJSONArray("RESPONSE_MSG");
		    	        	
		    	        	mPeopleList.clear();
		    	        	
		    	        	for(int i = 0 ;i < JsonArrMsg.length(); i++){
		    	        		JSONObject jo_inside = JsonArrMsg.getJSONObject(i);
		    	        		
		    	        		Map<String, String> model = new HashMap<String, String>();
		    	        		model.put("UserName", jo_inside.getString("username"));
		    	        		model.put("Phone", jo_inside.getString("mobile"));
		    	        		model.put("Name", jo_inside.getString("name"));
		    	        		
		    	        		usernameList.add(jo_inside.getString("username") + "," + jo_inside.getString("mobile"));
		    	        		
		    	        		mPeopleList.add(model);
		    	        	}
		    	        	
		    	        	// The keys UserName, Phone and Name map in order to the three text
		    	        	// views of each custcontview row.
		    	        	SimpleAdapter adapter = new SimpleAdapter(getActivity(), mPeopleList, R.layout.custcontview, new String[] {"UserName", "Phone", "Name"}, new int[] {R.id.ccontName, R.id.ccontNo, R.id.ccontType});
		    	        	autoCompleteTextView.setAdapter(adapter);
		    	        }else{
		    	        	Toast.makeText(getActivity(), jsonobj.getString("RESPONSE_MSG"), Toast.LENGTH_SHORT).show();
		    	        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
						        
				}else{
					// A null respo means no reply body came back, so a generic toast is shown
					// instead of a parse attempt.
					Toast.makeText(getActivity(), "Technical Server Error",	Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void addcredit(View view) {
		
		// The recipient is checked first and returns early; a missing amount is caught by the else
		// branch below, so at most one alert shows per tap.
		if(autoCompleteTextView.getText().toString().equals("")){
			alert("Please Enter Mobile Number");
			return;
		}
		
		if(credit.getText().toString().equals("")){
			alert("Please Enter Amount");
		}else{
			
			// Mode "2" takes the network path; any other stored mode falls through to sending by
			// SMS.
			if(db.getMode().equals("2")){ //NetWork Mode
		
				if(DatabaseHandler.isConnectingToInternet(getActivity())){
					
					MainActivity.waiting.setVisibility(View.VISIBLE);
					// The message is a config value, the literal AMT, then the recipient, amount
					// and remark, all joined by single spaces. For example, "<cfg> AMT ann1 500
					// rent".
					String aceMsg = db.getConfigData().get(0).get(13) + " AMT "+ autoCompleteTextView.getText().toString()+" "+credit.getText().toString() +  " " + remark.getText().toString();
					// Each value is encoded on its own, so spaces, commas and '&' inside the
					// message cannot break the query string; mode is always GPRS on this path.
					String myurl = DatabaseHandler.REQUEST_THREE + "&ace_msg=" + encodeQueryValue(aceMsg) + "&username=" + encodeQueryValue(String.valueOf(db.getUserInfo().get(2))) + "&dev_uid=" + encodeQueryValue(String.valueOf(db.deviceId())) + "&mode=" + "GPRS";
					// The encoded values already contain no spaces, so this only affects spaces in
					// the fixed REQUEST_THREE prefix.
					myurl=myurl.replace(" ", "%20");
					
					// keep the password out of the log
					Log.e("Send Data Url", myurl.replaceAll("password=[^&]*", "password=***"));
					// The URL itself carries no password; SendDataGprsMode adds it as a form body.
					new SendDataGprsMode().execute(myurl);
				
				}else{
					
					// When the app is set to network mode but is offline, the user is asked
					// whether to send by SMS instead. The dialog cannot be dismissed without
					// choosing yes or no.
					final AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
	  	            builder1.setCancelable(false);
	  	            builder1.setTitle(getString(R.string.ask_for_sms_title));
	  	            builder1.setMessage(getString(R.string.ask_for_sms_message));
	  	            builder1.setPositiveButton(R.string.lbl_yes,
						        new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {
						            	
										// Unlike the network message, the SMS text ends with a
										// random alphanumeric suffix, and it is encrypted and
										// hex-encoded before sending.
										String msg = db.getConfigData().get(0).get(13) + " AMT "+ autoCompleteTextView.getText().toString() + " " + credit.getText().toString()+" " + remark.getText().toString() +" "+ db.randomAlphaNumeric();
										String encrypted = null;
										try {
											encrypted = MCrypt.bytesToHex(mCrypt.encrypt(msg));
										} catch (Exception e) {
											e.printStackTrace();
										}
										// The destination is element 2 of the first number row
										// returned by getVmn for "1".
										DatabaseHandler.sendSMS(db.getVmn("1").get(0).get(2), encrypted, getActivity());
												
										// The form is cleared and the confirmation shown as soon
										// as the SMS is handed off, without waiting for any reply.
										autoCompleteTextView.setText("");
										credit.setText("");
										remark.setText("");
										
										alert("Your transaction request send.");
										
						            }
						        });
	  	            builder1.setNegativeButton(R.string.lbl_no,
	  	                    new DialogInterface.OnClickListener() {
	  	                        public void onClick(DialogInterface dialog, int id) {
	  	                            dialog.cancel();
	  	                        }
	  	                    });

		            final AlertDialog alert11 = builder1.create();
		            alert11.show();
				}
				
			}else{ // SMS Mode
				
				// Same message, encryption and send as the offline dialog path, but without asking
				// first, because SMS is the selected mode.
				String msg = db.getConfigData().get(0).get(13) + " AMT "+ autoCompleteTextView.getText().toString() + " " + credit.getText().toString()+" " + remark.getText().toString() +" "+ db.randomAlphaNumeric();
				String encrypted = null;
					try {
						encrypted = MCrypt.bytesToHex(mCrypt.encrypt(msg));
					} catch (Exception e) {
						e.printStackTrace();
					}
				DatabaseHandler.sendSMS(db.getVmn("1").get(0).get(2), encrypted, getActivity());
						
						autoCompleteTextView.setText("");
						credit.setText("");
						remark.setText("");
						alert("Your transaction request send.");
			}
		}
	}

	
	/**
	 * URLEncoder turns spaces into '+', so those are rewritten to %20 while a literal plus stays
	 * %2B. For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". Java requires UTF-8
	 * support, so the catch only matters formally.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value.replace(" ", "%20");
		}
	}

	/**
	 * Each call builds and shows a new OK-only dialog; earlier dialogs are not dismissed.
	 */
	public void alert(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	
	/**
	 * Posts the prepared URL off the UI thread and shows the server's RESPONSE_MSG afterwards; the
	 * caller has already made the waiting indicator visible.
	 */
	public class SendDataGprsMode extends AsyncTask<String, Void, Void> {
		
		String data;

		@Override
		protected Void doInBackground(String... uri) {

			String uri1 = uri[0];

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(uri[0]);
			// The password travels as a form field in the body, which keeps it out of the logged
			// URL.
			httppost.setEntity(DatabaseHandler.formBody(db.passwordField("password")));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				// BasicResponseHandler throws for any status of 300 or above, so that case, like
				// an I/O error, leaves data null.
				data = httpclient.execute(httppost,
						responseHandler);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The waiting indicator is hidden before parsing, so it disappears even when the reply
			// cannot be read.
			MainActivity.waiting.setVisibility(View.GONE);
			try {

				JSONArray jsonarrObj = new JSONArray(data);

				JSONObject jsonobj = jsonarrObj.getJSONObject(0);

				// Reading RESPONSE as a string accepts both a JSON boolean true and the text
				// "true".
				if (jsonobj.getString("RESPONSE").equalsIgnoreCase("true")) {

					// A successful transfer clears the amount and remark but keeps the recipient
					// in the picker.
					credit.setText("");
					remark.setText("");

					alert(jsonobj
							.getString("RESPONSE_MSG"));

				} else {

					alert(jsonobj
							.getString("RESPONSE_MSG"));
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// Any parse failure ends here, including a null data left by a failed request.
				alert("Technical Server Error");
			}
		}

	}
}
