/*
 * Keeps the chosen app language as an index in private SharedPreferences and pushes it into a
 * context's Resources configuration. saveSelectLanguage stores the index and at once applies it to
 * the application context. onConfigurationChanged applies the stored choice to whatever context it
 * is given, and getSelectLanguage turns the same index into a display label. An unset index reads
 * as 0, and any index outside 1 to 3 falls back to the device locale.
 */
package utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.duict.R;

import java.util.Locale;

/**
 * The app's language: 0 follows the device, 1 simplified Chinese, 2 traditional Chinese, 3 English.
 * The choice is kept in SharedPreferences and applied to a context's configuration.
 */
public class LocalManageUtil {
    private static final String PREF = "LANGUAGE_PREF";
    private static final String KEY = "language_select";

    public static String getSelectLanguage(Context context) {
        switch (getSelectIndex(context)) {
            case 1:
                return context.getString(R.string.lbl_language_cn);
            case 2:
                return context.getString(R.string.lbl_language_tw);
            case 3:
                return context.getString(R.string.lbl_language_en);
            default:
                return context.getString(R.string.lbl_language_auto);
        }
    }

    public static void saveSelectLanguage(Context context, int select) {
        // commit writes synchronously, so the getSelectIndex call inside onConfigurationChanged
        // already reads the new value.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY, select).commit();
        onConfigurationChanged(context.getApplicationContext());
    }

    public static void onConfigurationChanged(Context context) {
        Locale locale;
        switch (getSelectIndex(context)) {
            case 1:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case 3:
                locale = Locale.ENGLISH;
                break;
            default:
                // Resources.getSystem() is separate from the app's own Resources, so the updates
                // below do not change it and it still reports the device locale.
                locale = Resources.getSystem().getConfiguration().locale;
        }
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // The configuration is edited in place and then handed back with the current display
        // metrics, so later resource lookups on this context use the new locale.
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static int getSelectIndex(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY, 0);
    }
}
