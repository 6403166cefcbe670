/*
 * Lists the pins held in local stock by reading rows from the database into PinsStockData items
 * shown through LocalStockListAdapter. onCreateView gives the adapter the products list and then
 * calls getProduct, which appends one item per stored row. If there are no rows, a dialog that
 * cannot be dismissed without pressing OK tells the user. Pressing OK then replaces this screen
 * with TicketSale2Fragment.
 */
package info.brasanor.slidingmenu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.duict.R;

import info.brasanor.slidingmenu.adapter.LocalStockListAdapter;
import info.brasanor.slidingmenu.model.PinsStockData;

import java.util.ArrayList;
import java.util.List;

public class LocalStockView extends Fragment {
	
	ListView list_view;
	
	DatabaseHandler db;
	
	private LocalStockListAdapter listAdapter;

	/**
	 * The adapter is built over this same list, so getProduct fills it in place.
	 */
	ArrayList<PinsStockData> products = new ArrayList<PinsStockData>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_local_stock_view, container, false);
		
		db = new DatabaseHandler(getActivity());
		
		list_view = (ListView) rootView.findViewById(R.id.list_view);
		
		listAdapter = new LocalStockListAdapter(getActivity(), products);
        list_view.setAdapter(listAdapter);

		getProduct();
		return rootView;
	}
	
	public void getProduct() {
		int size = db.getPinsListtemp().size();
		if (size > 0) {
			for (int i = 0; i < db.getPinsListtemp().size(); i++){
				try {
					// Each item takes the operator name looked up from element 5 of the row, plus
					// elements 4, 6 and 10. A row that throws NumberFormatException is reported on
					// stderr and skipped, and the loop continues with the next row.
					products.add(new PinsStockData(
							db.getOperatorName(db.getPinsListtemp().get(i).get(5)),
							db.getPinsListtemp().get(i).get(4),
							db.getPinsListtemp().get(i).get(6),
							db.getPinsListtemp().get(i).get(10)
							));
				}catch (NumberFormatException nfe) { 
					System.err.println("NumberFormatException: " + nfe.getMessage()) ; 
				}  
			}
		}else{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle("Sorry!!");
            builder.setMessage("There is no pins into stock");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					// The swap happens only after the dialog closes, so the user sees the
					// empty-stock message before leaving this screen.
					getFragmentManager().beginTransaction().replace(R.id.frame_container, new TicketSale2Fragment()).commit();
                }
            });
            
            final AlertDialog alert11 = builder.create();
            alert11.show();
		}		
	}
	
	

}
