/*
 * Exercises DatabaseHandler on a fresh Robolectric application in each test. One test follows the
 * pin stock from insert through issue, use, report and delete. Others cover the operator and
 * denomination import from the server's JSON, the user, config, order, reprint and reset tables,
 * the mode read from connectivity, and an MCrypt round trip. Rows come back as lists of strings,
 * so expected values are matched by column position.
 */
package info.brasanor.slidingmenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.MCrypt;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * Two operators in the response shape setOperatorNew reads: operator 3 with denominations 10
     * then 5, and operator 7 with one of 5.
     */
    private static final String OPERATORS = "{\"RESPONSE\":\"true\",\"RESPONSE_MSG\":["
            + "{\"Operator\":{\"id\":\"3\",\"title\":\"Cedar\",\"code\":\"CED\",\"ussd_code\":\"*805*\",\"instruction\":\"Dial\","
            + "\"commission\":\"2\",\"status\":\"1\",\"sort_order\":\"1\",\"logo\":\"http://x/op3.png\",\"mobile_min_length\":\"8\",\"mobile_max_length\":\"10\"},"
            + "\"Denomination\":[{\"id\":\"11\",\"operator_id\":\"3\",\"title\":\"Cedar\",\"denomination\":\"10\",\"image\":\"http://x/d11.png\"},"
            + "{\"id\":\"12\",\"operator_id\":\"3\",\"title\":\"Cedar\",\"denomination\":\"5\",\"image\":\"http://x/d12.png\"}]},"
            + "{\"Operator\":{\"id\":\"7\",\"title\":\"Birch\",\"code\":\"BIR\",\"ussd_code\":\"*806*\",\"instruction\":\"Dial\","
            + "\"commission\":\"1\",\"status\":\"1\",\"sort_order\":\"2\",\"logo\":\"http://x/op7.png\",\"mobile_min_length\":\"7\",\"mobile_max_length\":\"9\"},"
            + "\"Denomination\":[{\"id\":\"21\",\"operator_id\":\"7\",\"title\":\"Birch\",\"denomination\":\"5\",\"image\":\"http://x/d21.png\"}]}]}";

    private DatabaseHandler db;

    @Before
    public void setUp() {
        // A new handler per test, and the counts below show each test starts with empty tables.
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /**
     * Derives every other column from the serial, so S1 yields pin PINS100000, USSD *805*PINS1#
     * and id IDS1, fresh in batch B1 with validity 30.
     */
    private void pin(String serial, String price, String op) {
        db.setPins(serial, "PIN" + serial + "00000", "*805*PIN" + serial + "#", price, op, "fresh", "B1", "30", "ID" + serial);
    }

    @Test
    public void stockIsCountedAndIssuedOnceByOperatorAndPrice() {
        pin("S1", "5", "3");
        pin("S2", "10", "3");
        pin("S3", "5.00", "3");   // the same price written otherwise
        pin("S4", "5", "7");
        pin("S5", "5", "3");

        // Operator 3 at price 5 counts S1, S3 and S5 as fresh: S2 has another price, S4 another
        // operator, and "5.00" matches "5".
        assertEquals("3", db.getPinsQty("3", "5"));
        assertTrue(db.VALIDATE_STOCK_OPERATOR("3", "5", "3"));
        // Arguments are operator, price and wanted quantity; 3 on hand covers 3 but not 4.
        assertFalse(db.VALIDATE_STOCK_OPERATOR("3", "5", "4"));

        // issuing: the first fresh pins, in order, as [pin, serial, batch, pin_id, validity, ussd]
        List<List<String>> issued = db.getPinNumber("3", "5", "2");
        assertEquals(Arrays.asList("PINS100000", "S1", "B1", "IDS1", "30", "*805*PINS1#"), issued.get(0));
        // S2 is passed over for its price, so the second match is S3.
        assertEquals("S3", issued.get(1).get(1));
        assertEquals(Arrays.asList("IDS1", "IDS3"), db.getPinId("3", "5", "2"));
        for (List<String> p : issued) {
            db.pinstatusUpdate(p.get(0));
        }
        // Marking S1 and S3 used leaves only S5 fresh.
        assertEquals("1", db.getPinsQty("3", "5"));
        assertEquals("S5", db.getPinNumber("3", "5", "2").get(0).get(1));
        // Asking for 2 when only 1 is fresh returns that 1 rather than failing.
        assertEquals(1, db.getPinNumber("3", "5", "2").size());

        // a re-downloaded serial is ignored: a used pin stays used
        pin("S1", "5", "3");
        // The count of 1 is S5 alone; had the second insert added a fresh row, it would read 2.
        assertEquals("1", db.getPinsQty("3", "5"));
        // Used serials come back comma-joined, in order.
        assertEquals("S1,S3", db.getUsedPinSerial());

        // local stock: grouped by operator, price and status, count at index 10
        List<List<String>> groups = db.getPinsListtemp();
        // Expected groups: operator 3 price 5 used (S1, S3), operator 3 price 5 fresh (S5),
        // operator 3 price 10 fresh (S2) and operator 7 price 5 fresh (S4); index 5 holds the
        // operator and index 6 the status.
        List<String> used = null;
        for (List<String> g : groups) {
            if (g.get(5).equals("3") && g.get(6).equals("used")) used = g;
        }
        // If no group matched, used stays null and this line fails the test with an exception.
        assertEquals("2", used.get(10));
        assertEquals(4, groups.size()); // prices compare as numbers: "5" and "5.00" are one group
        int total = 0;
        for (List<String> g : groups) total += Integer.parseInt(g.get(10));
        // The counts add up to the five serials inserted; the repeated S1 is not counted twice.
        assertEquals(5, total);

        // reported to the server: sold pins are deleted
        for (String serial : db.getUsedPinSerialList()) {
            // Deleting each serial from the used list leaves the three fresh pins.
            db.deleteSoldPin(serial);
        }
        assertEquals("", db.getUsedPinSerial());
        assertEquals(3, db.getPinsList().size());
        db.DeletePinTableApp();
        // After the table is emptied the count reads "0", not an empty string.
        assertEquals("0", db.getPinsQty("3", "5"));
    }

    @Test
    public void operatorJsonFillsOperatorsAndDenominationsInOrder() {
        db.setOperatorNew(OPERATORS);
        List<List<String>> ops = db.getOperatorNew();
        assertEquals(2, ops.size());
        // Columns 1 to 12 follow the JSON fields in order, with an empty column at index 10
        // between the logo and the length limits.
        assertEquals(Arrays.asList("3", "Cedar", "CED", "*805*", "Dial", "2", "1", "1", "http://x/op3.png", "", "8", "10"),
                ops.get(0).subList(1, 13));
        assertEquals("7", ops.get(1).get(1));
        List<List<String>> d = db.getOperatorDenominatio("3");
        // Denomination rows hold operator id, title, value, image and id at indices 1 to 5, in
        // JSON order, so 10 comes before 5.
        assertEquals(Arrays.asList("3", "Cedar", "10", "http://x/d11.png", "11"), d.get(0).subList(1, 6));
        assertEquals("5", d.get(1).get(3));
        assertEquals("Birch", db.getOperatorName("7"));
        // The local logo path starts empty and is filled only by updateOperatorVoucherLogoUrl.
        assertEquals("", db.getOperatorLocalUrl("7").get(0));
        db.updateOperatorVoucherLogoUrl("7", "/files/Birch.bmp");
        assertEquals("/files/Birch.bmp", db.getOperatorLocalUrl("7").get(0));

        // a new list replaces the old one; an answer that is not understood changes nothing
        db.setOperatorNew(OPERATORS.replace("Birch", "Elm"));
        // Operator 7's title is now Elm at index 2, and its denomination count stays 1 rather than
        // growing to 2.
        assertEquals("Elm", db.getOperatorNew().get(1).get(2));
        assertEquals(1, db.getOperatorDenominatio("7").size());
        // A bare array lacks the expected object, so the two stored operators remain.
        db.setOperatorNew("[]");
        assertEquals(2, db.getOperatorNew().size());
    }

    @Test
    public void ordersReprintsAndResetApp() {
        db.setUserInfo(Arrays.asList("41", "retailer1", "1", "0", "r@x", "Ret", "Firm", "", "PK", "555", "pass1234", "USD", "0", "Addr", "1"));
        // getUserInfo puts the list's items at indices 1 to 15, one past their list position, so
        // the username lands at 2 and the POS key at 9.
        assertEquals("retailer1", db.getUserInfo().get(2));
        assertEquals("1", db.getUserInfo().get(15));
        db.UpdateUserPosKey("PK2", "41");
        assertEquals("PK2", db.getUserInfo().get(9));
        // The config object sits inside a one-element array; its fields land at indices 1 to 13 in
        // order, so balance_sms is at 6 and key at 13.
        db.setConfig("[{\"RESPONSE\":\"true\",\"RESPONSE_MSG\":{\"id\":\"1\",\"app_name\":\"POS\",\"currency\":\"USD\",\"support_mobile\":\"1\","
                + "\"support_email\":\"e\",\"balance_sms\":\"BAL\",\"sell_keyword\":\"SELL\",\"due_keyword\":\"DUE\",\"login_keyword\":\"LOGIN\","
                + "\"amt_keyword\":\"AMT\",\"sms_keyword\":\"SMS\",\"version\":\"1\",\"key\":\"K9\"}}]");
        assertEquals("BAL", db.getConfigData().get(0).get(6));
        assertEquals("K9", db.getConfigData().get(0).get(13));

        // temporary purchase order: header, then its detail rows found through the header id
        db.setTempUserOrder(Arrays.asList("41", "123456", "100", "98", "", "98", "10", "", "3", "2024-01-01", "W", ""));
        // The header is found by its second item, 123456, and its id becomes the first item of
        // each detail row.
        String id = db.getTempUserOrderID("123456").get(0);
        db.setTempUserOrderDetail(Arrays.asList(id, "3", "2", "11", "10", "10", "100", "Cedar", "2024-01-01"));
        db.setTempUserOrderDetail(Arrays.asList(id, "3", "2", "12", "", "5", "", "Cedar", "2024-01-01"));
        // An empty list passed to setUserOrderDetail leaves the temporary details untouched, as
        // the count of 2 below shows.
        db.setUserOrderDetail(new ArrayList<String>());
        // Index 4 holds the list's fourth item, "98".
        assertEquals("98", db.getTempUserOrder("123456").get(0).get(4));
        assertEquals(2, db.getTempUserOrderDetail(id).size());
        assertEquals("10", db.getTempUserOrderDetail(id).get(0).get(5));
        // Once the header is deleted, looking it up by its number finds nothing.
        db.deleteTempUserOrder();
        assertTrue(db.getTempUserOrderID("123456").isEmpty());

        // reprint rows keep the printed voucher's values behind the local id
        db.setRePrintPins("12345678", "S1", "B1", "Dial", "30", "*805*12345678#", "2024-01-01", "http://x/op3.png", "5");
        assertEquals(Arrays.asList("12345678", "S1", "B1", "Dial", "30", "*805*12345678#", "2024-01-01", "http://x/op3.png", "5"),
                db.getReprintPinsList().get(0).subList(1, 10));

        // Every table ResetApp should clear gets a row first, so each empty read after it proves
        // that table was cleared.
        db.setApp_pin("123456", "false");
        db.setCreditBalance("5000");
        db.setPrinterMode("2");
        db.setVmn(Arrays.asList("1", "5550001", "m", "n", "1"));
        db.setCustomerInfo(Arrays.asList("41", "retailer1", "Ret", "Firm", "555", "r@x", "PK", "1"));
        db.setOperatorNew(OPERATORS);
        pin("S1", "5", "3");
        db.ResetApp();
        assertTrue(db.getUserInfo().isEmpty());
        assertTrue(db.getCustomerInfo().isEmpty());
        assertTrue(db.getConfigData().isEmpty());
        assertTrue(db.getOperatorNew().isEmpty());
        assertTrue(db.getPinsList().isEmpty());
        assertTrue(db.getReprintPinsList().isEmpty());
        assertTrue(db.getVmn("1").isEmpty());
        // After the reset, the app pin reads as two empty strings and the single-value settings
        // read as empty strings.
        assertArrayEquals(new String[]{"", ""}, db.getAppPin());
        assertEquals("", db.getcreditlimit());
        assertEquals("", db.getPrinterMode());
    }

    @Test
    public void modeFollowsTheDataConnection() {
        // With the default simulated connection the mode is "2"; turning the data connection off
        // through TestSupport gives "1".
        assertEquals("2", db.getMode());
        TestSupport.network(false);
        assertEquals("1", db.getMode());
    }

    @Test
    public void mcryptRoundTrip() throws Exception {
        MCrypt mCrypt = new MCrypt();
        // The 16-byte string fills one block exactly and gives 32 hex digits; the 18-byte string
        // pads to two blocks and 64 digits.
        for (String s : new String[]{"0123456789abcdef", "retailer1 pass1234"}) {
            String hex = MCrypt.bytesToHex(mCrypt.encrypt(s));
            assertTrue(hex.matches("[0-9a-f]+") && hex.length() % 32 == 0);
            // decrypt strips the zero padding, so the bytes equal the original text.
            assertEquals(s, new String(mCrypt.decrypt(hex)));
        }
    }
}
