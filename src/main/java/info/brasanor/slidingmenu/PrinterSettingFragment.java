/*
 * Lets the user choose between USB and Bluetooth printing, stored as mode "1" or "2". onCreateView
 * sets the shared heading, pre-checks the radio button that matches db.getPrinterMode(), and
 * attaches a click handler to setmode. That handler reads the checked radio button and saves the
 * matching code.
 */
package info.brasanor.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duict.R;

public class PrinterSettingFragment extends Fragment {
    TextView setmode;
    /**
     * Because the field is static, it is shared by every instance and is replaced each time a view
     * is created.
     */
    static DatabaseHandler db;
    public PrinterSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view =inflater.inflate(R.layout.fragment_printer_setting, container, false);
        db = new DatabaseHandler(getActivity());
        MainActivity.txt_heading.setText(getString(R.string.lbl_printer_setting));
        TextView window_name=(TextView)view.findViewById(R.id.window_name);
        window_name.setText(getString(R.string.lbl_printer_setting));
        ImageView window_icon=(ImageView)view.findViewById(R.id.window_icon);
        window_icon.setBackgroundResource(R.drawable.mode);
        setmode=(TextView)view.findViewById(R.id.setmode);
        RadioButton usbRadio=(RadioButton) view.findViewById(R.id.usbp);
        RadioButton bluetoothRadio=(RadioButton) view.findViewById(R.id.bluetoothp);
        // Any stored value other than "1", including an empty string, pre-checks Bluetooth.
        if(db.getPrinterMode().equals("1"))
        {
            usbRadio.setChecked(true);

        }
        else
        {
            bluetoothRadio.setChecked(true);

        }

        setmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio group is looked up from the captured root view at click time, so the
                // current selection is read.
                RadioGroup rg=(RadioGroup)view.findViewById(R.id.moderadiogroup);
                int id=0;
                try
                {
                    // If the lookup throws, id stays 0. An id of 0 matches neither case, so
                    // nothing is saved and no toast appears.
                    id=rg.getCheckedRadioButtonId();
                }
                catch (Exception ex)
                {

                }

                    switch (id)
                    {
                        case R.id.usbp:
                            // "1" means USB and "2" means Bluetooth, the same codes
                            // OTPVerifyActivity writes after sign-in.
                            db.setPrinterMode("1");
                            Toast.makeText(getActivity(), "USB Printer Set", Toast.LENGTH_SHORT).show();
                            break;
                        case R.id.bluetoothp:
                            db.setPrinterMode("2");
                            Toast.makeText(getActivity(), "Bluetooth Printer Set", Toast.LENGTH_SHORT).show();
                            break;
                    }


            }
        });


        return view;
    }

}
