/*
 * Robolectric tests of the sign-in screen. launch checks that the manifest's launcher intent
 * resolves to ActivitySignin and starts it with that intent. submit fills the form, clicks Proceed
 * and returns the latest alert's message.
 */
package info.brasanor.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.duict.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sign-in screen: started from the manifest's launcher, and the username checks of Submit. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {

    private ActivitySignin launch() {
        // Resolving MAIN with LAUNCHER, limited to this package, fails the test if the manifest
        // declares no launcher or names another activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertNotNull("the manifest names a launcher", launcher);
        assertEquals(ActivitySignin.class.getName(), launcher.activityInfo.name);
        return Robolectric.buildActivity(ActivitySignin.class, main).setup().get();
    }

    /**
     * The password is fixed to a valid value, so only the username varies between calls. The
     * looper is idled so the alert is shown before it is read.
     */
    private String submit(ActivitySignin activity, String username) {
        ((EditText) activity.findViewById(R.id.signin_username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText("pass1234");
        activity.findViewById(R.id.btn_proceed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("an alert is shown", alert);
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launcherOpensSignInScreen() {
        ActivitySignin activity = launch();
        for (int id : new int[]{R.id.signin_username, R.id.password, R.id.remember, R.id.visible,
                R.id.btn_proceed, R.id.appversion}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The version label must be filled in, not left empty.
        assertTrue(((TextView) activity.findViewById(R.id.appversion)).getText().length() > 0);
    }

    @Test
    public void submitChecksTheUsername() {
        ActivitySignin activity = launch();
        // An empty username and one containing a space each raise their own message.
        assertEquals(activity.getString(R.string.lbl_info_enter_username), submit(activity, ""));
        assertEquals(activity.getString(R.string.lbl_info_space_notallowed), submit(activity, "retail er1"));
    }
}
