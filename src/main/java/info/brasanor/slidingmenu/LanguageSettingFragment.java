/*
 * Shows the currently saved language choice and offers four buttons to change it. Each button
 * passes its own fixed option index, from 0 to 3, to selectLanguage. selectLanguage stores the
 * index through LocalManageUtil and then restarts the main activity.
 */
package info.brasanor.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duict.R;

import utils.LocalManageUtil;

public class LanguageSettingFragment extends Fragment {
    View rootView;
    private TextView mUserSelect;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_language_setting, container, false);
        mUserSelect = (TextView) rootView.findViewById(R.id.tv_user_select);
        // The label fills a format string with the stored selection, so it shows the value saved
        // when this view was created.
        mUserSelect.setText(getString(R.string.user_select_language,LocalManageUtil.getSelectLanguage(getActivity())));
        setClick();
        return rootView;
    }


    private void selectLanguage(int opt) {

        // The choice is saved before the restart so the restarted activity can read the new value.
        LocalManageUtil.saveSelectLanguage(getActivity(), opt);
        MainActivity.reStart(getActivity());

    }

    private void setClick() {
        rootView.findViewById(R.id.btn_auto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(0);
            }
        });
        rootView.findViewById(R.id.btn_cn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(1);
            }
        });
        rootView.findViewById(R.id.btn_traditional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(2);
            }
        });
        rootView.findViewById(R.id.btn_en).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(3);
            }
        });
    }
}
