// Stand-in for the app's backend (not available): an in-memory HTTP server on com.sun.net.httpserver, seeded from seed.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import utils.MCrypt;

/**
 * The app's backend. Every answer is HTTP 200; the endpoint is the last path segment, its
 * parameters come from the query string and from a form-encoded body (passwords from the body alone). State lives in memory (a copy of seed.json)
 * and {@code /reset} restores it. {@link #sms} is the SMS gateway behind the VMN ({@code /sms_gateway?from=&body=}).
 * Start alone: {@code java -cp <classes>:<android-all jar> server.StubServer 8080}.
 */
public class StubServer {
    private final HttpServer http;
    private JSONObject st;
    private int counter;

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on http://localhost:" + s.http.getAddress().getPort() + "/");
    }

    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    private StubServer(int port) throws Exception {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        http.start();
    }

    /** Stops answering on its port. */
    public void stop() {
        http.stop(0);
    }

    /** Restores the seed state from seed.json (the build copies it beside this class). */
    private synchronized void reset() throws Exception {
        st = new JSONObject(new String(readAll(StubServer.class.getResourceAsStream("seed.json")), "UTF-8"));
        counter = 100000;
        JSONArray pins = new JSONArray();
        JSONArray stock = st.getJSONArray("stock");
        for (int i = 0; i < stock.length(); i++) {
            JSONObject s = stock.getJSONObject(i);
            JSONObject op = find(st.getJSONArray("operators"), "id", s.getString("op"));
            for (int n = 0; n < s.getInt("count"); n++) {
                int k = pins.length() + 1;
                String pin = String.format(Locale.US, "%012d", (k * 982451653L + 314159265358L) % 1000000000000L);
                pins.put(new JSONObject().put("serial", "SN" + (700000 + k)).put("pin", pin)
                        .put("ussd", op.getString("ussd_code") + pin + "#").put("denomination", s.getString("denomination"))
                        .put("operator_id", s.getString("op")).put("batch", "B" + s.getString("op") + "-" + s.getString("denomination"))
                        .put("validity", op.getString("validity")).put("owner", s.getString("owner"))
                        .put("status", s.getString("owner").isEmpty() ? "stock" : "issued"));
            }
        }
        st.put("pins", pins).put("orders", new JSONObject()).put("outbox", new JSONArray()).put("purchase_orders", new JSONArray());
    }

    private void handle(HttpExchange ex) {
        String type = "application/json";
        byte[] out;
        try {
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            p.remove("pass"); // passwords count only from the body, never from a URL
            p.remove("password");
            parse(new String(readAll(ex.getRequestBody()), "UTF-8"), p);
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1);
            if (name.equals("logo")) {
                type = "image/png";
                out = Base64.getDecoder().decode(st.getJSONObject("logos").optString(p.get("id"), st.getJSONObject("logos").getString("1")));
            } else if (name.equals("pins_csv")) {
                type = "text/csv";
                out = pinsCsv(p.get("poskey"), p.get("op")).getBytes("UTF-8");
            } else if (name.equals("sms_gateway")) {
                type = "text/plain";
                out = sms(p.get("from"), p.get("body")).getBytes("UTF-8");
            } else {
                out = answer(name, p, base).getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = arr(fail("Server error: " + e)).getBytes();
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized String answer(String name, Map<String, String> p, String base) throws Exception {
        String username = p.containsKey("username") ? p.get("username") : "";
        String pass = p.containsKey("pass") ? p.get("pass") : p.get("password");
        JSONObject u = find(st.getJSONArray("users"), "username", username);
        boolean auth = u != null && u.getString("password").equals(pass);
        switch (name) {
            case "reset":
                reset();
                return arr(ok("reset"));
            case "login":
                if (!auth) return arr(fail("Invalid username or password"));
                JSONObject user = new JSONObject();
                for (String k : new String[]{"id", "username", "membership_plan_id", "user_parent_id", "email", "name",
                        "firm_name", "icon", "pos_key", "mobile", "currency", "address", "is_pos_user"}) user.put(k, u.get(k));
                return arr(ok(new JSONObject().put("User", user).put("Group", new JSONObject().put("is_sales_mngr", u.get("is_sales_mngr"))))
                        .put("REDIR", u.has("otp") ? "OTP" : ""));
            case "login_otp_verify":
                if (!auth) return arr(fail("Invalid username or password"));
                return arr(u.optString("otp").equals(p.get("otp")) ? ok("OTP verified") : fail("Invalid OTP"));
            case "forgot_password":
                if (u == null) return arr(fail("Username not found"));
                st.getJSONArray("outbox").put(new JSONObject().put("to", u.get("mobile")).put("text", "Password reset requested"));
                return arr(ok("Your password has been sent to the registered mobile ending " + u.getString("mobile").substring(4)));
            case "set_pos_key":
                if (!auth) return arr(fail("Invalid username or password").put("poskey", ""));
                if ("1".equals(p.get("reset"))) {
                    u.put("new_key", true);
                    return arr(ok("POS key reset").put("RESPONSE", true));
                }
                if (u.getBoolean("new_key")) u.put("pos_key", "PK" + u.get("id") + "-" + (++counter));
                return arr(new JSONObject().put("RESPONSE", !u.getBoolean("new_key")).put("poskey", u.get("pos_key")));
            case "change_password":
                if (!auth) return arr(fail("Old password is incorrect"));
                String np = p.get("newpass");
                if (np == null || np.isEmpty() || np.contains(" ")) return arr(fail("Invalid new password"));
                u.put("password", np).put("new_key", false);
                return arr(ok("Password changed successfully").put("RESPONSE", true));
            case "user_detail": {
                if (!auth) return arr(fail("Invalid username or password"));
                JSONArray res = new JSONArray();
                JSONArray cs = u.getJSONArray("customers");
                for (int i = 0; i < cs.length(); i++) {
                    JSONObject c = find(st.getJSONArray("users"), "id", cs.getString(i));
                    JSONObject cu = new JSONObject();
                    for (String k : new String[]{"id", "username", "name", "firm_name", "mobile", "email", "pos_key", "membership_plan_id"}) cu.put(k, c.get(k));
                    res.put(new JSONObject().put("User", cu).put("Operator", customerOperators(c)));
                }
                return arr(ok(res));
            }
            case "balance":
                return arr(auth ? ok(money(u.getDouble("balance"))) : fail("Invalid username or password"));
            case "over_due": {
                JSONArray res = new JSONArray();
                JSONArray dues = st.getJSONArray("dues");
                for (int i = 0; i < dues.length(); i++) {
                    JSONObject d = dues.getJSONObject(i);
                    if (!d.getString("sm_id").equals(p.get("user_id")) || d.getDouble("amount") <= 0) continue;
                    JSONObject c = find(st.getJSONArray("users"), "id", d.getString("user_id"));
                    JSONObject sm = find(st.getJSONArray("users"), "id", d.getString("sm_id"));
                    res.put(new JSONObject().put("OverdueFund", new JSONObject().put("id", d.get("id")).put("user_id", d.get("user_id"))
                                    .put("amount", money(d.getDouble("amount"))).put("collectable_amount", money(d.getDouble("collectable_amount")))
                                    .put("due_date", d.get("due_date")).put("order_number", d.get("order_number")))
                            .put("SalesManager", new JSONObject().put("name", sm.get("name")).put("id", sm.get("id")))
                            .put("User", new JSONObject().put("name", c.get("name")).put("username", c.get("username"))));
                }
                return arr(res.length() > 0 ? ok(res) : fail("No over due found"));
            }
            case "vmn": {
                JSONArray res = new JSONArray();
                JSONArray v = st.getJSONArray("vmn");
                for (int i = 0; i < v.length(); i++) res.put(new JSONObject(v.getJSONObject(i).toString()));
                return arr(ok(res));
            }
            case "config":
                return arr(ok(st.getJSONObject("config")));
            case "operator_denomination": {
                JSONArray res = new JSONArray();
                JSONArray ops = st.getJSONArray("operators");
                for (int i = 0; i < ops.length(); i++) {
                    JSONObject o = ops.getJSONObject(i);
                    JSONObject op = new JSONObject();
                    for (String k : new String[]{"id", "title", "code", "ussd_code", "instruction", "commission", "status", "sort_order",
                            "mobile_min_length", "mobile_max_length"}) op.put(k, o.get(k));
                    op.put("logo", base + "logo?id=" + o.get("id"));
                    JSONArray dn = new JSONArray();
                    JSONArray ds = o.getJSONArray("denominations");
                    for (int j = 0; j < ds.length(); j++) {
                        dn.put(new JSONObject().put("id", ds.getJSONObject(j).get("id")).put("operator_id", o.get("id")).put("title", o.get("title"))
                                .put("denomination", ds.getJSONObject(j).get("denomination")).put("image", base + "logo?id=" + o.get("id")));
                    }
                    res.put(new JSONObject().put("Operator", op).put("Denomination", dn));
                }
                return ok(res).toString();
            }
            case "get_pins": {
                JSONObject owner = find(st.getJSONArray("users"), "pos_key", p.get("poskey"));
                JSONArray order = new JSONArray(); // one order for each operator of the pins issued to the owner
                for (int i = 0; owner != null && i < st.getJSONArray("operators").length(); i++) {
                    String op = st.getJSONArray("operators").getJSONObject(i).getString("id"), id = "ORD" + owner.get("id") + "-" + op;
                    if (pinsCsv(p.get("poskey"), op).split("\n").length < 2) continue;
                    order.put(new JSONObject().put("RESPONSE", "true").put("ORDER_ID", id).put("FILE_PATH", base + "pins_csv?poskey=" + owner.get("pos_key") + "&op=" + op));
                    if (!st.getJSONObject("orders").has(id)) st.getJSONObject("orders").put(id, "Pending");
                }
                return new JSONArray().put(new JSONObject().put("ORDER", order)).toString();
            }
            case "update_pins_status": {
                JSONObject owner = find(st.getJSONArray("users"), "pos_key", p.get("poskey"));
                String s = p.containsKey("string") ? p.get("string").trim() : "";
                if (s.equals("Approved") || s.equals("Installed")) {
                    if (owner != null) st.getJSONObject("orders").put(p.containsKey("order_id") ? p.get("order_id") : "ORD" + owner.get("id"), s);
                    return arr(ok("Order " + s).put("RESPONSE", true));
                }
                if (owner == null) return arr(fail("Invalid POS key"));
                int n = 0;
                for (String serial : s.split(",")) {
                    JSONObject pin = find(st.getJSONArray("pins"), "serial", serial.trim());
                    if (pin != null && owner != null && pin.getString("owner").equals(owner.getString("username")) && !pin.getString("status").equals("sold")) {
                        pin.put("status", "sold");
                        n++;
                    }
                }
                return arr(ok(n + " pins marked sold").put("RESPONSE", true));
            }
            case "gprs":
                if (!auth) return arr(fail("Invalid username or password"));
                return new JSONArray().put(command(u, p.containsKey("ace_msg") ? p.get("ace_msg") : "")).toString();
            case "downline_users": {
                if (!auth) return arr(fail("Invalid username or password"));
                JSONArray res = new JSONArray();
                JSONArray us = st.getJSONArray("users");
                for (int i = 0; i < us.length(); i++) {
                    JSONObject d = us.getJSONObject(i);
                    if (d.getString("user_parent_id").equals(u.getString("id")))
                        res.put(new JSONObject().put("username", d.get("username")).put("mobile", d.get("mobile")).put("name", d.get("name")));
                }
                return (res.length() > 0 ? arr(ok(res).put("RESPONSE", true)) : arr(fail("No downline users")));
            }
            case "notifications": {
                if (!auth) return arr(fail("Invalid username or password"));
                JSONArray res = new JSONArray();
                JSONArray ns = st.getJSONArray("notifications");
                for (int i = ns.length() - 1; i >= 0; i--) {
                    JSONObject n = ns.getJSONObject(i);
                    if (!n.getJSONArray("users").toString().contains("\"" + username + "\"")) continue;
                    res.put(new JSONObject().put("record_id", n.get("record_id")).put("title", n.get("title")).put("message", n.get("message"))
                            .put("url", n.get("url")).put("created", n.get("created")));
                }
                return arr(new JSONObject().put("RESPONSE", true).put("DATA", res));
            }
            case "topup":
                return arr(topup(u, auth, p));
            case "recent_topups": {
                if (!auth) return arr(fail("Invalid username or password"));
                JSONArray res = new JSONArray();
                JSONArray ts = st.getJSONArray("topups");
                for (int i = ts.length() - 1; i >= 0; i--) {
                    JSONObject t = ts.getJSONObject(i);
                    if (t.getString("username").equals(username))
                        res.put(new JSONObject().put("created", t.get("created")).put("mobile", t.get("mobile")).put("amount", t.get("amount")).put("status", t.get("status")));
                }
                return arr(ok(res));
            }
            case "purchase_order":
                if (!auth) return arr(fail("Invalid username or password"));
                if (!u.getJSONArray("customers").toString().contains("\"" + p.get("ucode") + "\"")) return arr(fail("Unknown customer"));
                if (new JSONArray(p.containsKey("details") ? p.get("details") : "[]").length() == 0) return arr(fail("The order has no lines"));
                JSONObject po = new JSONObject();
                for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().startsWith("pass")) po.put(e.getKey(), e.getValue());
                st.getJSONArray("purchase_orders").put(po);
                return arr(ok("Purchase order " + p.get("order_no") + " received"));
            case "purchase_orders": {
                if (!auth) return arr(fail("Invalid username or password"));
                JSONArray res = new JSONArray();
                JSONArray pos = st.getJSONArray("purchase_orders");
                for (int i = 0; i < pos.length(); i++) if (pos.getJSONObject(i).getString("username").equals(username)) res.put(pos.get(i));
                return arr(ok(res));
            }
            default:
                return arr(fail("Unknown request " + name));
        }
    }

    /** The ace_msg commands (SELL, DUE, AMT, SMS) done for user u; returns the answer's element 0. */
    private JSONObject command(JSONObject u, String msg) throws Exception {
        JSONObject cfg = st.getJSONObject("config");
        String[] t = msg.trim().split(" +");
        if (t.length < 3 || !t[0].equals(cfg.getString("key"))) return fail("Invalid request");
        String cmd = t[1];
        if (cmd.equalsIgnoreCase(cfg.getString("sell_keyword"))) {
            String[] qp = t[2].split(":");
            JSONObject op = find(st.getJSONArray("operators"), "id", qp.length > 1 ? qp[1].split("!")[0] : "");
            if (op == null) return fail("Unknown operator");
            JSONArray ds = op.getJSONArray("denominations");
            String[] q = qp[0].split("-", -1);
            if (q.length > ds.length()) return fail("Invalid quantities");
            int[] qty = new int[q.length];
            double total = 0;
            for (int i = 0; i < q.length; i++) {
                if (!q[i].isEmpty() && !q[i].matches("\\d{1,4}")) return fail("Invalid quantities");
                qty[i] = q[i].isEmpty() ? 0 : Integer.parseInt(q[i]);
                String d = ds.getJSONObject(i).getString("denomination");
                if (stock(op.getString("id"), d).length() < qty[i]) return fail("Not enough stock for " + op.get("title") + " " + d);
                total += qty[i] * Double.parseDouble(d);
            }
            if (total <= 0) return fail("No pin selected");
            if (u.getDouble("balance") < total) return fail("Insufficient balance");
            JSONArray res = new JSONArray();
            for (int i = 0; i < q.length; i++) {
                JSONArray s = stock(op.getString("id"), ds.getJSONObject(i).getString("denomination"));
                for (int k = 0; k < qty[i]; k++) {
                    JSONObject pin = s.getJSONObject(k).put("status", "sold").put("owner", u.get("username"));
                    res.put(new JSONObject().put("pin_number", pin.get("pin")).put("serial_number", pin.get("serial"))
                            .put("batch_number", pin.get("batch")).put("voucher_validity_in_days", pin.get("validity"))
                            .put("decimal_value", pin.get("denomination")));
                }
            }
            u.put("balance", u.getDouble("balance") - total);
            return ok(res);
        }
        if (cmd.equalsIgnoreCase(cfg.getString("due_keyword"))) {
            String[] a = t[2].split("-");
            JSONObject d = find(st.getJSONArray("dues"), "id", a[0]);
            if (d == null || !d.getString("sm_id").equals(u.getString("id"))) return fail("Over due not found");
            double amt = a.length > 1 ? number(a[1]) : -1;
            if (amt <= 0 || amt > d.getDouble("amount")) return fail("Invalid amount");
            d.put("amount", d.getDouble("amount") - amt).put("collectable_amount", Math.max(0, d.getDouble("collectable_amount") - amt));
            u.put("balance", u.getDouble("balance") - amt);
            return ok("Collected " + money(amt) + " for " + d.get("order_number") + ". Due now " + money(d.getDouble("amount")));
        }
        if (cmd.equalsIgnoreCase(cfg.getString("amt_keyword"))) {
            JSONObject to = find(st.getJSONArray("users"), "username", t[2]);
            if (to == null) to = find(st.getJSONArray("users"), "mobile", t[2]);
            double amt = t.length > 3 ? number(t[3]) : -1;
            if (to == null || to == u) return fail("Unknown receiver " + t[2]);
            if (amt <= 0) return fail("Invalid amount");
            if (u.getDouble("balance") < amt) return fail("Insufficient balance");
            u.put("balance", u.getDouble("balance") - amt);
            to.put("balance", to.getDouble("balance") + amt);
            return ok("Transferred " + money(amt) + " to " + to.get("username") + ". Your balance " + money(u.getDouble("balance")));
        }
        if (cmd.equalsIgnoreCase(cfg.getString("sms_keyword"))) {
            if (t.length < 4 || !t[2].matches("\\d{6,15}")) return fail("Invalid mobile number");
            StringBuilder text = new StringBuilder();
            String[] ids = new String(new MCrypt().decrypt(t[3])).split("\\|");
            for (String id : ids) {
                JSONObject pin = find(st.getJSONArray("pins"), "serial", id);
                if (pin == null || !pin.getString("owner").equals(u.getString("username"))) return fail("Unknown pin " + id);
            }
            for (String id : ids) {
                JSONObject pin = find(st.getJSONArray("pins"), "serial", id).put("status", "sold");
                text.append(pin.get("denomination")).append(": ").append(pin.get("ussd")).append(" ");
            }
            st.getJSONArray("outbox").put(new JSONObject().put("to", t[2]).put("text", text.toString().trim()));
            return ok(ids.length + " voucher(s) sent to " + t[2]);
        }
        return fail("Unknown command " + cmd);
    }

    private JSONObject topup(JSONObject u, boolean auth, Map<String, String> p) throws Exception {
        JSONObject r = new JSONObject().put("tls_id", "").put("ls_id", "").put("recharge_status_res", "Fail").put("mno_resp", "");
        JSONObject op = find(st.getJSONArray("operators"), "id", p.get("operator_id"));
        String mobile = p.containsKey("mobile") ? p.get("mobile") : "";
        double amt = number(p.get("amount"));
        String err = !auth ? "Invalid username or password" : op == null ? "Unknown operator"
                : !mobile.matches("\\d+") || mobile.length() < op.getInt("mobile_min_length") || mobile.length() > op.getInt("mobile_max_length") ? "Invalid mobile number"
                : amt <= 0 ? "Invalid amount" : u.getDouble("balance") < amt ? "Insufficient balance" : null;
        if (err != null) return r.put("RESPONSE", "false").put("RESPONSE_MSG", err);
        u.put("balance", u.getDouble("balance") - amt);
        counter++;
        st.getJSONArray("topups").put(new JSONObject().put("username", u.get("username")).put("mobile", mobile).put("amount", money(amt))
                .put("status", "Success").put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
        return r.put("RESPONSE", "true").put("RESPONSE_MSG", "Top-up of " + money(amt) + " to " + mobile + " done. Balance " + money(u.getDouble("balance")))
                .put("tls_id", "TLS" + counter).put("ls_id", "LS" + counter).put("recharge_status_res", "Success")
                .put("mno_resp", op.get("title") + ": recharge of " + money(amt) + " successful");
    }

    /**
     * The SMS gateway: takes an SMS body sent to the VMN by fromMobile, does the command and returns the reply SMS text.
     * LOGIN answers hex(MCrypt("Y|msg")) or hex(MCrypt("N|msg")); the balance text, AMT, DUE and others answer plain text.
     */
    private synchronized String sms(String fromMobile, String body) {
        try {
            JSONObject cfg = st.getJSONObject("config");
            String text = body == null ? "" : body.trim();
            if (text.matches("([0-9a-f]{32})+")) text = new String(new MCrypt().decrypt(text));
            String[] t = text.split(" +");
            if (t.length > 2 && t[1].equalsIgnoreCase(cfg.getString("login_keyword"))) {
                String[] up = new String(new MCrypt().decrypt(t[2])).split(" ");
                JSONObject u = find(st.getJSONArray("users"), "username", up[0]);
                String reply = !t[0].equals(cfg.getString("key")) ? "N|Invalid request"
                        : u != null && up.length > 1 && u.getString("password").equals(up[1]) ? "Y|Welcome " + u.get("name")
                        : "N|Invalid username or password";
                return MCrypt.bytesToHex(new MCrypt().encrypt(reply));
            }
            JSONObject u = null;
            String from = fromMobile == null ? "" : fromMobile.replaceAll("\\D", "");
            JSONArray us = st.getJSONArray("users");
            for (int i = 0; i < us.length(); i++) {
                if (!from.isEmpty() && from.endsWith(us.getJSONObject(i).getString("mobile"))) u = us.getJSONObject(i);
            }
            if (u == null) return "Unknown sender";
            if (text.equalsIgnoreCase(cfg.getString("balance_sms")))
                return "Your balance is " + money(u.getDouble("balance")) + " " + u.get("currency");
            JSONObject r = command(u, text);
            return r.get("RESPONSE_MSG") instanceof JSONArray ? r.getJSONArray("RESPONSE_MSG").length() + " voucher(s) issued" : r.getString("RESPONSE_MSG");
        } catch (Exception e) {
            return "Invalid request";
        }
    }

    /** The unsold pins issued to the POS with this key, pin and USSD encrypted; only operator op's unless op is null. */
    private synchronized String pinsCsv(String poskey, String op) throws Exception {
        StringBuilder sb = new StringBuilder("serial,pin,ussd,denomination,operator_id,batch,validity,pin_id\n");
        JSONObject owner = find(st.getJSONArray("users"), "pos_key", poskey);
        JSONArray pins = st.getJSONArray("pins");
        MCrypt m = new MCrypt();
        for (int i = 0; owner != null && i < pins.length(); i++) {
            JSONObject x = pins.getJSONObject(i);
            if (!x.getString("owner").equals(owner.getString("username")) || !x.getString("status").equals("issued")
                    || op != null && !x.getString("operator_id").equals(op)) continue;
            sb.append(x.get("serial")).append(',').append(MCrypt.bytesToHex(m.encrypt(x.getString("pin")))).append(',')
                    .append(MCrypt.bytesToHex(m.encrypt(x.getString("ussd")))).append(',').append(x.get("denomination")).append(',')
                    .append(x.get("operator_id")).append(',').append(x.get("batch")).append(',').append(x.get("validity")).append(',')
                    .append(x.get("serial")).append('\n');
        }
        return sb.toString();
    }

    private JSONArray customerOperators(JSONObject c) throws JSONException {
        JSONArray res = new JSONArray();
        JSONObject po = c.optJSONObject("po");
        JSONArray ops = st.getJSONArray("operators");
        for (int i = 0; po != null && i < ops.length(); i++) {
            JSONObject o = ops.getJSONObject(i);
            JSONObject s = po.optJSONObject(o.getString("id"));
            if (s == null) continue;
            JSONArray dn = new JSONArray();
            JSONArray ds = o.getJSONArray("denominations");
            for (int j = 0; j < ds.length(); j++) {
                dn.put(new JSONObject().put("id", ds.getJSONObject(j).get("id")).put("operator_id", o.get("id"))
                        .put("denomination", ds.getJSONObject(j).get("denomination"))
                        .put("min_request_quantity", s.get("min")).put("max_request_quantity", s.get("max")));
            }
            res.put(new JSONObject().put("Operator", new JSONObject().put("id", o.get("id")).put("title", o.get("title"))
                    .put("commission", s.get("commission"))).put("Denomination", dn));
        }
        return res;
    }

    private JSONArray stock(String op, String denomination) throws JSONException {
        JSONArray res = new JSONArray();
        JSONArray pins = st.getJSONArray("pins");
        for (int i = 0; i < pins.length(); i++) {
            JSONObject x = pins.getJSONObject(i);
            if (x.getString("status").equals("stock") && x.getString("operator_id").equals(op) && x.getString("denomination").equals(denomination)) res.put(x);
        }
        return res;
    }

    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < a.length(); i++) {
            if (value.equals(a.getJSONObject(i).optString(key, null))) return a.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject ok(Object msg) throws JSONException {
        return new JSONObject().put("RESPONSE", "true").put("RESPONSE_MSG", msg);
    }

    private static JSONObject fail(String msg) {
        try {
            return new JSONObject().put("RESPONSE", "false").put("RESPONSE_MSG", msg);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static String arr(JSONObject o) {
        return new JSONArray().put(o).toString();
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static void parse(String q, Map<String, String> p) throws Exception {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }
}
