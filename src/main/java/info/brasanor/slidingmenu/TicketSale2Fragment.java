/*
 * Builds the home screen. It shows the credit balance with a suffix from the user info, a welcome
 * line with the firm name, and a grid of operators. The grid has 6 spans and every item takes 3 of
 * them, so NumberedAdapter's items appear two per row. Tapping the title refreshes the balance: in
 * mode "2" it requests the balance over the network and redraws the label when the answer arrives;
 * in any other mode it offers to request the balance by SMS. The constructor marks the current
 * screen as "home" in MainActivity.
 */
package info.brasanor.slidingmenu;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aonemaths.iwt.com.myapplication.R;

import info.brasanor.slidingmenu.model.MarginDecoration;
import info.brasanor.slidingmenu.model.NumberedAdapter;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class TicketSale2Fragment extends Fragment
{
    /**
     * These bounds, with random, go to db.createRandomInteger to produce the Uid value appended to
     * the balance URL.
     */
    int START= 100000;
    long END = 999999;
    Random random = new Random();
    DatabaseHandler db;
    public TextView window_name,title;
    LinearLayout gate_ticket_sale;


    public TicketSale2Fragment()
    {

        // The screen name is set when the fragment is constructed, not when its view is created.
        MainActivity.current_screen="home";

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_ticket_sale2, container, false);

        db = new DatabaseHandler(getActivity());

        MainActivity.appversion.setVisibility(View.VISIBLE);
        MainActivity.toolbar.setVisibility(View.VISIBLE);

        window_name = (TextView) view.findViewById(com.duict.R.id.window_name);
        title = (TextView) view.findViewById(com.duict.R.id.title);
        // clsBal looks up the same id as title, so the visibility change and the balance click
        // handler both apply to the title view.
        TextView clsBal = (TextView) view.findViewById(com.duict.R.id.title);
        clsBal.setVisibility(View.VISIBLE);
        ImageView windowBack = (ImageView) view.findViewById(com.duict.R.id.window_back);

        ImageView window_icon = (ImageView) view.findViewById(com.duict.R.id.window_icon);
        window_icon.setBackgroundResource(com.duict.R.drawable.balance_inquiry);

        Log.d("bal", db.getcreditlimit());

        // With a credit limit of "250.00" and user info position 12 "X", the label reads "250.00
        // X". An empty limit shows "0.0" with no suffix.
        window_name.setText(""+(db.getcreditlimit().equals("") ? "0.0" : db.getcreditlimit()+" "+db.getUserInfo().get(12)));


        gate_ticket_sale = (LinearLayout) view.findViewById(com.duict.R.id.gate_ticket_sale);

        // The click listener is attached but does nothing.
        gate_ticket_sale.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
            }
        });


        clsBal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                    checkBalance();
            }
        });

        TextView firm_name=(TextView)view.findViewById(com.duict.R.id.firm_name);
        firm_name.setText(getString(com.duict.R.string.lbl_welcome)+db.getUserInfo().get(7));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(com.duict.R.id.recycler_view);
        recyclerView.addItemDecoration(new MarginDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);

        // use a grid layout manager


        GridLayoutManager lLayout = new GridLayoutManager(getActivity(), 6);

        // position % 3 is 0, 1 or 2 for every non-negative position, and each case returns 3, so
        // every item takes half of the 6 spans.
        lLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position)
            {
                switch (position % 3) {
                    case 0:
                        return 3;
                    case 1:
                        return 3;
                    case 2:
                        return 3;
                    default:
                        return position % 3;
                }
            }
        });


        recyclerView.setLayoutManager(lLayout);

        // Operators come from db.getOperatorNew(). The activity's fragment manager is passed so
        // the adapter can use it.
        NumberedAdapter adapter = new NumberedAdapter(getActivity(),db.getOperatorNew(),getActivity().getFragmentManager());
        recyclerView.setAdapter(adapter);

        return view;
    }



    public void checkBalance()
    {
        // Only mode "2" uses the network. Every other mode goes to the SMS dialog.
        if (db.getMode().equals("2"))
        {
            Toast.makeText(getActivity(), "Updating...", Toast.LENGTH_SHORT).show();
            // The URL is BAL_CHK followed by the username (user info position 2), "&Uid=" and a
            // random number between START and END.
            sycnUserBalance(db.BAL_CHK + db.getUserInfo().get(2) + "&Uid=" + db.createRandomInteger(START, END, random));
        } else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("Do you want to get balance via sms?");
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The arguments are position 2 of the first row from getVmn("1") and position
                    // 6 of the first config row; both rows must exist, or get(0) throws.
                    db.sendSMS(db.getVmn("1").get(0).get(2), db.getConfigData().get(0).get(6), getActivity());

                }
            }).setNegativeButton("Cancle", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    public void sycnUserBalance(String url)
    {
        // off the UI thread: the balance shows when the answer comes
        new JSONParser()
        {
            @Override
            protected void onPostExecute(String results)
            {
                // A null result is ignored: no toast, and the label keeps its old value.
                if (results != null)
                {
                    try
                    {

                        JSONArray jsonArray = new JSONArray(results);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        String status = jsonObject.getString("RESPONSE");

                        // Only a "true" RESPONSE updates anything. RESPONSE_MSG is stored as the
                        // new credit balance, and the label is rebuilt with the same formula used
                        // in onCreateView.
                        if (jsonObject.getString("RESPONSE").equals("true"))
                        {
                            String response_msg = jsonObject.getString("RESPONSE_MSG");

                            db.setCreditBalance(response_msg);

                            window_name.setText(""+(db.getcreditlimit().equals("") ? "0.0" : db.getcreditlimit()+" "+db.getUserInfo().get(12)));



                        }


                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        // The toast takes its context from the balance label.
                        Toast.makeText(window_name.getContext(), "Technical Server Error", Toast.LENGTH_SHORT).show();
                    }


                }
            }
        }.execute("post", url, db.passwordField("pass"));
    }








}
