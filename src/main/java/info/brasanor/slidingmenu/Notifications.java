/*
 * Loads notifications from the server, stores them locally and lists them, reading every row back
 * from the database rather than from the response. onCreate checks connectivity and starts
 * GetNotifications with offset "0". Its onPostExecute writes each received record through
 * db.setNotification, then reloads notifications_list from db.getNotification and binds a
 * NotificationsAdapter. The adapter reads the activity's notifications_list field directly, so
 * each time the field is replaced or emptied a new adapter is bound to redraw the list. Tapping a
 * row passes the row's first element to db.editNotification, shows its message in a dialog, and
 * reloads the list when OK is pressed.
 */
package info.brasanor.slidingmenu;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;
import com.squareup.picasso.Picasso;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends AppCompatActivity
{

    /**
     * The database handler is used for local notification storage and also supplies the
     * connectivity check, the request URL, the stored credentials and the shared progress dialog.
     */
    DatabaseHandler db;
    ListView notifications;
    TextView nodata;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        db = new DatabaseHandler(this);
        notifications = (ListView) findViewById(R.id.notifications);
        nodata = (TextView) findViewById(R.id.nodata);

        // When there is no connection, no request is made: the list stays empty and neither the
        // list nor the empty-state view is changed here.
        if (db.isConnectingToInternet(getApplicationContext()))
        {
            // This "0" arrives as strings[0] in doInBackground and is sent as the "offset"
            // parameter.
            new GetNotifications().execute("0");
        } else
        {
            Toast.makeText(this, "Please Check Internet Connections", Toast.LENGTH_SHORT).show();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));

        View v = LayoutInflater.from(this).inflate(R.layout.row_action_bar_notification, null);
        TextView clear = (TextView) v.findViewById(R.id.clear);
        TextView txt_heading = (TextView) v.findViewById(R.id.txt_heading);
        txt_heading.setText(getResources().getString(R.string.app_name));
        getSupportActionBar().setCustomView(v);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The clear label is hidden, but its click listener is still attached below.
        clear.setVisibility(View.GONE);

        clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stored rows are deleted before the in-memory list is cleared. After clear() the
                // size is 0, so the empty-state branch below is the one that runs.
                db.deleteAllNotifications();
                notifications_list.clear();
                NotificationsAdapter madapter = new NotificationsAdapter();
                notifications.setAdapter(madapter);
                if (notifications_list.size() < 1)
                {
                    nodata.setVisibility(View.VISIBLE);
                    notifications.setVisibility(View.GONE);
                } else
                {
                    notifications.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);
                }

            }
        });

        notifications.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row is edited through its first element before the dialog opens, so the
                // reload in the OK handler reads the database after that change.
                db.editNotification(notifications_list.get(position).get(0));

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Notifications.this);
                // Because the dialog cannot be cancelled, OK is the only way to close it, and OK
                // always reloads the list.
                alertDialog.setCancelable(false);
                alertDialog.setMessage(notifications_list.get(position).get(2));
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The field is replaced with a fresh list. Binding a new adapter makes the
                        // ListView query the count and rows again.
                        notifications_list = db.getNotification();
                        NotificationsAdapter madapter = new NotificationsAdapter();
                        notifications.setAdapter(madapter);

                        dialog.cancel();

                    }
                });
                AlertDialog alert11 = alertDialog.create();
                alert11.show();

            }

        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This list is shared by the task, both listeners and the adapter. Each inner list is one
     * notification, read by position. It starts empty, so the adapter shows no rows until a load
     * finishes.
     */
    List<List<String>> notifications_list = new ArrayList<>();


    class GetNotifications extends AsyncTask<String, Void, String>
    {

        /**
         * respo is set on the background thread and read in onPostExecute. doInBackground returns
         * null, so the result parameter carries nothing.
         */
        String respo, msg;
        boolean status;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The progress dialog is shown on the UI thread before the request. onPostExecute
            // dismisses it first, whatever the outcome.
            db.progressbar.setTitle("Loading...");
            db.progressbar.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {

            HashMap<String, String> hashMap = new HashMap<>();
            // The credentials are positions 2 and 11 of the stored user info, as the parameter
            // keys show.
            hashMap.put("username", db.getUserInfo().get(2));
            hashMap.put("pass", db.getUserInfo().get(11));
            hashMap.put("offset", strings[0]);
            ConnectionBuilder loginConBuilder = new ConnectionBuilder();
            // The raw response body is kept for onPostExecute, where null is treated as a server
            // error.
            respo = loginConBuilder.methodPost(db.URL_GET_NOTIFICATIONS, hashMap);

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            db.progressbar.dismiss();

            try
            {
                if (respo != null)
                {
                    // The expected shape is an array whose first object holds a boolean RESPONSE
                    // and an array DATA, for example [{"RESPONSE":true,"DATA":[...]}]. A missing
                    // key or a malformed body throws JSONException.
                    JSONArray jsonArray = new JSONArray(respo);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    status = jsonObject.getBoolean("RESPONSE");

                    // When RESPONSE is false, nothing is shown: there is no toast and the views
                    // are left unchanged.
                    if (status)
                    {
                        JSONArray dataArray = jsonObject.getJSONArray("DATA");
                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            JSONObject data = dataArray.getJSONObject(i);
                            // The order of these adds fixes the positions: 0 record_id, 1 title, 2
                            // message, 3 url, 4 created.
                            List<String> value = new ArrayList<>();
                            value.add(data.getString("record_id"));
                            value.add(data.getString("title"));
                            value.add(data.getString("message"));
                            value.add(data.getString("url"));
                            value.add(data.getString("created"));
                            db.setNotification(value);
                        }
                        // The displayed list comes from the database, so records stored before
                        // this request appear alongside the new ones.
                        notifications_list = db.getNotification();

                        // The adapter is bound only when rows exist. With zero rows, only the
                        // empty-state text is shown.
                        if (notifications_list.size() < 1)
                        {
                            nodata.setVisibility(View.VISIBLE);
                            notifications.setVisibility(View.GONE);
                        } else
                        {
                            notifications.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                            NotificationsAdapter mAdaptor = new NotificationsAdapter();
                            notifications.setAdapter(mAdaptor);
                        }

                    }
                } else
                {
                    Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public class NotificationsAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The count reads the field at layout time, so the adapter follows whichever list the
            // field currently holds.
            return notifications_list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return notifications_list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The item id is the row position, not the record id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {

            ViewHolder holder;
            // Each row view is inflated once. Its holder is stored in the view's tag and reused
            // when the ListView recycles the view.
            if (view == null)
            {
                view = getLayoutInflater().inflate(R.layout.row_notifications, null);
                holder = new ViewHolder(view);
                view.setTag(holder);

            } else
            {
                holder = (ViewHolder) view.getTag();
            }

            holder.message.setText(notifications_list.get(position).get(2));
            // Links are added after the text is set, so web URLs and phone numbers in the message
            // become clickable. The LinkMovementMethod is what lets taps reach those links.
            Linkify.addLinks(holder.message, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            holder.message.setMovementMethod(LinkMovementMethod.getInstance());

            holder.title.setText(notifications_list.get(position).get(1));

            // An empty string at position 3 hides the image. Any other value is handed to Picasso,
            // which loads it into the row's ImageView.
            if (notifications_list.get(position).get(3).equals(""))
            {
                holder.notificationimg.setVisibility(View.GONE);
            } else
            {
                // a recycled row may have the image hidden
                holder.notificationimg.setVisibility(View.VISIBLE);
                Picasso.with(getApplicationContext()).load(notifications_list.get(position).get(3)).into(holder.notificationimg);
            }

            // Position 4 is compared with "unread" ignoring case. The else branch clears the text
            // so that a recycled row does not keep a "New" label.
            if (notifications_list.get(position).get(4).equalsIgnoreCase("unread"))
            {
                holder.status.setText("New");
            } else
            {
                holder.status.setText("");
            }

            return view;
        }

        /**
         * The holder caches the four child views so that findViewById runs only when a row view is
         * first inflated.
         */
        public class ViewHolder
        {

            TextView message;
            TextView status;
            TextView title;
            ImageView notificationimg;

            public ViewHolder(View view)
            {

                message = (TextView) view.findViewById(R.id.message);
                status = (TextView) view.findViewById(R.id.status);
                title = (TextView) view.findViewById(R.id.title);
                notificationimg = (ImageView) view.findViewById(R.id.notificationimg);
            }
        }

    }

}
