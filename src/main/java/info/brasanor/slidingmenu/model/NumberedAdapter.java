/*
 * Binds each operator row to a tile that shows its title and logo. A tap writes that row into
 * MainActivity's selected-operator statics and then replaces frame_container with
 * VoucherSaleFragment. The adapter keeps the caller's list instance rather than a copy, so the
 * tile count follows that list.
 */
package info.brasanor.slidingmenu.model;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duict.R;
import com.squareup.picasso.Picasso;

import info.brasanor.slidingmenu.MainActivity;
import info.brasanor.slidingmenu.VoucherSaleFragment;

import java.util.List;

/**
 * Home's operator tiles: one per row of DatabaseHandler.getOperatorNew(); a tap selects that
 * operator and opens its voucher sale screen.
 */
public class NumberedAdapter extends RecyclerView.Adapter<NumberedAdapter.TileHolder> {
    private Activity activity;
    private List<List<String>> operators;
    private FragmentManager fragmentManager;

    /**
     * fragmentManager must be the platform manager that owns frame_container, since a tap replaces
     * that container through it.
     */
    public NumberedAdapter(Activity activity, List<List<String>> operators, FragmentManager fragmentManager) {
        this.activity = activity;
        this.operators = operators;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.operator_tile_item, parent, false);
        return new TileHolder(view);
    }

    @Override
    public void onBindViewHolder(TileHolder holder, final int position) {
        // row: 1 operator id, 2 title, 5 instruction, 9 logo URL
        final List<String> row = operators.get(position);
        holder.title.setText(row.get(2));
        // Picasso rejects an empty path, so an empty logo URL is passed as null; a load that fails
        // shows the launcher icon instead.
        Picasso.with(activity).load(row.get(9).equals("") ? null : row.get(9)).error(R.mipmap.ic_launcher).into(holder.logo);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.selected_op_id = row.get(1);
                // position is the index at bind time; it names the same operator row only while
                // the list is unchanged since binding.
                MainActivity.selected_op_position = position;
                MainActivity.selected_op_instruction = row.get(5);
                MainActivity.selected_op_voucher_url = row.get(9);
                fragmentManager.beginTransaction().replace(R.id.frame_container, new VoucherSaleFragment()).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return operators.size();
    }

    /**
     * Looks up the logo and title views once per tile, so rebinding reuses them.
     */
    static class TileHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView title;

        TileHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.op_logo);
            title = (TextView) itemView.findViewById(R.id.op_title);
        }
    }
}
