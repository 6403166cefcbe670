/*
 * Backs a cart list of operator denominations in which each row shows a name, a price prefixed by
 * entry 12 of the user info, an icon loaded with Picasso, and a quantity that plus and minus
 * buttons or a number dialog change. Every change writes into the OperatorDenomiData held in the
 * shared list, then recomputes total quantity and net amount over all rows and puts them in
 * VoucherSaleFragment's static text views. After that, stock for MainActivity.selected_op_id is
 * checked through DatabaseHandler and reported in a toast. Whether the stock column and the button
 * check are used depends on getCustomerInfo holding more than one entry.
 */
package info.brasanor.slidingmenu.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aonemaths.iwt.com.myapplication.R;

import com.squareup.picasso.Picasso;

import info.brasanor.slidingmenu.DatabaseHandler;
import info.brasanor.slidingmenu.MainActivity;
import info.brasanor.slidingmenu.VoucherSaleFragment;
import info.brasanor.slidingmenu.model.OperatorDenomiData;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Public and kept as passed, not copied, so quantity changes made by this adapter land in the
	 * caller's own objects and are the cart state.
	 */
	public ArrayList<OperatorDenomiData> listProducts;
    DatabaseHandler db;
	public ListAdapter(Context context,
                       ArrayList<OperatorDenomiData> listProducts) {
		this.context = context;
        db = new DatabaseHandler(context);
		this.listProducts = listProducts;
	}
	@Override
	public int getCount() {
		return listProducts.size();
	}
	@Override
	public OperatorDenomiData getItem(int position) {
		return listProducts.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, and rows are looked up by position throughout.
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Final so the click listeners below can use the holder of the row they were set on.
		final ListViewHolder holder;
		//getView() is called more than once, so ensure you don't keep inflating
		//views and re-binding listeners.
		if(convertView == null){
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.op_denomi_item, parent, false);
			
			holder = new ListViewHolder();
			holder.op_name = (TextView) convertView.findViewById(com.duict.R.id.op_name);
            holder.tvstock_qty = (TextView) convertView.findViewById(com.duict.R.id.stock_qty);
            holder.stock_view_container = (LinearLayout)convertView.findViewById(com.duict.R.id.stock_view_container);
			holder.tvPrice = (TextView) convertView.findViewById(com.duict.R.id.price);
			holder.btnPlus = (Button) convertView.findViewById(com.duict.R.id.ib_addnew);
            holder.denomi_icon = (ImageView) convertView.findViewById(com.duict.R.id.denomi_icon);
			holder.edTextQuantity = (TextView) convertView.findViewById(com.duict.R.id.editTextQuantity);
			holder.btnMinus = (Button) convertView.findViewById(com.duict.R.id.ib_remove);

			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		final OperatorDenomiData products = getItem(position);


		
		holder.op_name.setText(products.OpName);
        holder.tvPrice.setVisibility(View.VISIBLE);

         // Read from the database on every bind, and the list must hold at least 13 entries or
         // get(12) throws IndexOutOfBoundsException.
         ArrayList<String> userInfo = db.getUserInfo();
		holder.tvPrice.setText(userInfo.get(12)+" "+products.Price);
		// The int is turned into a String first, because TextView.setText(int) would treat the
		// number as a string resource id.
		holder.edTextQuantity.setText("" + products.CartQuantity);
        // Picasso loads the image asynchronously into the recycled ImageView and shows the
        // launcher icon if the load fails.
        Picasso.with(context).load(products.Imageurl)
                .error(com.duict.R.mipmap.ic_launcher)
                .into(holder.denomi_icon);


		// Listeners are set again on every bind and replace those from the view's earlier
		// position, so a recycled row's buttons act on the position it now shows.
		holder.btnPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateQuantity(position, holder.edTextQuantity, 1,""+products.Price);
			}
		});
		
		holder.btnMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateQuantity(position, holder.edTextQuantity, -1,""+products.Price);
			}
		});

        // Both branches set visibility because recycled rows keep whatever was set for their
        // previous item; when shown, the stock text comes from getPinsQty for the selected
        // operator and this row's price.
        if(db.getCustomerInfo().size()>1){
            Log.d("sell","selling");
            holder.stock_view_container.setVisibility(View.GONE);
        }else{
            holder.stock_view_container.setVisibility(View.VISIBLE);
            holder.tvstock_qty.setText(db.getPinsQty(MainActivity.selected_op_id,products.Price));
        }

		// Tapping the quantity opens a dialog to enter it directly
		holder.edTextQuantity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Input is limited to numeric entry, so the text reaching updateQuantityFromet is
                // digits or empty.
                final AlertDialog.Builder alert = new AlertDialog.Builder(
                        context);
                alert.setTitle("Enter Pins Quantity");

                // Set an EditText view to get user input
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The entered number is written into the quantity view first because
                        // updateQuantityFromet reads it from there, and the increment of 1 passed
                        // with it is not used by that method.
                        holder.edTextQuantity.setText(input.getText().toString());
                        updateQuantityFromet(position, holder.edTextQuantity, 1,""+products.Price);

                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        dialog.cancel();
                    }
                });

                alert.show();
			}
		});
		
		return convertView;
	}
	
	/**
	 * Only the sign of increament matters: positive adds one and anything else removes one, e.g.
	 * quantity 2 with Price "5" goes to 3 and CartAmount 15.0; a minus at quantity 0 changes
	 * nothing, so quantities never drop below zero.
	 */
	private void updateQuantity(int position,
			TextView etQuantity, int increament,String price) {
		OperatorDenomiData products = getItem(position);
			if(increament>0){
				products.CartQuantity++;
				// Float.parseFloat throws NumberFormatException if Price is not a number.
				products.CartAmount = (products.CartQuantity)*(Float.parseFloat(products.Price));
			}else{
				if(products.CartQuantity>0){
					products.CartQuantity--;
					products.CartAmount = (products.CartQuantity)*(Float.parseFloat(products.Price));
				}
			}
        // Totals are rebuilt from every row rather than adjusted by the change, e.g. rows at 2 ×
        // "10" and 1 × "5" give totQty 3 and netamt 25.0.
        double netamt=0;
        int totQty=0;
			for (int i = 0; i < listProducts.size(); i++) {
				OperatorDenomiData pro = getItem(i);
				int qty=pro.CartQuantity;
				double amtt= (pro.CartQuantity) * (Float.parseFloat(pro.Price));
                totQty+=qty;
                netamt+=amtt;
			}
        // These are static views of VoucherSaleFragment and must already be set when a row is
        // tapped.
        VoucherSaleFragment.total_qty_txt.setText(totQty+"");
        VoucherSaleFragment.net_amount_txt.setText(netamt+"");
		etQuantity.setText(products.CartQuantity + "");

        // As in getView, the stock check is skipped when customer info holds more than one entry.
        if(db.getCustomerInfo().size()>1) {
            Log.d("sell","selling");
        }else {
            // The row's new quantity goes as a string with this row's price, and a true result
            // shows "Available".
            if(db.VALIDATE_STOCK_OPERATOR(MainActivity.selected_op_id,price,""+listProducts.get(position).CartQuantity)){
                Toast.makeText(context,"Available",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context,"Not Available",Toast.LENGTH_SHORT).show();
            }
        }
	}

    /**
     * Takes its number from the text of etQuantity, which the dialog's OK handler has just set,
     * and ignores increament.
     */
    private void updateQuantityFromet(int position,
                                 TextView etQuantity, int increament,String price) {
        OperatorDenomiData products = getItem(position);
                // The number entered is added to the current quantity, not put in its place: 3 in
                // the cart plus 2 entered gives 5. An empty entry adds nothing.
                int user_entered_qty =  etQuantity.getText().toString().isEmpty() ? 0 : Integer.parseInt(etQuantity.getText().toString());
                products.CartQuantity+=user_entered_qty;
                products.CartAmount = (products.CartQuantity)*(Float.parseFloat(products.Price));


        // Same full recount as in updateQuantity.
        double netamt=0;
        int totQty=0;
        for (int i = 0; i < listProducts.size(); i++) {
            OperatorDenomiData pro = getItem(i);
            int qty=pro.CartQuantity;
            double amtt= (pro.CartQuantity) * (Float.parseFloat(pro.Price));
            totQty+=qty;
            netamt+=amtt;
        }

        VoucherSaleFragment.total_qty_txt.setText(totQty+"");
        VoucherSaleFragment.net_amount_txt.setText(netamt+"");
        // Replaces the entered number with the new cart quantity, e.g. 2 entered over 3 shows 5.
        etQuantity.setText(products.CartQuantity + "");

     // Like updateQuantity, this check passes this row's quantity; unlike it, it runs
     // whatever the customer info count is.
     if(db.VALIDATE_STOCK_OPERATOR(MainActivity.selected_op_id,price,""+products.CartQuantity)){
            Toast.makeText(context,"Available",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context,"Not Available",Toast.LENGTH_SHORT).show();
        }
    }
}
