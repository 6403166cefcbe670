/*
 * Keeps the app's local SQLite data (user, customers, operators, denominations, over dues, VMNs,
 * config, pin stock, reprints, orders, notifications and settings) and the backend URL constants.
 * Every table except notifications and settings is declared once in TABLES, and onCreate,
 * onUpgrade, insert and ResetApp build their SQL from it. A column's place in TABLES is therefore
 * its place in a setter's values and, after _id, in a getter's row. Reads go through rows and
 * column, which return every cell as a string with NULL as ""; writes go through insert,
 * replaceAll, clear and the settings helpers.
 */
package info.brasanor.slidingmenu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Local store of the app (SQLite) and the backend's URL constants.
 * Every row getter returns [local _id, then the setter's values in setter order], except
 * getPinNumber ([pin, serial, batch, pin_id, validity, ussd]) and getNotification
 * ([record_id, title, message, url, status, created]).
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// Backend: the system property pos.server (default http://localhost:8080/), read once.
	public static final String BASE_URL = baseUrl();
	/**
	 * Each URL is built once at class load from BASE_URL; the constants ending in "=" or "?"
	 * expect the caller to append the value or query.
	 */
	public static final String LOGIN_URL = BASE_URL + "login";
	public static final String LOGIN_OTP_VERIFY_URL = BASE_URL + "login_otp_verify";
	public static final String SET_POS_KEY = BASE_URL + "set_pos_key?username=";
	public static final String USER_DETAIL_URL = BASE_URL + "user_detail?";
	public static final String BAL_CHK = BASE_URL + "balance?username=";
	public static final String OVER_DUE = BASE_URL + "over_due?user_id=";
	public static final String VMN = BASE_URL + "vmn";
	public static final String GET_OPERATOR_DENOMI = BASE_URL + "operator_denomination";
	public static final String SET_CONFIG_DATA = BASE_URL + "config";
	public static final String GET_PINS = BASE_URL + "get_pins?poskey=";
	public static final String UPDATE_PINS_STATUS = BASE_URL + "update_pins_status";
	public static final String CHANGE_PASS = BASE_URL + "change_password?username=";
	public static final String SEND_DATA_FROM_GPRS = "gprs?datetime="; // relative to BASE_URL
	public static final String REQUEST_THREE = BASE_URL + "gprs?request=3";
	public static final String GET_DOWNLINE_USERS = BASE_URL + "downline_users?username=";
	public static final String URL_GET_NOTIFICATIONS = BASE_URL + "notifications";
	public static final String SELL_KEYWORD = "SELL";
	public static final String LOGIN_KEYWORD = "LOGIN";
	public static final String DUE_KEYWORD = "DUE";

	private static final String DATABASE_NAME = "pos.db";
	/**
	 * Raising this version makes onUpgrade drop and recreate every table, which discards all
	 * stored data.
	 */
	private static final int DATABASE_VERSION = 1;

	// Columns after _id, in the setters' order.
	private static final String[][] TABLES = {
		{"user_info", "id", "username", "membership_plan_id", "user_parent_id", "email", "name", "firm_name",
			"icon", "pos_key", "mobile", "password", "currency", "is_sales_mngr", "address", "is_pos_user"},
		{"customer_info", "id", "username", "name", "firm_name", "mobile", "email", "pos_key", "membership_plan_id"},
		{"operator", "user_id", "operator_json"},
		// Filled by setOperatorNew from GET_OPERATOR_DENOMI:
		// {"RESPONSE":"true","RESPONSE_MSG":[{"Operator":{"id","title","code","ussd_code","instruction",
		//  "commission","status","sort_order","logo","mobile_min_length","mobile_max_length"},
		//  "Denomination":[{"id","operator_id","title","denomination","image"}, ...]}, ...]}
		{"operator_new", "operator_id", "title", "code", "ussd_code", "instruction", "commission", "status",
			"sort_order", "logo_url", "local_logo_path", "mobile_min_length", "mobile_max_length"},
		{"operator_denomination", "operator_id", "title", "price", "image", "denomination_id"},
		{"over_dues", "over_due_id", "user_id", "customer_name", "customer_username", "amount",
			"collectable_amount", "due_date", "order_number", "sm_name", "sm_name2", "sm_id"},
		{"vmn", "vmn_id", "vmn", "message_variable", "mobile_variable", "is_primary"},
		// Filled by setConfig from SET_CONFIG_DATA: [{"RESPONSE":"true","RESPONSE_MSG":{<these keys>}}]
		{"config", "id", "app_name", "currency", "support_mobile", "support_email", "balance_sms",
			"sell_keyword", "due_keyword", "login_keyword", "amt_keyword", "sms_keyword", "version", "key"},
		{"pins", "serial", "pin", "ussd", "price", "operator_id", "status", "batch", "validity", "pin_id"},
		{"reprint_pins", "pin", "serial", "batch", "instruction", "validity", "ussd", "txn_date", "voucher_url", "price"},
		{"temp_user_order", "ucode", "order_no", "total_amount", "net_total", "collected_amount", "balance_amount",
			"total_qty", "note", "operator_ids", "created", "status", "extra"},
		{"temp_user_order_detail", "temp_order_id", "operator_id", "commission", "denomination_id", "qty",
			"denomination", "total_amount", "operator_title", "created"},
		{"user_order", "status", "order_number", "download_status"},
		{"user_order_detail", "order_id", "operator_id", "commission", "denomination_id", "qty",
			"denomination", "total_amount", "operator_title", "created"},
	};

	/**
	 * Created from the constructor's context; screens such as ForgotPasswordActivity show and
	 * dismiss it around their requests.
	 */
	public ProgressDialog progressbar;
	/**
	 * Needed by getMode for connectivity and by deviceId for the content resolver and preferences.
	 */
	private final Context context;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// With write-ahead logging, reads can go on while another connection writes.
		setWriteAheadLoggingEnabled(true);
		progressbar = new ProgressDialog(context);
	}

	private static String baseUrl() {
		String url = System.getProperty("pos.server", "http://localhost:8080/");
		return url.endsWith("/") ? url : url + "/";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each entry becomes CREATE TABLE name (_id INTEGER PRIMARY KEY AUTOINCREMENT, "col" TEXT,
		// ...). Every column is TEXT, so numbers are stored and compared as text unless a query
		// casts them.
		for (String[] t : TABLES) {
			StringBuilder sql = new StringBuilder("CREATE TABLE " + t[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (int i = 1; i < t.length; i++) {
				// Only the first pins column, serial, is UNIQUE, which lets setPins use INSERT OR
				// IGNORE to skip a serial already in stock. Quoting each name keeps words such as
				// "key" in config from being read as SQL keywords.
				sql.append(", \"").append(t[i]).append("\" TEXT").append(t[0].equals("pins") && i == 1 ? " UNIQUE" : "");
			}
			db.execSQL(sql.append(")").toString());
		}
		// Notifications are keyed by record_id and have no _id, so the column order is fixed here,
		// not in TABLES; settings maps each name to one value.
		db.execSQL("CREATE TABLE notifications (record_id TEXT PRIMARY KEY, title TEXT, message TEXT, url TEXT, status TEXT, created TEXT)");
		db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String[] t : TABLES) {
			// Every table is dropped and then rebuilt empty by onCreate, whatever the old and new
			// versions are.
			db.execSQL("DROP TABLE IF EXISTS " + t[0]);
		}
		db.execSQL("DROP TABLE IF EXISTS notifications");
		db.execSQL("DROP TABLE IF EXISTS settings");
		onCreate(db);
	}

	// ---- small helpers ----

	private List<List<String>> rows(String sql, String... args) {
		List<List<String>> list = new ArrayList<List<String>>();
		// The args bind to the "?" marks in order; a cell is read as text whatever type it holds.
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				List<String> row = new ArrayList<String>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// NULL cells become "", so callers can test with equals(""); a number comes
					// back as text, e.g. COUNT(*) as "3".
					row.add(c.isNull(i) ? "" : c.getString(i));
				}
				list.add(row);
			}
		} finally {
			// The cursor is closed in finally even when reading a row throws.
			c.close();
		}
		return list;
	}

	private List<String> column(String sql, String... args) {
		List<String> list = new ArrayList<String>();
		for (List<String> row : rows(sql, args)) {
			// Keeps only the first cell of each row, for single-column queries.
			list.add(row.get(0));
		}
		return list;
	}

	private String[] columns(String table) {
		for (String[] t : TABLES) {
			// Returns the whole entry, table name at index 0; a table missing from TABLES, such as
			// notifications, throws IllegalArgumentException.
			if (t[0].equals(table)) return t;
		}
		throw new IllegalArgumentException(table);
	}

	private void insert(SQLiteDatabase db, String table, List<String> values, String conflict) {
		String[] t = columns(table);
		StringBuilder names = new StringBuilder(), marks = new StringBuilder();
		// Only min(values, columns) cells are written: user_info has 15 columns, so a list of 16
		// loses its last value, and a list of 10 leaves the last five columns NULL, which read
		// back as "".
		int n = Math.min(values.size(), t.length - 1);
		for (int i = 0; i < n; i++) {
			names.append(i > 0 ? ", " : "").append('"').append(t[i + 1]).append('"');
			marks.append(i > 0 ? ", ?" : "?");
		}
		// conflict is spliced in just before INTO, so it must be "" or end in a space, as "OR
		// IGNORE " does; the values are bound, not spliced.
		db.execSQL("INSERT " + conflict + "INTO " + table + " (" + names + ") VALUES (" + marks + ")",
				values.subList(0, n).toArray(new Object[0]));
	}

	private void insert(String table, List<String> values) {
		insert(getWritableDatabase(), table, values, "");
	}

	private void replaceAll(String table, List<String> values) {
		// The delete and the insert run in one transaction, so the table ends with exactly this
		// one row, or is left unchanged if the insert throws.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(table, null, null);
			insert(db, table, values, "");
			// Without this call endTransaction rolls everything back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void clear(String table) {
		getWritableDatabase().delete(table, null, null);
	}

	private String setting(String name) {
		List<String> v = column("SELECT value FROM settings WHERE name = ?", name);
		// An unset name reads as "".
		return v.isEmpty() ? "" : v.get(0);
	}

	private void setSetting(String name, String value) {
		// The name is the primary key, so OR REPLACE overwrites an earlier value instead of
		// failing.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO settings (name, value) VALUES (?, ?)", new Object[]{name, value});
	}

	/**
	 * Shared FROM/WHERE tail for the stock queries: prices are compared as REAL, so "10" matches
	 * "10.00", and only pins with status 'fresh' count.
	 */
	private static final String FRESH_PINS = " FROM pins WHERE operator_id = ? AND CAST(price AS REAL) = CAST(? AS REAL) AND status = 'fresh'";

	// ---- user, customers, per-customer operators ----

	public void setUserInfo(List<String> values) {
		// Replaces any earlier user, so user_info holds at most one row.
		replaceAll("user_info", values);
	}

	public ArrayList<String> getUserInfo() {
		// Row is [_id, id, username, ...] in TABLES order; with no user stored an empty list is
		// returned.
		List<List<String>> r = rows("SELECT * FROM user_info ORDER BY _id LIMIT 1");
		return r.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(r.get(0));
	}

	/** The stored password as the form field name=value (value URL-encoded), for a POST body: passwords stay out of URLs. */
	public String passwordField(String name) {
		// Index 11 is password (_id at 0, then id ... mobile at 10); with no user row the list is
		// empty and get throws IndexOutOfBoundsException.
		return name + "=" + URLEncoder.encode(getUserInfo().get(11));
	}

	/** fields ("a=1&b=2", values URL-encoded) as the form-encoded body of an HttpPost. */
	public static HttpEntity formBody(String fields) {
		// The text is sent as UTF-8 bytes unchanged, so the values in fields must already be
		// URL-encoded; the content type lets the server read it as form fields.
		StringEntity body = new StringEntity(fields, "UTF-8");
		body.setContentType("application/x-www-form-urlencoded");
		return body;
	}

	public void UpdateUserPosKey(String posKey, String userId) {
		// Matches on the server's id column, not on the local _id.
		getWritableDatabase().execSQL("UPDATE user_info SET pos_key = ? WHERE id = ?", new Object[]{posKey, userId});
	}

	public void UpdatePassword(String newPass, String userId) {
		getWritableDatabase().execSQL("UPDATE user_info SET password = ? WHERE id = ?", new Object[]{newPass, userId});
	}

	public void setCustomerInfo(List<String> values) {
		// Appends a row; an earlier copy of the same customer is kept, so delete_cus_info is what
		// empties the table.
		insert("customer_info", values);
	}

	public List<List<String>> getCustomerInfo() {
		return rows("SELECT * FROM customer_info ORDER BY _id");
	}

	public void delete_cus_info() {
		clear("customer_info");
	}

	public void setOperator(List<String> values) {
		insert("operator", values);
	}

	public List<List<String>> getOperator(String userId) {
		// Rows are [_id, user_id, operator_json], only for that user, oldest first.
		return rows("SELECT * FROM operator WHERE user_id = ? ORDER BY _id", userId);
	}

	public void delete_operator() {
		clear("operator");
	}

	// ---- operators and denominations (GET_OPERATOR_DENOMI) ----

	public void setOperatorNew(String json) {
		// The whole reply is parsed into lists before any table is touched, so an unreadable reply
		// logs and returns with the old operators and denominations kept.
		List<List<String>> ops = new ArrayList<List<String>>(), denoms = new ArrayList<List<String>>();
		try {
			JSONArray arr = new JSONObject(json).getJSONArray("RESPONSE_MSG");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i).getJSONObject("Operator");
				String id = o.optString("id");
				// The "" key never exists, so local_logo_path starts as "" until
				// updateOperatorVoucherLogoUrl fills it; the JSON "logo" goes to logo_url.
				ops.add(values(o, "id", "title", "code", "ussd_code", "instruction", "commission", "status",
						"sort_order", "logo", "", "mobile_min_length", "mobile_max_length"));
				JSONArray d = arr.getJSONObject(i).optJSONArray("Denomination");
				for (int j = 0; d != null && j < d.length(); j++) {
					// The JSON "denomination" fills the price column and the JSON "id" fills
					// denomination_id.
					List<String> row = values(d.getJSONObject(j), "operator_id", "title", "denomination", "image", "id");
					// A denomination without its own operator_id takes the id of the operator it
					// is listed under.
					if (row.get(0).equals("")) row.set(0, id);
					denoms.add(row);
				}
			}
		} catch (Exception e) {
			Log.e("DatabaseHandler", "operator data not understood", e);
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		// Both tables are cleared and refilled in one transaction, so readers never see operators
		// without their denominations.
		db.beginTransaction();
		try {
			db.delete("operator_new", null, null);
			db.delete("operator_denomination", null, null);
			for (List<String> row : ops) insert(db, "operator_new", row, "");
			for (List<String> row : denoms) insert(db, "operator_denomination", row, "");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static List<String> values(JSONObject o, String... keys) {
		List<String> row = new ArrayList<String>();
		for (String k : keys) {
			// isNull is true for both an absent key and a JSON null, and both give ""; other
			// values become text, e.g. 5 becomes "5".
			row.add(o.isNull(k) ? "" : o.optString(k));
		}
		return row;
	}

	public List<List<String>> getOperatorNew() {
		return rows("SELECT * FROM operator_new ORDER BY _id");
	}

	public List<List<String>> getOperatorDenominatio(String opId) {
		// Rows are [_id, operator_id, title, price, image, denomination_id] for that operator, in
		// stored order.
		return rows("SELECT * FROM operator_denomination WHERE operator_id = ? ORDER BY _id", opId);
	}

	public void updateOperatorVoucherLogoUrl(String opId, String path) {
		getWritableDatabase().execSQL("UPDATE operator_new SET local_logo_path = ? WHERE operator_id = ?", new Object[]{path, opId});
	}

	public List<String> getOperatorLocalUrl(String opId) {
		List<String> r = column("SELECT local_logo_path FROM operator_new WHERE operator_id = ?", opId);
		// An unknown operator gives [""] rather than an empty list, so get(0) always exists.
		return r.isEmpty() ? new ArrayList<String>(Collections.singletonList("")) : r;
	}

	public String getOperatorName(String opId) {
		List<String> r = column("SELECT title FROM operator_new WHERE operator_id = ?", opId);
		// "" when no operator has that id; with duplicates the first found is used.
		return r.isEmpty() ? "" : r.get(0);
	}

	// ---- over dues, VMN, config ----

	public void setOverDues(List<String> values) {
		insert("over_dues", values);
	}

	public List<List<String>> getOverDues(String overDueId, String userId) {
		// An empty argument acts as a wildcard: ("", "") returns every over due, and each argument
		// is bound twice because it appears twice in the query.
		return rows("SELECT * FROM over_dues WHERE (? = '' OR over_due_id = ?) AND (? = '' OR user_id = ?) ORDER BY _id",
				overDueId, overDueId, userId, userId);
	}

	public void delete_over_dues() {
		clear("over_dues");
	}

	public void deleteOverDues() {
		clear("over_dues");
	}

	public void setVmn(List<String> values) {
		insert("vmn", values);
	}

	public List<List<String>> getVmn() {
		return rows("SELECT * FROM vmn ORDER BY _id");
	}

	public List<List<String>> getVmn(String primary) {
		// is_primary is compared as text, so the argument must match the stored text exactly.
		return rows("SELECT * FROM vmn WHERE is_primary = ? ORDER BY _id", primary);
	}

	public void deleteVMN() {
		clear("vmn");
	}

	public void setConfig(String json) {
		try {
			// Expects an array whose first element holds a RESPONSE_MSG object. Its keys are read
			// in the config column order from TABLES and a missing key becomes "". Any parse
			// failure logs and leaves the stored config as it was.
			JSONObject o = new JSONArray(json).getJSONObject(0).getJSONObject("RESPONSE_MSG");
			String[] t = columns("config");
			replaceAll("config", values(o, Arrays.copyOfRange(t, 1, t.length)));
		} catch (Exception e) {
			Log.e("DatabaseHandler", "config not understood", e);
		}
	}

	public List<List<String>> getConfigData() {
		return rows("SELECT * FROM config ORDER BY _id");
	}

	// ---- pins stock ----

	public void setPins(String serial, String pin, String ussd, String price, String operatorId, String status,
						String batch, String validity, String pinId) {
		// The argument order is the pins column order, which insert relies on.
		List<String> v = Arrays.asList(serial, pin, ussd, price, operatorId, status, batch, validity, pinId);
		// A serial already in stock is skipped without error, so fetching the same pins again
		// neither duplicates them nor resets a pin already marked used.
		insert(getWritableDatabase(), "pins", v, "OR IGNORE ");
	}

	public List<List<String>> getPinsList() {
		return rows("SELECT * FROM pins ORDER BY _id");
	}

	public List<List<String>> getPinsListtemp() {
		// One row per operator, price and status: the columns come from one row of the group,
		// followed by its count as the last cell (index 10), ordered by the group's oldest pin.
		return rows("SELECT *, COUNT(*) FROM pins GROUP BY operator_id, CAST(price AS REAL), status ORDER BY MIN(_id)");
	}

	public String getPinsQty(String opId, String price) {
		// COUNT(*) always yields one row, so get(0) exists; no stock gives "0".
		return column("SELECT COUNT(*)" + FRESH_PINS, opId, price).get(0);
	}

	public boolean VALIDATE_STOCK_OPERATOR(String opId, String price, String qty) {
		// Both counts are parsed as integers, e.g. stock "5" and qty " 3" gives true; a qty that
		// is not a whole number throws NumberFormatException.
		return Integer.parseInt(getPinsQty(opId, price)) >= Integer.parseInt(qty.trim());
	}

	public List<List<String>> getPinNumber(String opId, String price, String qty) {
		// Takes the oldest fresh pins first; qty is cast to an integer for LIMIT.
		return rows("SELECT pin, serial, batch, pin_id, validity, ussd" + FRESH_PINS + " ORDER BY _id LIMIT CAST(? AS INTEGER)",
				opId, price, qty);
	}

	public List<String> getPinId(String opId, String price, String qty) {
		// Uses the same selection and order as getPinNumber, so the two calls return the same pins
		// in the same order while the stock is unchanged.
		return column("SELECT pin_id" + FRESH_PINS + " ORDER BY _id LIMIT CAST(? AS INTEGER)", opId, price, qty);
	}

	public void pinstatusUpdate(String pin) {
		// Matches on the pin value, so every row holding that pin is marked used.
		getWritableDatabase().execSQL("UPDATE pins SET status = 'used' WHERE pin = ?", new Object[]{pin});
	}

	public List<String> getUsedPinSerialList() {
		return column("SELECT serial FROM pins WHERE status = 'used' ORDER BY _id");
	}

	public String getUsedPinSerial() {
		// E.g. "S1,S2"; "" when no pin is marked used.
		return TextUtils.join(",", getUsedPinSerialList());
	}

	public void deleteSoldPin(String serial) {
		// Removes the pin by serial whatever its status.
		getWritableDatabase().execSQL("DELETE FROM pins WHERE serial = ?", new Object[]{serial});
	}

	public void DeletePinTableApp() {
		clear("pins");
	}

	// ---- reprint ----

	public void setRePrintPins(String pin, String serial, String batch, String instruction, String validity,
							   String ussd, String date, String voucherUrl, String price) {
		insert("reprint_pins", Arrays.asList(pin, serial, batch, instruction, validity, ussd, date, voucherUrl, price));
	}

	public List<List<String>> getReprintPinsList() {
		return rows("SELECT * FROM reprint_pins ORDER BY _id");
	}

	public void deletReprintTable() {
		clear("reprint_pins");
	}

	// ---- purchase orders ----

	public void setTempUserOrder(List<String> values) {
		insert("temp_user_order", values);
	}

	public List<String> getTempUserOrderID(String orderNo) {
		// These _id values are what setTempUserOrderDetail stores as temp_order_id.
		return column("SELECT _id FROM temp_user_order WHERE order_no = ? ORDER BY _id", orderNo);
	}

	/** Header rows of a saved temporary order (for its preview). */
	public List<List<String>> getTempUserOrder(String orderNo) {
		return rows("SELECT * FROM temp_user_order WHERE order_no = ? ORDER BY _id", orderNo);
	}

	public void setTempUserOrderDetail(List<String> values) {
		insert("temp_user_order_detail", values);
	}

	/** Detail rows of a temporary order header (_id from getTempUserOrderID). */
	public List<List<String>> getTempUserOrderDetail(String tempOrderId) {
		return rows("SELECT * FROM temp_user_order_detail WHERE temp_order_id = ? ORDER BY _id", tempOrderId);
	}

	public void deleteTempUserOrder() {
		clear("temp_user_order");
		// Headers and details are cleared together in separate deletes, not in one transaction.
		clear("temp_user_order_detail");
	}

	public void setUserOrderDetail(List<String> values) {
		// A null or empty list writes nothing.
		if (values != null && !values.isEmpty()) insert("user_order_detail", values);
	}

	public void UpdateUserOrder(String id, List<String> values) {
		// values must be [status, order_number, download_status]; id is the local _id.
		getWritableDatabase().execSQL("UPDATE user_order SET status = ?, order_number = ?, download_status = ? WHERE _id = ?",
				new Object[]{values.get(0), values.get(1), values.get(2), id});
	}

	// ---- notifications: row [record_id, title, message, url, status, created] ----

	/** Keeps a fetched notification [record_id, title, message, url, created] as "unread" (a read one stays read). */
	public void setNotification(List<String> v) {
		// record_id is the key, so fetching again keeps the stored row, including its read status,
		// and ignores the new text; v holds five values and status is always set as 'unread'.
		getWritableDatabase().execSQL("INSERT OR IGNORE INTO notifications (record_id, title, message, url, status, created) VALUES (?, ?, ?, ?, 'unread', ?)",
				new Object[]{v.get(0), v.get(1), v.get(2), v.get(3), v.get(4)});
	}

	public List<List<String>> getNotification() {
		// Newest first by the created text, then by insertion order for equal dates.
		return rows("SELECT record_id, title, message, url, status, created FROM notifications ORDER BY created DESC, rowid DESC");
	}

	public void editNotification(String recordId) {
		// An unknown record_id changes nothing.
		getWritableDatabase().execSQL("UPDATE notifications SET status = 'read' WHERE record_id = ?", new Object[]{recordId});
	}

	public void deleteAllNotifications() {
		clear("notifications");
	}

	// ---- single values ----

	public void setCreditBalance(String balance) {
		setSetting("credit", balance);
	}

	public String getcreditlimit() {
		return setting("credit");
	}

	/** "1" = USB printer, "2" = Bluetooth printer, "" = not set. */
	public void setPrinterMode(String mode) {
		setSetting("printer_mode", mode);
	}

	public String getPrinterMode() {
		return setting("printer_mode");
	}

	public void setApp_pin(String pin, String flag) {
		// The PIN and its flag are written as two separate settings.
		setSetting("app_pin", pin);
		setSetting("app_pin_flag", flag);
	}

	public String[] getAppPin() {
		// [pin, flag], each "" when not set.
		return new String[]{setting("app_pin"), setting("app_pin_flag")};
	}

	/** "2" = network (GPRS) mode while the device has a data connection, "1" = SMS mode otherwise. */
	public String getMode() {
		// Decided on each call from the current connection, not stored.
		return isConnectingToInternet(context) ? "2" : "1";
	}

	public void ResetApp() {
		SQLiteDatabase db = getWritableDatabase();
		// Empties every table but keeps the schema, unlike onUpgrade, which drops and recreates.
		for (String[] t : TABLES) {
			db.delete(t[0], null, null);
		}
		db.delete("notifications", null, null);
		db.delete("settings", null, null);
	}

	// ---- device helpers ----

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean CheckNet(Context context) {
		return isConnectingToInternet(context);
	}

	public static void sendSMS(String number, String text, Context context) {
		try {
			SmsManager sms = SmsManager.getDefault();
			// Texts over one SMS's 160 septets are split and sent as a multipart message; shorter
			// ones go as one SMS.
			if (text.length() > SmsMessage.MAX_USER_DATA_SEPTETS) {
				ArrayList<String> parts;
				try {
					parts = sms.divideMessage(text);
				} catch (RuntimeException e) { // no telephony service to ask (e.g. a host without a modem)
					parts = new ArrayList<String>();
					// Fallback splitting into 153-character chunks, room for the part header: 200
					// characters give parts of 153 and 47.
					for (int i = 0; i < text.length(); i += SmsMessage.MAX_USER_DATA_SEPTETS_WITH_HEADER) {
						parts.add(text.substring(i, Math.min(text.length(), i + SmsMessage.MAX_USER_DATA_SEPTETS_WITH_HEADER)));
					}
				}
				sms.sendMultipartTextMessage(number, null, parts, null, null);
			} else {
				sms.sendTextMessage(number, null, text, null, null);
			}
		} catch (Exception e) {
			// A failure is only logged; the caller is not told.
			Log.e("DatabaseHandler", "SMS not sent", e);
		}
	}

	/** A stable, URL-safe id of this device. */
	public String deviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Non-alphanumerics are stripped so the id can go into a URL as it stands.
		if (id != null) id = id.replaceAll("[^A-Za-z0-9]", "");
		if (TextUtils.isEmpty(id)) {
			// Without a usable Android id, a random UUID without dashes is made once and kept in
			// preferences, so later calls return the same value.
			SharedPreferences prefs = context.getSharedPreferences("DEVICE_PREF", Context.MODE_PRIVATE);
			id = prefs.getString("device_id", "");
			if (id.equals("")) {
				id = UUID.randomUUID().toString().replace("-", "");
				// commit writes the value synchronously before the id is returned.
				prefs.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	/** A random number in [start, end]. */
	public static long createRandomInteger(int start, long end, Random random) {
		// nextDouble is in [0, 1), so the offset is truncated into [0, end - start]; start 1000
		// and end 9999 give 9000 * d, i.e. 0 to 8999, so the result falls between 1000 and 9999.
		return start + (long) ((end - start + 1) * random.nextDouble());
	}

	/** 16 random characters of [A-Z0-9]. */
	public String randomAlphaNumeric() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			// Each of the 16 characters is drawn from the 36 symbols with equal chance.
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
