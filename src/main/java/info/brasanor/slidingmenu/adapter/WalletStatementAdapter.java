/*
 * RecyclerView adapter that lists wallet top-up records, each row showing the creted, mobile,
 * amount and status fields. The status text is red for exactly "Fail", green for exactly "Success"
 * and orange for any other value. getItemViewType returns TYPE_LIST for every position, so
 * onCreateViewHolder inflates the row layout and the holder finds all four TextViews. The view
 * type chosen at creation is kept in the holder, and onBindViewHolder branches on it.
 */
package info.brasanor.slidingmenu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duict.R;

import info.brasanor.slidingmenu.model.Topup_Modal;

import java.util.ArrayList;

public class WalletStatementAdapter extends RecyclerView.Adapter<WalletStatementAdapter.MyViewHolder> {

    private ArrayList<Topup_Modal> topups;
    private Context context;
    /**
     * View types, with TYPE_LIST the only one getItemViewType returns.
     */
    private static final int TYPE_HEAD = 0;
    private static final int TYPE_LIST = 1;


    public WalletStatementAdapter(Context context, ArrayList<Topup_Modal> topups) {
        this.context = context;
        this.topups = topups;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        if (viewType == TYPE_LIST) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_recent_topup_items, parent, false);
            return new MyViewHolder(view, viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        if (holder.view_type == TYPE_LIST) {
            // The record is read through holder.getAdapterPosition() rather than the position
            // argument.
            holder.res_sno.setText(topups.get(holder.getAdapterPosition()).creted);
            holder.res_mobile.setText(topups.get(holder.getAdapterPosition()).mobile);
            holder.res_amount.setText(topups.get(holder.getAdapterPosition()).amount);
            holder.res_status.setText(topups.get(holder.getAdapterPosition()).status);
            // The match is exact and case-sensitive, so "fail" falls to orange, and every branch
            // sets a colour so a recycled holder never keeps the previous record's colour.
            if(topups.get(holder.getAdapterPosition()).status.equals("Fail")) {
                holder.res_status.setTextColor(context.getResources().getColor(R.color.red));
            }else if(topups.get(holder.getAdapterPosition()).status.equals("Success")) {
                holder.res_status.setTextColor(context.getResources().getColor(R.color.green));
            }else{
                holder.res_status.setTextColor(context.getResources().getColor(R.color.Orange));
            }
        } else if (holder.view_type == TYPE_HEAD) {

        }

    }

    @Override
    public int getItemCount() {
        // One row per record, with no extra row added for a header.
        return topups.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_LIST;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {


        /**
         * Records the type given at creation, which onBindViewHolder checks before touching the
         * TextViews.
         */
        int view_type;
        TextView res_sno, res_mobile,res_amount,res_status;

        /**
         * Only the TYPE_LIST branch looks up the TextViews, and for any other type they stay null.
         */
        public MyViewHolder(View view, int type) {
            super(view);
            if (type == TYPE_LIST) {
                view_type = TYPE_LIST;
                res_sno = (TextView) view.findViewById(R.id.sno);
                res_mobile = (TextView) view.findViewById(R.id.mobile_numb);
                res_amount = (TextView) view.findViewById(R.id.amount);
                res_status = (TextView) view.findViewById(R.id.status);
            } else if (type == TYPE_HEAD) {
                view_type = TYPE_HEAD;


            }

        }
    }


}
