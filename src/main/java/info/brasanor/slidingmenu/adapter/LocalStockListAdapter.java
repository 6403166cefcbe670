/*
 * Shows a read-only list of pin stock records, each row giving operator name, price, status and
 * quantity. Rows are recycled through a ViewHolder kept as the view's tag, so findViewById runs
 * only when a view is first inflated. The status text turns red when it is exactly "used" and
 * green for any other value.
 */
package info.brasanor.slidingmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duict.R;

import info.brasanor.slidingmenu.DatabaseHandler;
import info.brasanor.slidingmenu.model.PinsStockData;

import java.util.ArrayList;

public class LocalStockListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept as passed rather than copied, so changes made to it appear after notifyDataSetChanged.
     */
    public ArrayList<PinsStockData> listProducts;
    DatabaseHandler db;
    public LocalStockListAdapter(Context context,
                                   ArrayList<PinsStockData> listProducts) {
        this.context = context;
        db = new DatabaseHandler(context);
        this.listProducts = listProducts;
    }
    @Override
    public int getCount() {
        return listProducts.size();
    }
    @Override
    public PinsStockData getItem(int position) {
        return listProducts.get(position);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inner holder for one row's four TextViews, set as the view's tag on inflation.
     */
    public class ViewHolder {

        TextView op_name;
        TextView tvPrice;
        TextView stock_qty;
        TextView status;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        //getView() is called more than once, so ensure you don't keep inflating
        //views and re-binding listeners.
        if(convertView == null){
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.local_stock_item, parent, false);

            holder = new ViewHolder();
            holder.op_name = (TextView) convertView.findViewById(R.id.op_name);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.price);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.stock_qty = (TextView) convertView.findViewById(R.id.stock_qty);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field is set again on each bind so a recycled row never keeps text from its
        // previous record.
        final PinsStockData products = getItem(position);
        holder.op_name.setText(products.OpName);
        holder.tvPrice.setText(products.Price);
        holder.status.setText(products.Status);
        holder.stock_qty.setText(products.quantity);

        // The match is exact and case-sensitive, so "Used" gets green, and a null Status throws
        // NullPointerException. The colour is set in both branches because recycled views keep the
        // colour of their last record.
        if(products.Status.equals("used")){
            holder.status.setTextColor(context.getResources().getColor(R.color.red));
        }else{
            holder.status.setTextColor(context.getResources().getColor(R.color.green));
        }

        return convertView;
    }


}
