/*
 * Caches one cart row's views so ListAdapter finds them once and reads them back from the row's
 * tag on later binds.
 */
package info.brasanor.slidingmenu.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListViewHolder {
	LinearLayout llMainRow;
	TextView op_name;
	TextView tvPrice;
    TextView tvstock_qty;
    LinearLayout stock_view_container;
    ImageView denomi_icon,ivProduct;
	TextView edTextQuantity;
	Button btnPlus,btnMinus;
}
