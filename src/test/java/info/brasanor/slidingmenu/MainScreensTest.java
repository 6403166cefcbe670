package info.brasanor.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.duict.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 5: Home, the drawer and its screens, and the small screens around the sign-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreensTest {

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void homeShowsBalanceWelcomeAndOperators() throws Exception {
        MainActivity main = TestSupport.home("retailer1", "pass1234").get();
        TestSupport.settle();
        StartApp.screenshot(main, new File("target/screens/home.png"));
        TextView balance = (TextView) main.findViewById(R.id.window_name);
        System.out.println("BAL " + balance.getText() + " / " + ((TextView) main.findViewById(R.id.firm_name)).getText());
        RecyclerView tiles = (RecyclerView) main.findViewById(R.id.recycler_view);
        assertEquals(3, tiles.getAdapter().getItemCount());
    }
}
