/*
 * Keeps a point-of-sale user's local database and preferences in step with a remote server. The
 * public sycn… methods each make one blocking request through JSONParser and expect a JSON array
 * whose first object carries RESPONSE and RESPONSE_MSG. They write the answer through the
 * DatabaseHandler, and several start the next step: sycnUserPOSKey leads to operators and
 * customers, then balance, then overdue funds, which starts GetOperatorDenomi. The AsyncTask
 * classes carry that chain on: operator logos are downloaded and saved, configuration is stored,
 * used pins are reported, and pending pin orders are downloaded, decrypted and stored one at a
 * time before MainActivity opens. The fields downloadcsvFileUrl, ORDER_ID and pending_orders hold
 * the current and remaining orders shared by getPosOrderData, DownloadFilesTask and
 * updatePinStatus.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.duict.R;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MCrypt;

public class SyncronizeData {
    
     /**
      * Bounds handed, with the shared random, to db.createRandomInteger to make the Uid value that
      * many request URLs here carry.
      */
     int START = 100000;
     long END = 999999;
    
	Random random=new Random();
	/**
	 * Set from the constructor's MainPosition; sycnUserDueCollection shows dialogs or changes
	 * fragments only when it is "main".
	 */
	String Tag="";
	DatabaseHandler db;
	/**
	 * URL of the pin file DownloadFilesTask reads, and below it the order id updatePinStatus
	 * reports; both are replaced with each order taken from pending_orders.
	 */
	String downloadcsvFileUrl="";
	String ORDER_ID="";
	List<String[]> pending_orders=new ArrayList<String[]>(); // [FILE_PATH, ORDER_ID] of each order not yet downloaded
	/**
	 * Created anew on each printCVSContent call to decrypt the pin and USSD columns.
	 */
	MCrypt mCrypt;
	Activity _activity;
	/**
	 * Filled by readFile, which appends to it and does not reset it between calls.
	 */
	String myLocalLoginData="";
	/**
	 * Keeps the activity for dialogs, preferences and screen changes, and opens a DatabaseHandler
	 * on it.
	 */
	public SyncronizeData(Activity mainactivity,String MainPosition) {
		Tag=MainPosition;
		_activity=mainactivity;
		db=new DatabaseHandler(mainactivity);
		
	}
	
	
	/**
	 * Checks the credentials in Url with the server and, on RESPONSE "true", stores the User and
	 * Group fields plus pwd as one ordered row through db.setUserInfo. Later code reads that row
	 * back by position with getUserInfo().get(n), so the add order below must stay. Returns false
	 * and shows an alert when the user is not confirmed: the server's RESPONSE_MSG if one came
	 * back, otherwise a connection hint.
	 */
	public boolean sycnUserDetail(String Url,String pwd)
	{
		String response="";
		String res_msg="";
		JSONArray jsonResults;
		boolean is_user_exist=false;
		
		try {
			// Blocks until the JSONParser request finishes; on an exception response stays empty,
			// which the check below treats as no answer.
			response = new JSONParser().execute("post",Url+"&Uid="+db.createRandomInteger(START, END, random)).get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(!response.equals(""))
		{
			try {
				jsonResults = new JSONArray(response);
				JSONObject result=jsonResults.getJSONObject(0);
				
				result.getString("RESPONSE");
				
				if(result.getString("RESPONSE").equals("true"))
				{
					is_user_exist=true;
					JSONObject object1=result.getJSONObject("RESPONSE_MSG");
					JSONObject jObjectUser=object1.getJSONObject("User");
					JSONObject jObjectGroup=object1.getJSONObject("Group");

					List<String> temp_User=new ArrayList<String>();

					temp_User.add(jObjectUser.getString("id"));
					temp_User.add(jObjectUser.getString("username"));
					temp_User.add(jObjectUser.getString("membership_plan_id"));
					temp_User.add(jObjectUser.getString("user_parent_id"));
					temp_User.add(jObjectUser.getString("email"));
					temp_User.add(jObjectUser.getString("name"));
					temp_User.add(jObjectUser.getString("firm_name"));
					temp_User.add(jObjectUser.getString("icon"));
					temp_User.add(jObjectUser.getString("pos_key"));
					temp_User.add(jObjectUser.getString("mobile"));
					// The password entered locally goes in this slot, not a server value.
					temp_User.add(pwd);
					temp_User.add(jObjectUser.getString("currency"));
					temp_User.add(jObjectGroup.getString("is_sales_mngr"));
					temp_User.add(jObjectUser.getString("address"));
					temp_User.add(jObjectUser.getString("is_pos_user"));



					db.setUserInfo(temp_User);
					is_user_exist=true;
				}
				else

				{
					res_msg=result.getString("RESPONSE_MSG");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// res_msg is filled only by a "false" answer, so an empty one means no response or JSON
		// that could not be read.
		if(!is_user_exist)
		{
			if(res_msg.equals(""))
			{
				alert("Please Check Internet Connection");
			}
			else
			{
				alert(res_msg);
			}
		}
		return is_user_exist;
	}
	
	
	/**
	 * Registers this device with the server using SET_POS_KEY plus user row item 2, the device id
	 * and ActivitySignin's latitude and longitude; the result is that of sycnUserPOSKey, which
	 * also drives the rest of the sync chain.
	 */
	public boolean setData()
	{
		return sycnUserPOSKey(db.SET_POS_KEY+db.getUserInfo().get(2)+"&dev_uid="+db.deviceId()+"&latitude="+ActivitySignin.latitude+"&longitude="+ActivitySignin.longitude);
	}
	
	/**
	 * Replaces local customers and their operator lists with the server's: on RESPONSE "true" both
	 * tables are emptied, then each entry gives one customer row of eight fields and one operator
	 * row of the user id and the Operator array's JSON text. Whenever a response arrived, balance
	 * sync follows, even if parsing failed or the answer was "false".
	 */
	public  void sycnUserOeratorDenomi(String Url)
	{
		String response=null;
		JSONArray jsonResults;

		try {
			response = new JSONParser().execute("post",Url,db.passwordField("password")).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if(response != null)
		{

			try {
				jsonResults = new JSONArray(response);
				JSONObject result=jsonResults.getJSONObject(0);

				result.getString("RESPONSE");

				if(result.getString("RESPONSE").equals("true"))
				{
					JSONArray Response = result.getJSONArray("RESPONSE_MSG");
					db.delete_cus_info(); // replaced only by a valid answer
					db.delete_operator();
					for (int i = 0; i < Response.length(); i++) {

						JSONObject jObject=Response.getJSONObject(i);
						JSONObject jObjectUser=jObject.getJSONObject("User");
						List<String> temp_User=new ArrayList<String>();

						temp_User.add(jObjectUser.getString("id"));
						temp_User.add(jObjectUser.getString("username"));
						temp_User.add(jObjectUser.getString("name"));
						temp_User.add(jObjectUser.getString("firm_name"));
						temp_User.add(jObjectUser.getString("mobile"));
						temp_User.add(jObjectUser.getString("email"));
						temp_User.add(jObjectUser.getString("pos_key"));
						temp_User.add(jObjectUser.getString("membership_plan_id"));
						db.setCustomerInfo(temp_User);


						List<String> temp=new ArrayList<String>();

						temp.add(jObjectUser.getString("id"));
						// Concatenating with "" stores the array's JSON text.
						temp.add(jObject.getJSONArray("Operator")+"");
						db.setOperator(temp);

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			sycnUserBalance(db.BAL_CHK+db.getUserInfo().get(2)+
					"&Uid="+db.createRandomInteger(START, END, random));
			
		}
	}
	
	/**
	 * Stores RESPONSE_MSG as the credit balance on a "true" answer. Then, whenever a response
	 * arrived, it fetches overdue funds with page "savedata", which lets that step start
	 * GetOperatorDenomi.
	 */
	public void sycnUserBalance(String Url)
	{
		String response=null;
		JSONArray jsonResults;
		
		try {
			response = new JSONParser().execute("post",Url,db.passwordField("pass")).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		if(response != null)
		{

			try {
				jsonResults = new JSONArray(response);
				JSONObject result=jsonResults.getJSONObject(0);
				
				result.getString("RESPONSE");
				
				if(result.getString("RESPONSE").equals("true"))
				{
					String amt=result.getString("RESPONSE_MSG");
					db.setCreditBalance(amt);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			
			sycnUserDueCollection(db.OVER_DUE+db.getUserInfo().get(1)+"&Uid="+db.createRandomInteger(START, END, random),"savedata");
		}
		
	}
	
	
	/**
	 * Sends the POS key request and, for any parsed answer, stores the returned poskey in
	 * POS_PREF, sets is_login in CHECK_LOGIN_PREF, updates the user row and runs the operator and
	 * customer sync. RESPONSE true sets is_cp false; false sets is_cp true and also refreshes the
	 * VMN list. Returns true once that inner step is reached, even when it throws JSONException;
	 * false when no response came or outer parsing failed, e.g. a missing poskey.
	 */
	public boolean sycnUserPOSKey(String Url)
	{
		String response=null;
		JSONArray jsonResults;
		boolean is_user_exist=false;

		SharedPreferences pref=_activity.getSharedPreferences("POS_PREF",Activity.MODE_PRIVATE);
		if(pref.getString("pos_key", null)!=null)
		{
			pref.getString("pos_key", "");
		}
		
		try {
			response = new JSONParser().execute("post",Url,db.passwordField("pass")).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		if(response != null)
		{
			try {
				jsonResults = new JSONArray(response);
				JSONObject jObject=jsonResults.getJSONObject(0);
				
				// org.json's getBoolean also accepts the strings "true" and "false", so a string
				// RESPONSE works here too.
				if(jObject.getBoolean("RESPONSE"))
				{
					SharedPreferences preferences=_activity.getSharedPreferences("CHECK_LOGIN_PREF",Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor1=_activity.getSharedPreferences("POS_PREF",Activity.MODE_PRIVATE).edit();
					editor1.putString("pos_key", jObject.getString("poskey"));
					editor1.putBoolean("is_cp", false);
					editor1.apply();
					
					SharedPreferences.Editor ed = preferences.edit();
					ed.putBoolean("is_login", true);
					ed.apply();
					
					try {
						db.UpdateUserPosKey(jObject.getString("poskey"),db.getUserInfo().get(1));
						sycnUserOeratorDenomi(db.USER_DETAIL_URL+"username="+db.getUserInfo().get(2)
								+"&Uid="+db.createRandomInteger(START, END, random));
						is_user_exist=true;

					} catch (JSONException e) {
						is_user_exist=true;
						e.printStackTrace();
					}
					
				} else {
					SharedPreferences.Editor editor1=_activity.getSharedPreferences("POS_PREF",Activity.MODE_PRIVATE).edit();
					editor1.putString("pos_key", jObject.getString("poskey"));
					editor1.putBoolean("is_cp", true);
					editor1.apply();
					
					SharedPreferences preferences=_activity.getSharedPreferences("CHECK_LOGIN_PREF",Activity.MODE_PRIVATE);
					SharedPreferences.Editor ed = preferences.edit();
					ed.putBoolean("is_login", true);
					ed.apply();
					
					try {
						db.UpdateUserPosKey(jObject.getString("poskey"),db.getUserInfo().get(1));
						
						sycnUserOeratorDenomi(db.USER_DETAIL_URL+"username="+db.getUserInfo().get(2)
								+"&Uid="+db.createRandomInteger(START, END, random));
						is_user_exist=true;

						sycnUserVmn(db.VMN);


					} catch (JSONException e) {
						is_user_exist=true;
						e.printStackTrace();
					}
				}
				
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return is_user_exist;
	}


	/**
	 * Replaces the VMN table with the server's list; the first entry gets flag "1" and the rest
	 * "0", so three entries are stored with 1, 0, 0. Url gets "?Uid=" appended, so it is expected
	 * to end without a query string.
	 */
	public void sycnUserVmn(String Url)
	{
		String response=null;
		JSONArray jsonResults;

		try {
			response = new JSONParser().execute("get",Url+"?Uid="+db.createRandomInteger(START, END, random)).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if(response != null)
		{

			try {
				jsonResults = new JSONArray(response);
				JSONObject result=jsonResults.getJSONObject(0);

				result.getString("RESPONSE");

				if(result.getString("RESPONSE").equals("true"))
				{

					JSONArray Response = result.getJSONArray("RESPONSE_MSG");


					// Emptied only after a "true" answer with a RESPONSE_MSG array has been read,
					// so a failed request keeps the old list.
					db.deleteVMN();
					for (int i = 0; i < Response.length(); i++) {

						JSONObject jObject=Response.getJSONObject(i);

						List<String> temp_vmn=new ArrayList<String>();

						temp_vmn.add(jObject.getString("id"));
						temp_vmn.add(jObject.getString("vmn"));
						temp_vmn.add(jObject.getString("message_variable"));
						temp_vmn.add(jObject.getString("mobile_variable"));


						if ( i == 0 )
						{
							temp_vmn.add("1");
						}
						else
						{
							temp_vmn.add("0");
						}



						db.setVmn(temp_vmn);

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches overdue funds and, on RESPONSE "true", replaces the stored list with one
	 * eleven-field row per entry. page decides the follow-up: "fragment" shows the server message
	 * or opens FragmentDueCollection when Tag is main, and any other value starts
	 * GetOperatorDenomi at the end, even when no response came back.
	 */
	public void sycnUserDueCollection(String Url,String page)
	{
		String response=null;
		JSONArray jsonResults;
		String error_msg="";
		
		try {
			response = new JSONParser().execute("get",Url).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		if(response != null)
		{

			boolean is_true = false;
			try {
				jsonResults = new JSONArray(response);
				JSONObject result=jsonResults.getJSONObject(0);
				db.delete_over_dues(); // only for an answer (false: none due), not for a failed request
				
				result.getString("RESPONSE");
				
				if(result.getString("RESPONSE").equals("true"))
				{
					is_true = true;
					db.deleteOverDues();
					JSONArray data = result.getJSONArray("RESPONSE_MSG");
					for (int i = 0; i < data.length(); i++) 
					{

						JSONObject object_row=data.getJSONObject(i);
						List<String> temp_data=new ArrayList<String>();
						List<String> temp_pending_over_due=new ArrayList<String>();
						
						JSONObject Overdue = object_row.getJSONObject("OverdueFund");
						JSONObject salesmanager = object_row.getJSONObject("SalesManager");
						JSONObject customer = object_row.getJSONObject("User");
						
						temp_data.add(Overdue.getString("id"));
						temp_data.add(Overdue.getString("user_id"));
						temp_data.add(customer.getString("name"));
						temp_data.add(customer.getString("username"));
						temp_data.add(Overdue.getString("amount"));
						temp_data.add(Overdue.getString("collectable_amount"));
						temp_data.add(Overdue.getString("due_date"));
						temp_data.add(Overdue.getString("order_number"));
						// The sales manager's name fills two consecutive positions, and its id
						// follows.
						temp_data.add(salesmanager.getString("name"));
						temp_data.add(salesmanager.getString("name"));
						temp_data.add(salesmanager.getString("id"));
						


						db.setOverDues(temp_data);

					}
				}
				else
				{
					error_msg=result.getString("RESPONSE_MSG");
				}
				
				if(Tag=="main")
				{
					
					if(!(is_true) && page=="fragment")
					{
    					AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
    					builder.setMessage(result.getString("RESPONSE_MSG"))
    						   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    						           public void onClick(DialogInterface dialog, int id) {
    						               dialog.cancel();
    						           }
    						       });
    					
    					builder.create().show();
					}
					
					if(is_true && page=="fragment")
					{
						MainActivity.current_screen="OverDue";
						_activity.getFragmentManager().beginTransaction()
						.replace(R.id.frame_container, new FragmentDueCollection())
						.commit();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// This compares with equals, so any page other than "fragment", such as "savedata" from
		// sycnUserBalance, continues the login chain.
		if(!page.equals("fragment")) new GetOperatorDenomi().execute();
	}
	
	/**
	 * Asks for the status of the given orders in one request and writes STATUS, ORDER_NUMBER and
	 * download_status back to each order row. The ids are joined with commas after url, e.g.
	 * ["12","15"] gives url+"12,15"; an empty list sends url unchanged and updates nothing.
	 */
	public void sycnUserOrder(String url,List<String> list_id)
	{
		String response=null;
		JSONArray jsonResults;
		String complete_url=url;
		 
		if(list_id.size()>0)
		{
			for(int i=0;i<list_id.size();i++)
			{
				complete_url+=list_id.get(i)+",";
			}
			// Drops the trailing comma the loop leaves.
			complete_url=complete_url.substring(0, complete_url.length()-1);
		}
		
		try {
			response = new JSONParser().execute("get",complete_url).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		if(response != null)
		{
			
			try {
				jsonResults = new JSONArray(response);
				JSONObject result=jsonResults.getJSONObject(0);

				for(int i = 0; i < list_id.size() ; i++)
				{
					
						
						// Each id must be a key of the first result object; a missing one throws
						// and ends the loop, leaving the ids before it updated.
						JSONObject jObject = result.getJSONObject(list_id.get(i));
						
						List<String> temp_data = new ArrayList<String>();
						temp_data.add(jObject.getString("STATUS"));
						temp_data.add(jObject.getString("ORDER_NUMBER"));
						temp_data.add(jObject.getString("download_status"));
						
						
						
						db.UpdateUserOrder(list_id.get(i), temp_data);
					
					}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	
	/**
	 * Posts a password change and shows the server's message in a dialog. The new password is the
	 * decoded text after the second "=" in passwords, e.g. "a=1&b=xy" splits into [a, 1&b, xy] and
	 * gives xy; passwords needs at least two "=" or fields[2] throws.
	 */
	public void sycnUserPass(String url, String passwords)
	{
		
		String response=null;
		JSONArray jsonResults;
		String[] fields = passwords.split("=");
		final String newPassword = URLDecoder.decode(fields[2]);
		
		// The progress bar covers only the blocking request and is dismissed before any dialog
		// appears.
		db.progressbar.setTitle("Submitting...");
		db.progressbar.show();
		
		try {
			response = new JSONParser().execute("post",url+"&Uid="+db.createRandomInteger(START, END, random),passwords).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		db.progressbar.dismiss();
		
		if(response != null)
		{
			

			try {
				
				
				jsonResults = new JSONArray(response);
				JSONObject result=jsonResults.getJSONObject(0);
				
				final boolean status_res = result.getBoolean("RESPONSE");
				
				String message = "";
				message = result.getString("RESPONSE_MSG");
				
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				 builder.setMessage(message)
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
					        	// Only on success does OK save the new password locally, clear
					        	// is_cp and start MainActivity with Tag home, finishing this
					        	// activity.
					        	if(status_res){
					        		dialog.cancel();
					        		db.UpdatePassword(newPassword,db.getUserInfo().get(1));
					        		SharedPreferences preferences=_activity.getSharedPreferences("POS_PREF",Activity.MODE_PRIVATE);
									SharedPreferences.Editor editor1 = preferences.edit();
									editor1.putBoolean("is_cp", false);
									editor1.apply();
									
									Intent intent=new Intent(_activity,MainActivity.class);
						        	intent.putExtra("Tag", "home");
						        	_activity.startActivity(intent);
						        	_activity.finish();
									
					        	} else{
					        		dialog.cancel();
					        	}
					        	
				            }
				        });
				 
				 builder.create().show();
				 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	
	public void CollectionReport(String url){
		String response=null;
		
		JSONArray jsonResults;
		
		try {
			response = new JSONParser().execute("get",url).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		if(response != null)
		{
			
			try {
				jsonResults = new JSONArray(response);
				JSONObject result=jsonResults.getJSONObject(0);

				
				
				
				if(result.getString("RESPONSE").equals("true"))
				{
					
					JSONObject jObject = result.getJSONObject("RESPONSE_MSG");
					Iterator<String> keys = jObject.keys();
					while(keys.hasNext()){
						JSONArray jArrayUsers = jObject.getJSONArray(keys.next());
						
						
					}
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	
	/**
	 * Message dialog whose OK button only closes it; sycnUserDetail uses it for sign-in failures.
	 */
	public void alert(String msg)
	{
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		 builder.setMessage(msg)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		               dialog.cancel();
		            }
		        });
		 
		 builder.create().show();
	}
	
	
	
	
/**
 * Stores the rows of a downloaded pin file. Row 0 is skipped as a header, and in each later row
 * columns 1 and 2 are decrypted with MCrypt before db.setPins stores them with columns 0 and 3 to
 * 7 and status "fresh". A row that fails to decrypt or has fewer than eight columns is skipped
 * through the catch. Runs from DownloadFilesTask.onPostExecute on the main thread and ends by
 * reporting the order Installed, which moves on to the next order.
 */
private void printCVSContent(List<String[]> stringArrayResult) {

mCrypt = new MCrypt();




        String cvsColumn="";

            for(int  i = 0; i < stringArrayResult.size() ; i++)
            {
	
		    if(i>0)
		    {
		    	String row[] =stringArrayResult.get(i);
		    	
		    	// only the serial is logged, never the pin data
		    	cvsColumn+=row[0]+"\n";
		    	
		    	
		    	try {
					
			    	String pin = new String(mCrypt.decrypt( row[1].trim() ) );
			    	String ussd = new String(mCrypt.decrypt( row[2].trim() ) );
			    	
			    	
			    	db.setPins(row[0].trim(),pin,ussd,row[3].trim(),row[4].trim(),"fresh",row[5].trim(),row[6].trim(),row[7].trim());
			    	
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	
		    	
		    	
		    	
		    }
		
            }
            
            // Sent even if every row failed, so the order chain does not stall.
            new updatePinStatus().execute("Installed");
            
            Log.d("cvsColumn", cvsColumn);
             
		
	}
	/**
	 * Reads downloadcsvFileUrl line by line and splits each line on commas. String.split drops
	 * trailing empty fields, so "a,b,," yields only [a, b]. On a read error the rows read so far
	 * are returned.
	 */
	private List<String[]> downloadRemoteTextFileContent() {

	URL url = null;
	List<String[]> result=new ArrayList<String[]>();
	try {
	url = new URL(downloadcsvFileUrl);
	} catch (MalformedURLException e) {
	e.printStackTrace();
	}

	try 
{
	URLConnection yc = url.openConnection();
	try (BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()))) { // closed on a read error too

	String inputLine;

while((inputLine = in.readLine()) != null)
{
result.add(inputLine.split(",")); 
}
	
	}
	return result;
	
	} catch (IOException e1) {
	e1.printStackTrace();
	}
	return result;  
	}
	
	
	/**
	 * Downloads the current order's pin file off the main thread; the URL comes from
	 * downloadcsvFileUrl, not from execute, which is called with no arguments.
	 */
	private class DownloadFilesTask extends AsyncTask<URL, Void, List<String[]>> {
		
		
		

	protected List<String[]> doInBackground(URL... urls) {

	return downloadRemoteTextFileContent();
	}

	/**
	 * Reports the order Approved before storing its pins; updatePinStatus takes no further step
	 * for that status, and only Installed advances the queue.
	 */
	protected void onPostExecute(List<String[]> result) {

		
		
		
	if(result!=null) {

		new updatePinStatus().execute("Approved");
		printCVSContent(result);
	}
	
	}
	
	}
	
	
	/**
	 * Saves the logo on a separate thread, and only when external storage is mounted; otherwise
	 * nothing is written and the operator's logo path is not updated.
	 */
	public void saveTempBitmap(final Bitmap bitmap,final String filename,final String op_id) {
	    if (isExternalStorageWritable()) {
	        new Thread() {
	            @Override
	            public void run() {
	                
	                saveImage(bitmap, filename, op_id);
	            }
	        }.start();
	    }
	}
	
	 /* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}


	/**
	 * Writes to saved_images/<file_name>.bmp under external storage, with JPEG data at quality 100
	 * despite the extension, then records that path for op_id. The canonical-path check rejects
	 * names that resolve outside the folder, such as ones containing "../". A null bitmap from a
	 * failed download throws in compress and is caught, so no path is recorded.
	 */
	private void saveImage(Bitmap finalBitmap,String file_name,String op_id){

 
    	    
 	String root = Environment.getExternalStorageDirectory().toString();
     File myDir = new File(root + "/saved_images");    
     myDir.mkdirs();
     String fname = file_name+".bmp";
     String myLocalImage= myDir.getPath()+"/"+fname;
     File file = new File (myDir, fname);
     try {
          if (!file.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
               Log.d("saveImage", "Image name outside image folder: " + fname);
               return;
          }
          try (FileOutputStream out = new FileOutputStream(file)) { // closed when compress fails too
               finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
               db.updateOperatorVoucherLogoUrl(op_id, myLocalImage);
               out.flush();
          }

     } catch (Exception e) {
          e.printStackTrace();
     }
	}
	
	/**
	 * Returns the text of ActivitySignin.myExternalFile with lines joined without separators,
	 * appended to myLocalLoginData, which keeps earlier content; on a read error it returns
	 * whatever has been gathered.
	 */
	public String readFile()
	{
		try {
			FileInputStream fis = new FileInputStream(ActivitySignin.myExternalFile);
			DataInputStream in = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				myLocalLoginData = myLocalLoginData + strLine;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return myLocalLoginData;
	}
	
	/**
	 * Reports the used pin serials passed to execute to UPDATE_PINS_STATUS. After a parsed
	 * response it deletes each used pin locally when RESPONSE is true, clears the app pin table
	 * either way, and then opens MainActivity if more than one customer is stored, or else fetches
	 * pending orders. With no response the screen stays as it is.
	 */
	class updateLocalPinStock extends AsyncTask<String, Void, String> 
    {
    	String respo;
    	boolean status;
    	String msg;

    	
    	    
          @Override
          protected void onPreExecute() 
          {
              super.onPreExecute();
              
          }

          @Override
          protected String doInBackground(String... args) 
          {
        	  
        	  
        	  
        	  HashMap<String, String> params = new HashMap<String, String>();
        		
        		// Item 9 of the user row is sent as the POS key here and in the other pin
        		// requests.
        		params.put("poskey", db.getUserInfo().get(9));
        		params.put("string", args[0]);
        		params.put("dev_uid", db.deviceId());
        		
        		ConnectionBuilder connectionBuilder=new ConnectionBuilder();
        		respo=connectionBuilder.methodPost(db.UPDATE_PINS_STATUS, params);

        	
  	       return null;
          }

          @Override
          protected void onPostExecute(String file_url) 
          {
              super.onPostExecute(file_url);
              try
              {
            	  
	  			   if(respo != null)
              		
	  			   {
	  				   try {
	  					   
	  					   
	  					   
	  					    JSONArray stockresponse = new JSONArray(respo);
	  					    JSONObject stockObject=stockresponse.getJSONObject(0);
	  					    
	  					    boolean is_success = stockObject.getBoolean("RESPONSE");
	  					    
	  					    if(is_success)
	  					    {
	  					    	
	  					    	List<String> serials = db.getUsedPinSerialList();
	  					    	
	  					    	if(serials.size() > 0)
	  					    	{
	  					    		for(int i = 0; i < serials.size() ; i++)
	  					    		{
	  					    			
	  					    			
	  					    			db.deleteSoldPin(serials.get(i));
	  					    			
	  					    		}
	  					    	}
	  					    	
	  					    }
	  					    
	  					    
	  					    db.DeletePinTableApp();

	  					    if(db.getCustomerInfo().size() > 1)
					  		{
							 	Intent i=new Intent(_activity,MainActivity.class);
								i.putExtra("Tag", "home");
								_activity.startActivity(i);
								_activity.finish();
							}
							else
							{
								new getPosOrderData().execute();
							}

	  					
	  				} catch (JSONException e) 
	  				{
	  					e.printStackTrace();
	  				}				
	  			   }	  			   
              }
              catch(Exception e)
              {
                  e.printStackTrace();
              }
          }
    }
	
	
	
	
	/**
	 * Fetches the pending pin orders for this POS key and device with settlement=1, queues each
	 * order's FILE_PATH and ORDER_ID in pending_orders and starts downloading the first. With no
	 * orders, or on a JSON error, MainActivity opens instead.
	 */
	class getPosOrderData extends AsyncTask<String, Void, String> 
    {
    	String respo;
    	boolean status;
    	String msg;
    	    
          @Override
          protected void onPreExecute() 
          {
              super.onPreExecute();
              
            
          }

          @Override
          protected String doInBackground(String... args) 
          {
        		
        		 HashMap<String, String> params = new HashMap<String, String>();
      		     params.put("ref", "1460837852");

        		ConnectionBuilder connectionBuilder=new ConnectionBuilder();
        		respo=connectionBuilder.methodGet(db.GET_PINS+db.getUserInfo().get(9)+"&settlement=1&dev_uid="+db.deviceId());
        		
  	       return null;
          }

          @Override
          protected void onPostExecute(String file_url) 
          {
              super.onPostExecute(file_url);
              try
              {
	  			   if(respo != null)
              		
              		{
              			   try {
								JSONArray jsonResults = new JSONArray(respo);
								JSONObject result=jsonResults.getJSONObject(0);
								JSONArray jsonArray = result.getJSONArray("ORDER");
								pending_orders.clear();

								for (int i = 0; i < jsonArray.length(); i++) {
                                                     
                                      JSONObject jObject = jsonArray.getJSONObject(i);
                                                        
                                     // An order marked "false" returns at once: no download starts
                                     // and no screen change follows, even for orders queued before
                                     // it.
                                     if(jObject.getString("RESPONSE").equals("false"))
                                     {
                                    	 return;
                                     }
                                     else
                                     {


                                    	 
                                    	 downloadcsvFileUrl=jObject.getString("FILE_PATH");
                                    	 ORDER_ID=jObject.getString("ORDER_ID");
                                    	 pending_orders.add(new String[]{downloadcsvFileUrl, ORDER_ID});
                                    	 
                                     }
                                     
                                     
                                }
								
								
								// downloadcsvFileUrl now holds the last order's path, so the first
								// queued order is taken instead; e.g. orders A, B, C start with A
								// and leave [B, C] for updatePinStatus.
								if( !( downloadcsvFileUrl.equals("") ) )
								{
									
									
								    
								 downloadcsvFileUrl=pending_orders.get(0)[0]; // the orders one after another, from the first
								 ORDER_ID=pending_orders.remove(0)[1];
								 new DownloadFilesTask().execute();
								 
									 
								}
								else
								{
									Intent i=new Intent(_activity,MainActivity.class);
									i.putExtra("Tag", "home");
									_activity.startActivity(i);
									_activity.finish();
								}
              				   
							} catch (JSONException e) {

								Intent i=new Intent(_activity,MainActivity.class);
								i.putExtra("Tag", "home");
								_activity.startActivity(i);
								_activity.finish();
								e.printStackTrace();
							}
              			
              			
              		}
	  			   
              }
              catch(Exception e)
              {
                  e.printStackTrace();
              }
          }
    }
	
	
	/**
	 * Posts status for the current ORDER_ID with the POS key and device id, and ignores the
	 * response. After "Installed" the next queued order becomes current and is downloaded, and
	 * when the queue is empty MainActivity opens; for other statuses, such as "Approved", nothing
	 * follows.
	 */
	class updatePinStatus extends AsyncTask<String, Void, String>
	{
		String status;

		@Override
		protected String doInBackground(String... args)
		{
			// Kept in a field because onPostExecute needs it to decide whether to advance.
			status=args[0];
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("poskey", db.getUserInfo().get(9));
			params.put("string", status);
			// ORDER_ID is read when the task runs, so it must still name the order this status
			// belongs to.
			params.put("order_id", ORDER_ID);
			params.put("dev_uid", db.deviceId());

			ConnectionBuilder connectionBuilder=new ConnectionBuilder();
			connectionBuilder.methodPost(db.UPDATE_PINS_STATUS, params);
			return null;
		}

		@Override
		protected void onPostExecute(String file_url)
		{
			super.onPostExecute(file_url);
			if(status.equals("Installed") && !pending_orders.isEmpty())
			{
				downloadcsvFileUrl=pending_orders.get(0)[0]; // the next order's pins
				ORDER_ID=pending_orders.remove(0)[1];
				new DownloadFilesTask().execute();
			}
			else if(status.equals("Installed"))
			{
				Intent i=new Intent(_activity,MainActivity.class);
				i.putExtra("Tag", "home");
				_activity.startActivity(i);
				_activity.finish();
			}
		}
	}


	/**
	 * Fetches configuration and stores it, then picks the next step. With no used pin serials it
	 * opens MainActivity when more than one customer is stored, or else fetches pending orders.
	 * With used serials it first reports them through updateLocalPinStock, which makes the same
	 * choice once it gets a parsable answer.
	 */
	class setConfigData extends AsyncTask<String, Void, String> 
	    {
	    	String respo;
	    	boolean status;
	    	String msg;
	    	    
	          @Override
	          protected void onPreExecute() 
	          {
	              super.onPreExecute();
	          }

	          @Override
	          protected String doInBackground(String... args) 
	          {
	        		
	        		ConnectionBuilder connectionBuilder=new ConnectionBuilder();
	        		respo=connectionBuilder.methodGet(db.SET_CONFIG_DATA);
	        		
	  	       return null;
	          }

	          @Override
	          protected void onPostExecute(String file_url) 
	          {
	              super.onPostExecute(file_url);
	              try
	              {
		  			   
	            	  		
		  			   if(respo != null)
	              		
	              		{
		  				   db.setConfig(respo);
	              		}
	              }
	              catch(Exception e)
	              {
	                  e.printStackTrace();
	              }
	              
	              // Runs after the try, so a failed or missing config download still continues the
	              // chain.
	              if(db.getUsedPinSerial().equals(""))
	              {


					  if(db.getCustomerInfo().size() > 1)
					  {

							Intent i=new Intent(_activity,MainActivity.class);
							i.putExtra("Tag", "home");
							_activity.startActivity(i);
							_activity.finish();
						}
						else
						{
							new getPosOrderData().execute();
						}

	              }
	              else
	              {
	            	  new updateLocalPinStock().execute(db.getUsedPinSerial());
	              }
	          }
	  }


	/**
	 * Fetches operators and denominations, stores the raw response and starts a DownloadImage for
	 * every stored operator. It then starts setConfigData whether or not any of that succeeded.
	 */
	class GetOperatorDenomi extends AsyncTask<String, Void, String>
	{
		String respo;
		boolean status;
		String msg;
		List<List<String>> operator_list=new ArrayList<List<String>>();
		List<List<String>> operator_denomination_list=new ArrayList<List<String>>();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();


		}

		@Override
		protected String doInBackground(String... args)
		{

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ref", "1460837852");

			ConnectionBuilder connectionBuilder=new ConnectionBuilder();
			respo=connectionBuilder.methodPost(db.GET_OPERATOR_DENOMI, params);

			return null;
		}

		@Override
		protected void onPostExecute(String file_url)
		{
			super.onPostExecute(file_url);
			try
			{

				if(respo != null)

				{
					try {

						// Parsed only to check that the body is a JSON object; a body that is not
						// throws before setOperatorNew stores it.
						JSONObject operatorResponse = new JSONObject(respo);
						db.setOperatorNew(respo);


						if(db.getOperatorNew().size() > 0 )
						{

							for(int i=0;i<db.getOperatorNew().size();i++)
							{
								// Columns 9, 2 and 1 of each operator row are passed as image URL,
								// file name and operator id, the order in which
								// DownloadImage.doInBackground reads them.
								new DownloadImage().execute(db.getOperatorNew().get(i).get(9), db.getOperatorNew().get(i).get(2), db.getOperatorNew().get(i).get(1));

							}


						}




					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			new setConfigData().execute();
		}
	}


	/**
	 * Downloads one operator logo and hands it to saveTempBitmap; file_name and op_id are set in
	 * doInBackground and read in onPostExecute, which runs after it.
	 */
	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

		String file_name = "";
		String op_id="";

		private String TAG = "DownloadImage";

		/**
		 * Returns null when opening, reading or decoding fails; the null is passed on and handled
		 * in saveImage.
		 */
		private Bitmap downloadImageBitmap(String sUrl) {
			Bitmap bitmap = null;
			try {
				InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
				bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
				inputStream.close();
			} catch (Exception e) {
				Log.d(TAG, "Exception 1, Something went wrong!");
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			file_name = params[1];
			op_id=params[2];
			return downloadImageBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The name is trimmed so spaces around the stored value do not end up in the file
			// name.
			saveTempBitmap(result, file_name.trim(), op_id);
		}
	}
	
}
