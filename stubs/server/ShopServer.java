/*
 * Runs a single-process HTTP server whose handler reads query and form fields, picks or issues a
 * session token from the PHPSESSID cookie, and routes the path to a method that reads or changes
 * in-memory maps. start must run first: it loads codes, version and catalogue from the data folder
 * and zips each template folder into the file store under a length-plus-SHA-256 id before the
 * listener opens. Routing runs under the server's lock, as do the hooks smsCode, shipOrder and
 * setVersion, so a test can change state between requests. Accounts, carts, orders and works live
 * only in memory.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the shop's server, which can't be had: a small HTTP server on 127.0.0.1 that
 * answers every call of the app's RequestUtil from its own state (users, SMS codes, sessions,
 * addresses, cart lines, coupons, orders, works, a content-addressed file store) and from the data
 * folder (catalogue with prices, redeem codes, version, images, template folders zipped at start).
 */
public class ShopServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ID = "\\d+-[0-9a-f]{64}";
    private static final String USER_CALLS = "getAddressList|addAddress|editAddress|deleteAddress|getCartList|cartChange"
            + "|getDiscountList|addDiscount|createOrder|getOrderList|deleteOrder|getExpress|addWork|checkWork|getMineWorks|deleteWork";

    private final int port;
    private final File dataDir;
    private final String base;
    private HttpServer http;
    private int seq;

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();  // phone -> code
    private final Map<String, String> sessions = new HashMap<String, String>();  // token -> phone, "" = none
    private final Map<String, User> users = new HashMap<String, User>();         // phone -> user
    private final Map<String, String> social = new HashMap<String, String>();    // "type:openid" -> phone
    private final Map<String, JSONObject> works = new LinkedHashMap<String, JSONObject>(); // work json id -> work, in the order added
    private final Set<String> usedCodes = new HashSet<String>(); // "phone:code": each user redeems a code once
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>(); // binding -> entry
    private JSONObject codes;
    private JSONObject version;

    static class User {
        String phone, authname, phonecode;
        final List<JSONObject> addresses = new ArrayList<JSONObject>();
        final List<JSONObject> cart = new ArrayList<JSONObject>();
        final List<JSONObject> coupons = new ArrayList<JSONObject>();
        final List<JSONObject> orders = new ArrayList<JSONObject>();
    }

    public ShopServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
        this.base = "http://127.0.0.1:" + port + "/";
    }

    public static void main(String[] args) throws IOException {
        new ShopServer(18080, new File(args.length > 0 ? args[0] : "stubs/server/data")).start();
    }

    public synchronized void start() throws IOException {
        codes = JSON.parseObject(read("codes.json"));
        version = JSON.parseObject(read("version.json"));
        for (Object o : JSON.parseArray(read("catalogue.json"))) {
            JSONObject c = (JSONObject) o;
            File dir = new File(dataDir, "templates/" + c.getString("product"));
            byte[] zip = zip(dir);
            String id = zip.length + "-" + DigestUtils.sha256Hex(zip);
            files.put(id, zip);
            c.put("detail", id);
            c.put("type", JSON.parseObject(read("templates/" + c.getString("product") + "/main.json")).getString("type"));
            products.put(c.getString("binding"), c);
        }
        // Binds to the loopback address, so only the same machine can reach it; a backlog of 0
        // leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
        System.out.println("ShopServer on " + base);
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    // ---- test hooks ----

    /** The SMS code last issued for this phone (and not yet used), or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Marks an order as shipped: state 9, times set, a tracking number and a first express event. */
    public synchronized boolean shipOrder(String pid) {
        // No carrier is involved: the hook writes the state, waybill and a single express event
        // straight into the matching order, and getExpress later answers with that stored event.
        for (User u : users.values()) {
            for (JSONObject o : u.orders) {
                if (!o.getString("pid").equals(pid)) continue;
                String now = now();
                o.put("state", "9");
                if (o.getString("ptime").isEmpty()) o.put("ptime", now);
                if (o.getString("ctime").isEmpty()) o.put("ctime", now);
                o.put("stime", now);
                for (Object d : o.getJSONArray("detail")) {
                    ((JSONObject) d).put("trans_method", "T" + pid); // the waybill number Express shows
                    ((JSONObject) d).put("trans_type", "stand-in");
                }
                JSONObject event = new JSONObject();
                event.put("context", "快件已揽收");
                event.put("time", now);
                JSONObject express = new JSONObject();
                express.put("state", "1");
                express.put("data", new JSONArray(Collections.<Object>singletonList(event)));
                o.put("express", express);
                return true;
            }
        }
        return false;
    }

    /** Changes the version that getVersion serves. */
    public synchronized void setVersion(int code, String name) {
        version.put("android_versionCode", String.valueOf(code));
        version.put("android_versionName", name);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (!path.startsWith("file/")) p.putAll(form(new String(body, "UTF-8")));
            Object r;
            synchronized (this) {
                String token = token(ex);
                setCookie(ex.getResponseHeaders(), "PHPSESSID=" + token + "; path=/");
                r = route(path, p, body, token);
            }
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = path.startsWith("img/") ? "image/png" : "application/octet-stream";
            } else if (r == null) {
                code = 404;
                out = "{\"status\":\"404\"}".getBytes("UTF-8");
            } else {
                out = (r instanceof String ? (String) r : JSON.toJSONString(r)).getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = "{\"status\":\"500\"}".getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The request's session token when this server issued it, else a new one. */
    private String token(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PHPSESSID") && sessions.containsKey(kv[1])) return kv[1];
            }
        }
        // A missing, foreign or unknown PHPSESSID gets a fresh 32-hex-digit token mapped to ""
        // (not signed in), and serve sets the cookie on every response either way.
        String t = random(16);
        sessions.put(t, "");
        return t;
    }

    /**
     * The JDK writes response header names as "Set-cookie"; the app's HttpConnector looks for
     * "Set-Cookie" case-sensitively, so the name goes into the header map as written.
     */
    @SuppressWarnings("unchecked")
    private static void setCookie(Headers h, String value) {
        try {
            Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
            Map<String, List<String>> map = (Map<String, List<String>>) u.getObject(h,
                    u.objectFieldOffset(Headers.class.getDeclaredField("map")));
            map.put("Set-Cookie", Collections.singletonList(value));
        } catch (Exception e) {
            h.set("Set-Cookie", value);
        }
    }

    /** Answers a JSONObject/JSONArray/String (JSON), byte[] (a file) or null (HTTP 404). */
    private Object route(String path, Map<String, String> p, byte[] body, String token) throws Exception {
        if (path.startsWith("file/")) return fileStore(path.substring(5), p, body);
        if (path.startsWith("img/")) return dataFile("img", path.substring(4));
        if (path.startsWith("download/")) return download(path.substring(9));
        User user = users.get(sessions.get(token));
        if (user != null && p.containsKey("sig") && p.containsKey("timestamp") && !signed(user, p)) return status("401");
        switch (path) {
            case "sms": return sms(p.get("mobile"));
            case "login": return login(p, token);
            case "fold": return fold();
            case "getBinding": return binding();
            case "getVersion": return version();
            case "getTetui": return banners();
            case "loadJson": return files.containsKey(p.get("id")) ? new String(files.get(p.get("id")), "UTF-8") : null;
            case "getPhotobooklist": return photobooklist();
            case "getPhotobooklistImage": case "getMugList": case "getMagazineList": case "getPhotoWalllist":
            case "getDeskCalendarlist": case "getRahmenlist": case "getPhotoprintList": case "getLomoCardList":
            case "getLightAlbumList": case "getMagnetAlbumList":
                return list(path);
        }
        if (!path.matches(USER_CALLS)) return null;
        if (user == null) return status("401");
        switch (path) {
            case "getAddressList": return list(user.addresses);
            case "addAddress": return saveAddress(user, p, null);
            case "editAddress": return saveAddress(user, p, find(user.addresses, "pid", p.get("pid")));
            case "deleteAddress": return status(user.addresses.remove(find(user.addresses, "pid", p.get("pid"))) ? "200" : "404");
            case "getCartList": return new JSONArray(new ArrayList<Object>(user.cart));
            case "cartChange": return cartChange(user, p.get("cart"));
            case "getDiscountList": return discounts(user);
            case "addDiscount": return addDiscount(user, p.get("pid"));
            case "createOrder": return createOrder(user, JSON.parseObject(p.get("order")));
            case "getOrderList": return list(user.orders);
            case "deleteOrder": return status(user.orders.remove(find(user.orders, "pid", p.get("tid"))) ? "200" : "404");
            case "getExpress": return express(user, p.get("trans_method"), p.get("trans_type"));
            case "addWork": return addWork(user, p.get("json"), p.get("fatherzip"));
            case "checkWork": return checkWork(user, p.get("json"));
            case "getMineWorks": return mineWorks(user);
            case "deleteWork": return deleteWork(user, p.get("json"));
        }
        return null;
    }

    /** sig = sha256 hex of authname + phonecode + the local time "yyyy-MM-dd HH:mm:ss" of timestamp (epoch seconds). */
    private static boolean signed(User user, Map<String, String> p) throws IOException {
        if (!p.get("timestamp").matches("\\d{1,12}")) return false;
        String time = time(Long.parseLong(p.get("timestamp")) * 1000);
        return DigestUtils.sha256Hex(user.authname + user.phonecode + time).equals(p.get("sig"));
    }

    // ---- file store, images, downloads ----

    private Object fileStore(String rest, Map<String, String> p, byte[] body) throws Exception {
        String id = p.get("id");
        if (rest.equals("check")) return status(files.containsKey(id) ? "200" : "404");
        if (rest.equals("upload")) {
            if (id == null || !id.equals(body.length + "-" + DigestUtils.sha256Hex(body))) return status("400");
            files.put(id, body);
            return status("200");
        }
        return files.get(rest);
    }

    private byte[] dataFile(String dir, String name) throws IOException {
        File f = new File(dataDir, dir + "/" + name);
        return name.contains("/") || name.contains("..") || !f.isFile() ? null : Files.readAllBytes(f.toPath());
    }

    private Object download(String name) throws IOException {
        for (Object url : versionUrls()) {
            if (url.toString().endsWith("/" + name)) return dataFile("", "update.apk");
        }
        return null;
    }

    private JSONArray versionUrls() {
        JSONArray urls = new JSONArray();
        for (Object channel : version.getJSONArray("channels")) {
            urls.add(base + "download/" + version.getString("apk") + "_" + version.getString("android_versionName") + "_" + channel + ".apk");
        }
        return urls;
    }

    // ---- account ----

    private JSONObject sms(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) return status("400");
        // Six digits, zero-padded, so a draw of 42 gives "000042"; a second request for the same
        // phone replaces the earlier code.
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(mobile, code);
        // No message goes to the phone: the code appears only on the console and through the
        // smsCode hook.
        System.out.println("ShopServer SMS code for " + mobile + ": " + code);
        return status("200");
    }

    private JSONObject login(Map<String, String> p, String token) {
        String openid = p.get("openid"), type = p.get("type");
        String phone;
        // Type 4 is the phone sign-in: openid carries the phone and access_token the SMS code,
        // which is removed once it matches, so each code works once. A first sign-in creates the
        // user with an authname from the shared counter and a random phonecode.
        if ("4".equals(type)) {
            String code = smsCodes.get(openid);
            if (code == null || !code.equals(p.get("access_token"))) return status("400");
            smsCodes.remove(openid);
            phone = openid;
            if (!users.containsKey(phone)) {
                User u = new User();
                u.phone = phone;
                u.authname = "u" + (++seq);
                u.phonecode = random(8);
                users.put(phone, u);
            }
            String second = p.get("secondid"), secondType = p.get("secondtype");
            if (second != null && !second.isEmpty() && Arrays.asList("1", "2", "3").contains(secondType)) {
                social.put(secondType + ":" + second, phone);
            }
        } else if (Arrays.asList("1", "2", "3").contains(type) && openid != null && !openid.isEmpty()) {
            // Types 1 to 3 succeed only for an openid that an earlier type 4 sign-in bound through
            // secondid and secondtype.
            phone = social.get(type + ":" + openid);
            if (phone == null) return status("404"); // not bound yet: the app opens Register
        } else {
            return status("400");
        }
        sessions.put(token, phone);
        User u = users.get(phone);
        JSONObject r = status("200");
        r.put("authname", u.authname);
        r.put("phonecode", u.phonecode);
        r.put("phone", u.phone);
        return r;
    }

    private JSONObject saveAddress(User user, Map<String, String> p, JSONObject a) {
        if (p.containsKey("pid") && a == null) return status("404");
        for (String k : Arrays.asList("name", "phone", "city", "detail")) {
            if (p.get(k) == null || p.get(k).trim().isEmpty()) return status("400");
        }
        if (a == null) {
            a = new JSONObject();
            a.put("pid", "a" + (++seq));
            user.addresses.add(a);
        }
        for (String k : Arrays.asList("name", "phone", "post", "city", "detail")) {
            a.put(k, p.get(k) == null ? "" : p.get(k));
        }
        return status("200");
    }

    // ---- cart ----

    /** Each line's num is a delta added to the line (pid, foldid); a line at 0 or less leaves the cart. */
    private JSONObject cartChange(User user, String cart) {
        JSONArray lines = JSON.parseArray(cart);
        if (lines == null || lines.isEmpty()) return status("400");
        for (Object o : lines) {
            JSONObject l = (JSONObject) o;
            String num = l.getString("num");
            if (num == null || !num.matches("-?\\d+") || !products.containsKey(l.getString("foldid"))) return status("400");
            if (!works.containsKey(l.getString("pid"))) return status("404");
        }
        for (Object o : lines) {
            JSONObject l = (JSONObject) o;
            JSONObject line = cartLine(user, l.getString("pid"), l.getString("foldid"));
            int num = Integer.parseInt(l.getString("num"));
            if (line == null) {
                if (num <= 0) continue;
                JSONObject w = works.get(l.getString("pid"));
                line = new JSONObject();
                line.put("pid", l.getString("pid"));
                line.put("foldid", l.getString("foldid"));
                line.put("num", "0");
                line.put("title", w.getString("title"));
                line.put("type", w.getString("type"));
                line.put("coverurl", w.getString("coverurl"));
                user.cart.add(line);
            }
            // The line's stored num is added to the delta: a line at 3 with num "-3" ends at 0 and
            // is removed, while an unknown line with a delta of 0 or less is skipped and never
            // created.
            num += Integer.parseInt(line.getString("num"));
            line.put("num", String.valueOf(num));
            line.put("page", l.getString("page"));
            if (num <= 0) user.cart.remove(line);
        }
        return status("200");
    }

    private JSONObject cartLine(User user, String pid, String foldid) {
        for (JSONObject l : user.cart) {
            if (l.getString("pid").equals(pid) && l.getString("foldid").equals(foldid)) return l;
        }
        return null;
    }

    // ---- coupons ----

    private JSONObject discounts(User user) {
        JSONObject r = list(user.coupons);
        r.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        return r;
    }

    private JSONObject addDiscount(User user, String code) {
        JSONObject c = code == null ? null : codes.getJSONObject(code);
        if (c == null || !usedCodes.add(user.phone + ":" + code)) return status("400");
        long now = System.currentTimeMillis();
        JSONObject d = new JSONObject();
        d.put("pid", "d" + (++seq));
        d.put("price", c.getString("price"));
        d.put("condition", c.getString("condition"));
        d.put("type", c.getString("type"));
        d.put("state", "11");
        d.put("stime", time(now));
        // The end time is days after now in milliseconds, e.g. days "7" gives 7 x 86400000 ms, one
        // week later.
        d.put("etime", time(now + Long.parseLong(c.getString("days")) * 86400000L));
        user.coupons.add(d);
        return status("200");
    }

    // ---- orders ----

    /** Prices in fen: (ubase + upage) x m per line (x pages for photo prints), plus trans, less the coupon. */
    private JSONObject createOrder(User user, JSONObject order) throws Exception {
        if (order == null || find(user.addresses, "pid", order.getString("addrid")) == null) return status("400");
        JSONArray lines = order.getJSONArray("detail");
        String trans = order.getString("trans");
        if (lines == null || lines.isEmpty() || !("0".equals(trans) || "15".equals(trans))) return status("400");
        Map<String, Long> byType = new HashMap<String, Long>();
        long goods = 0;
        JSONArray detail = new JSONArray();
        for (Object o : lines) {
            JSONObject l = (JSONObject) o;
            JSONObject w = works.get(l.getString("cid"));
            JSONObject fold = products.get(l.getString("foldid"));
            String m = l.getString("m");
            if (w == null || fold == null || m == null || !m.matches("[1-9]\\d*")) return status("400");
            // With ubase 500, upage 100 and m 2 a line costs 1200 fen; a photoprint work whose
            // stored JSON has 10 detail pages costs 12000.
            long price = (Long.parseLong(fold.getString("ubase")) + Long.parseLong(fold.getString("upage"))) * Long.parseLong(m);
            if ("photoprint".equals(w.getString("type"))) {
                JSONArray pages = JSON.parseObject(new String(files.get(w.getString("cid")), "UTF-8")).getJSONArray("detail");
                price *= pages == null ? 0 : pages.size();
            }
            goods += price;
            Long t = byType.get(w.getString("type"));
            byType.put(w.getString("type"), (t == null ? 0 : t) + price);
            JSONObject d = new JSONObject();
            d.put("pid", w.getString("cid"));
            d.put("type", w.getString("type"));
            d.put("coverurl", w.getString("coverurl"));
            d.put("trans_method", "");
            d.put("trans_type", "");
            detail.add(d);
        }
        String discountId = order.getString("discountid");
        JSONObject coupon = null;
        if (discountId != null && !discountId.isEmpty()) {
            coupon = find(user.coupons, "pid", discountId);
            // etime and now() share the "yyyy-MM-dd HH:mm:ss" format, so comparing the strings
            // compares the times.
            if (coupon == null || !"11".equals(coupon.getString("state")) || coupon.getString("etime").compareTo(now()) < 0) return status("400");
            Long eligible = "all".equals(coupon.getString("type")) ? Long.valueOf(goods) : byType.get(coupon.getString("type"));
            if (eligible == null || eligible < Long.parseLong(coupon.getString("condition"))) return status("400");
            goods = Math.max(0, goods - Long.parseLong(coupon.getString("price")));
            coupon.put("state", "12");
        }
        for (Object o : lines) {
            JSONObject l = (JSONObject) o;
            user.cart.remove(cartLine(user, l.getString("cid"), l.getString("foldid")));
        }
        JSONObject r = new JSONObject();
        r.put("pid", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++seq));
        r.put("price", String.valueOf(goods));
        // trans arrives in yuan, either 0 or 15, and is stored in fen, so "15" becomes "1500".
        r.put("trans", String.valueOf(Long.parseLong(trans) * 100));
        r.put("state", "4");
        r.put("otime", now());
        r.put("ptime", "");
        r.put("ctime", "");
        r.put("stime", "");
        r.put("addrid", order.getString("addrid"));
        r.put("discountid", discountId == null ? "" : discountId);
        r.put("detail", detail);
        // New orders go to the front, so getOrderList lists the newest first.
        user.orders.add(0, r);
        JSONObject s = status("200");
        s.put("pid", r.getString("pid"));
        return s;
    }

    private JSONObject express(User user, String method, String number) {
        for (JSONObject o : user.orders) {
            JSONObject e = o.getJSONObject("express");
            JSONObject d = o.getJSONArray("detail").getJSONObject(0);
            if (e != null && d.getString("trans_method").equals(method) && d.getString("trans_type").equals(number)) {
                JSONObject r = status("200");
                // No courier is queried: name and phone are fixed, and list is the express event
                // that shipOrder stored.
                r.put("name", "示例快递");
                r.put("phone", "400-000-0000");
                r.put("list", e.toJSONString());
                return r;
            }
        }
        return status("404");
    }

    // ---- works ----

    /** Registers the uploaded work JSON (file id) as a work of this user. */
    private JSONObject addWork(User user, String json, String fatherzip) throws Exception {
        if (json == null || !files.containsKey(json)) return status("404");
        JSONObject doc = JSON.parseObject(new String(files.get(json), "UTF-8"));
        JSONObject old = works.get(json);
        if (old != null && !old.getString("owner").equals(user.phone)) return status("400");
        JSONObject product = products.get(doc.getString("binding"));
        String title = doc.getString("name");
        if (title == null || title.isEmpty()) title = product == null ? doc.getString("type") : product.getString("title");
        JSONObject w = new JSONObject();
        w.put("cid", json);
        w.put("type", doc.getString("type"));
        w.put("title", title);
        w.put("coverurl", cover(doc, product));
        w.put("is_check", old == null ? "0" : old.getString("is_check"));
        w.put("fatherzip", fatherzip == null ? "" : fatherzip);
        w.put("owner", user.phone);
        works.put(json, w);
        return status("200");
    }

    /** Checks that every photo the work names by file id is in the store; then the work is checked. */
    private JSONObject checkWork(User user, String json) throws Exception {
        JSONObject w = works.get(json);
        if (w == null || !w.getString("owner").equals(user.phone)) return status("404");
        List<String> ids = new ArrayList<String>();
        collectImages(JSON.parse(new String(files.get(json), "UTF-8")), ids);
        for (String id : ids) {
            if (!files.containsKey(id)) return status("400");
        }
        w.put("is_check", "1");
        return status("200");
    }

    private static void collectImages(Object node, List<String> ids) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            String src = o.getString("image_src");
            if ("image".equals(o.getString("type")) && src != null && src.matches(ID)) ids.add(src);
            for (Object v : o.values()) collectImages(v, ids);
        } else if (node instanceof JSONArray) {
            for (Object v : (JSONArray) node) collectImages(v, ids);
        }
    }

    private String cover(JSONObject doc, JSONObject product) {
        List<Object> candidates = new ArrayList<Object>();
        candidates.add(doc.getString("coverurl"));
        if (doc.getJSONArray("thumbs") != null) candidates.addAll(doc.getJSONArray("thumbs"));
        for (Object c : candidates) {
            if (c != null && files.containsKey(c.toString())) return "file/" + c;
        }
        return img(product == null ? "detail" : product.getString("product"));
    }

    private JSONObject mineWorks(User user) {
        JSONArray list = new JSONArray();
        for (JSONObject w : works.values()) {
            if (!w.getString("owner").equals(user.phone)) continue;
            JSONObject item = new JSONObject();
            for (String k : Arrays.asList("cid", "coverurl", "is_check", "title", "type")) item.put(k, w.get(k));
            list.add(item);
        }
        JSONObject r = status("200");
        r.put("list", list);
        return r;
    }

    private JSONObject deleteWork(User user, String json) {
        JSONObject w = works.get(json);
        if (w == null || !w.getString("owner").equals(user.phone)) return status("404");
        works.remove(json);
        return status("200");
    }

    // ---- catalogue ----

    private JSONObject fold() {
        JSONObject list = new JSONObject(new LinkedHashMap<String, Object>());
        for (JSONObject c : products.values()) {
            JSONObject f = new JSONObject();
            f.put("foldid", c.getString("binding"));
            for (String k : Arrays.asList("title", "ubase", "upage", "minpage", "maxpage", "type", "num")) f.put(k, c.getString(k));
            list.put(c.getString("binding"), f);
        }
        JSONObject r = status("200");
        r.put("list", list);
        return r;
    }

    private JSONObject binding() {
        JSONObject r = new JSONObject(new LinkedHashMap<String, Object>());
        for (JSONObject c : products.values()) r.put(c.getString("binding"), c.getString("title"));
        return r;
    }

    private JSONObject version() {
        JSONObject r = new JSONObject();
        for (String k : Arrays.asList("android_versionCode", "android_versionName", "android_force", "android_info")) r.put(k, version.get(k));
        r.put("android_urls", versionUrls());
        return r;
    }

    private JSONArray banners() {
        JSONArray r = new JSONArray();
        for (JSONObject c : products.values()) {
            if (!c.getBooleanValue("banner")) continue;
            JSONObject info = new JSONObject();
            info.put("name", c.getString("name"));
            info.put("detail", c.getString("detail"));
            info.put("imgurl", img(c.getString("product")));
            info.put("binding", c.getString("binding"));
            JSONObject t = new JSONObject();
            t.put("type", c.getString("type"));
            t.put("imgurl", img(c.getString("product")));
            t.put("imgurl_big", img(c.getString("product")));
            t.put("info", info.toJSONString());
            r.add(t);
        }
        return r;
    }

    /** The product list named by the call: entries as DetailsBean, grouped as ListModel1, or ListModel (photo wall). */
    private JSONArray list(String name) {
        JSONArray r = new JSONArray();
        for (JSONObject c : products.values()) {
            if (!c.getString("list").equals(name)) continue;
            JSONObject bean = new JSONObject();
            bean.put("name", c.getString("name"));
            bean.put("imgurl", img(c.getString("product")));
            bean.put("detail", c.getString("detail"));
            bean.put("binding", c.getString("binding"));
            bean.put("content", new JSONArray(Arrays.<Object>asList(img(c.getString("product")), img("detail"))));
            bean.put("info", name.equals("getPhotoWalllist") ? c.getJSONObject("info") : c.getJSONObject("info").toJSONString());
            if (Arrays.asList("getPhotobooklistImage", "getMugList", "getMagazineList").contains(name)) {
                JSONObject group = new JSONObject();
                group.put("imgurl", bean.getString("imgurl"));
                group.put("details", new JSONArray(Collections.<Object>singletonList(bean)));
                bean = group;
            }
            r.add(bean);
        }
        return r;
    }

    private JSONArray photobooklist() {
        JSONArray r = new JSONArray();
        for (Object o : list("getPhotobooklistImage")) {
            JSONObject group = new JSONObject();
            JSONArray items = ((JSONObject) o).getJSONArray("details");
            group.put("name", items.getJSONObject(0).getString("name"));
            group.put("items", items);
            r.add(group);
        }
        return r;
    }

    // ---- helpers ----

    /** Image paths are relative: the app puts its image host in front of them. */
    private String img(String name) {
        return "img/" + name + ".png";
    }

    private static JSONObject status(String s) {
        JSONObject r = new JSONObject();
        r.put("status", s);
        return r;
    }

    private static JSONObject list(List<JSONObject> items) {
        JSONObject r = status("200");
        r.put("list", new JSONArray(new ArrayList<Object>(items)));
        return r;
    }

    private static JSONObject find(List<JSONObject> items, String key, String value) {
        for (JSONObject o : items) {
            if (o.getString(key).equals(value)) return o;
        }
        return null;
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static String now() {
        return time(System.currentTimeMillis());
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8");
    }

    /** The template folder as a zip with its files at the root; fixed entry times keep the id stable. */
    private static byte[] zip(File dir) throws IOException {
        String[] names = dir.list();
        Arrays.sort(names);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        for (String n : names) {
            ZipEntry e = new ZipEntry(n);
            e.setTime(946684800000L);
            zos.putNextEntry(e);
            zos.write(Files.readAllBytes(new File(dir, n).toPath()));
            zos.closeEntry();
        }
        zos.close();
        return bos.toByteArray();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** n random bytes as hex. */
    private static String random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return Hex.encodeHexString(b);
    }
}
