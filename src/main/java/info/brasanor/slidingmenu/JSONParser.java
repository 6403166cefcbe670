/*
 * Runs one HTTP request on a background thread and returns the response body as a string. The
 * first parameter chooses the method: exactly "post" sends a POST, and anything else sends a GET.
 * The second parameter is the URL, and an optional third becomes a form body, used only for POST.
 * Both paths set 15-second connect and read timeouts, and they turn any failure, including a
 * non-2xx status, into an empty string rather than null. The result is also stored in the public
 * field data.
 */
package info.brasanor.slidingmenu;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class JSONParser extends AsyncTask<String, Void, String>{

         public String data;
         String order_no;
         
       protected void onPreExecute() { 

       }

       @SuppressWarnings("deprecation")
		@Override
       protected String doInBackground(String... param) {
    	   HttpClient httpClient;
    	
			// param[1] is read before the branch, so every call must pass at least a method and a
			// URL.
			Log.d("URL...", param[1]);
			  if(param[0].equals("post")) {
				   	 httpClient = new DefaultHttpClient();
				  	  HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); //Timeout Limit
				  	 HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
	                   HttpPost httpPost = new HttpPost(param[1]);
	                   if (param.length > 2) httpPost.setEntity(DatabaseHandler.formBody(param[2])); // form fields, e.g. the password
	                   
	                   ResponseHandler<String> responseHandler = new BasicResponseHandler();
						try {
							data = httpClient.execute(httpPost, responseHandler);
						} catch (Exception e) {
							e.printStackTrace();
							data = "";
						}
            }else{
            	 httpClient = new DefaultHttpClient();
            	  HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000); //Timeout Limit
            	 HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
                HttpGet httpget = new HttpGet(param[1]);
               
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
						try {
							data = httpClient.execute(httpget, responseHandler);
						} catch (Exception e) {
							e.printStackTrace();
							data = "";
						}
            }
			  	Log.d("RESPONCE...", data);
			return data;
		}
		
}
