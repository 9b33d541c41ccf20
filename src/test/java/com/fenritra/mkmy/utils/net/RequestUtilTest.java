/*
 * Drives RequestUtil's calls against the ShopServer that Harness runs on the app's server address,
 * idling the main looper until each asynchronous answer lands in an AtomicReference. A reflective
 * post helper turns any four-argument call into its parsed JSON answer, so the login, address,
 * file-check, upload and template tests share one path. Login by SMS code stores the User in
 * ScApplication, and the calls that follow in the same test run as that user. The static price
 * table is cleared after each test because it outlives the test's app.
 */
package com.fenritra.mkmy.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.net.progress.UIProgressResponseListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import server.ShopServer;

/** RequestUtil against the stand-in shop server on the app's server setting. */
@RunWith(RobolectricTestRunner.class)
public class RequestUtilTest {
    /**
     * Shared by all tests; smsCode lookups read the codes that this server issued.
     */
    private static ShopServer server;

    @BeforeClass
    public static void startServer() {
        // Harness.server() reuses the running server unless another sandbox has since taken the
        // port, so each class gets a live one.
        server = Harness.server();
    }

    /** The price table is static: each test's app starts without the last one's. */
    @After
    public void clearPrices() {
        ScApplication.foldListBeans.clear();
    }

    /**
     * Waits through Harness.waitFor, which gives up after twenty seconds, so a callback that never
     * fires fails the test instead of hanging; the value is returned once it is non-null.
     */
    private static <T> T await(final AtomicReference<T> ref) {
        Harness.waitFor("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ref.get() != null;
            }
        });
        return ref.get();
    }

    /**
     * Both listeners write to the same reference, the error one as a JSON object with an error
     * field, so a failed call still ends the wait and then fails on its status rather than timing
     * out.
     */
    private static JSONObject post(String name, HashMap<String, String> params) throws Exception {
        final AtomicReference<String> answer = new AtomicReference<String>();
        Response.Listener<String> ok = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                answer.set(response);
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answer.set("{\"error\":\"" + error + "\"}");
            }
        };
        RequestUtil ru = new RequestUtil();
        // getMethod throws NoSuchMethodException for a name without exactly this (String, HashMap,
        // Listener, ErrorListener) signature, which fails the test at once.
        RequestUtil.class.getMethod(name, String.class, HashMap.class, Response.Listener.class, Response.ErrorListener.class)
                .invoke(ru, "test", params, ok, err);
        return JSON.parseObject(await(answer));
    }

    /**
     * Arguments alternate key then value, e.g. params("pid", "7") gives {pid=7}; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap<String, String> params(String... kv) {
        HashMap<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    /**
     * Sends the SMS request, reads the code that the server recorded for the phone, then logs in
     * with type 4, the phone as openid and the code as access_token.
     */
    private static void login(String phone) throws Exception {
        assertEquals("200", post("sms", params("mobile", phone)).getString("status"));
        String code = server.smsCode(phone);
        JSONObject answer = post("login", params("openid", phone, "access_token", code, "type", "4"));
        assertEquals("200", answer.getString("status"));
        // The whole answer is mapped onto User; a non-empty authname shows the server returned a
        // signed-in user, and setUser makes it the app's current user.
        User user = JSON.parseObject(answer.toJSONString(), User.class);
        assertFalse(user.getAuthname().isEmpty());
        ScApplication.getInstance().setUser(user);
    }

    @Test
    public void smsCodeLogsIn() throws Exception {
        // Each test uses its own phone number so that accounts and addresses on the shared server
        // do not mix between tests.
        login("13912340001");
        // A null params map is passed straight through; the 200 shows that a list call succeeds
        // after the login.
        assertEquals("200", post("getAddressList", null).getString("status"));
    }

    @Test
    public void addressIsAddedEditedListedAndDeleted() throws Exception {
        login("13912340002");
        // Adding and then listing must give exactly one entry, which holds because this phone's
        // account starts with no addresses.
        assertEquals("200", post("addAddress", params("name", "张三", "phone", "13912340002", "post", "510630",
                "city", "广东省广州市天河区", "detail", "体育西路1号")).getString("status"));
        JSONArray list = post("getAddressList", null).getJSONArray("list");
        assertEquals(1, list.size());
        // The server's pid for the entry is the key that edit and delete take.
        String pid = list.getJSONObject(0).getString("pid");

        assertEquals("200", post("editAddress", params("pid", pid, "name", "李四", "phone", "13912340002", "post", "510630",
                "city", "广东省广州市天河区", "detail", "体育西路2号")).getString("status"));
        list = post("getAddressList", null).getJSONArray("list");
        assertEquals("李四", list.getJSONObject(0).getString("name"));
        assertEquals("体育西路2号", list.getJSONObject(0).getString("detail"));

        assertEquals("200", post("deleteAddress", params("pid", pid)).getString("status"));
        // The list must be present and empty after the delete; a missing list would make isEmpty
        // throw on null.
        assertTrue(post("getAddressList", null).getJSONArray("list").isEmpty());
    }

    /**
     * Calls checkFile and returns its two callback values, result then sha; a failure has "failure
     * " put before the result so that it cannot match an expected status.
     */
    private static String[] check(RequestUtil ru, File file) {
        final AtomicReference<String[]> answer = new AtomicReference<String[]>();
        ru.checkFile("test", file, new RequestUtil.onCheckDone() {
            @Override
            public void onDone(String result, String sha) {
                answer.set(new String[]{result, sha});
            }

            @Override
            public void onFailure(String result, String sha) {
                answer.set(new String[]{"failure " + result, sha});
            }
        });
        return await(answer);
    }

    @Test
    public void fileIsCheckedUploadedAndFound() throws Exception {
        // Random bytes give the file a digest that the server has not seen, so the first check
        // must answer 404.
        File file = File.createTempFile("photo", ".jpg");
        byte[] bytes = new byte[5000];
        new Random().nextBytes(bytes);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        RequestUtil ru = new RequestUtil();

        String[] first = check(ru, file);
        assertEquals("404", first[0]);
        // The check key is the byte length, a hyphen, then encodeSHA256 of the file, e.g. "5000-"
        // followed by the digest.
        assertEquals(5000 + "-" + ru.encodeSHA256(file), first[1]);

        final AtomicReference<String> uploaded = new AtomicReference<String>();
        // The upload is sent with the key that the first check returned.
        ru.uploadFile(file, first[1], new RequestUtil.onUploadDone() {
            @Override
            public void onDone(String result) {
                uploaded.set(result);
            }

            @Override
            public void onFailure(String result) {
                uploaded.set("failure " + result);
            }
        });
        assertEquals("200", JSON.parseObject(await(uploaded)).getString("status"));

        // A second check of the same file now answers 200, which shows that the upload was stored
        // under that key.
        assertEquals("200", check(ru, file)[0]);
    }

    @Test
    public void templateIsDownloadedUnzippedAndParsed() throws Exception {
        final AtomicReference<String> list = new AtomicReference<String>();
        // The error listener is null, so a failed list call would only end through the wait's
        // timeout.
        new RequestUtil().getPhotobooklistImage("test", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                list.set(response);
            }
        }, null);
        // The template id is the detail field of the first item of "details" in the list's first
        // element.
        String id = JSON.parseArray(await(list)).getJSONObject(0).getJSONArray("details").getJSONObject(0).getString("detail");

        RequestUtil ru = new RequestUtil();
        // An empty string from checkFileLocal means no local copy; after the download it returns
        // the stored file's absolute path.
        assertEquals("", ru.checkFileLocal(id));
        final AtomicReference<File> zip = new AtomicReference<File>();
        final AtomicReference<Boolean> progressDone = new AtomicReference<Boolean>();
        // Both listeners write to zip, the failure one with a file named "failed", so the wait
        // ends either way and isFile tells the two apart.
        ru.getFile(false, id, "zip", null, new RequestUtil.OnDonelistener() {
            @Override
            public void onDone(File file) {
                zip.set(file);
            }
        }, new RequestUtil.OnDonelistener() {
            @Override
            public void onDone(File file) {
                zip.set(new File("failed"));
            }
        }, new UIProgressResponseListener() {
            @Override
            public void onUIResponseProgress(long bytesRead, long contentLength, boolean done) {
                // Progress must be reported on the main looper, and the report marked done must
                // have read exactly contentLength bytes.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                if (done) {
                    assertEquals(contentLength, bytesRead);
                    progressDone.set(true);
                }
            }
        });
        File file = await(zip);
        assertTrue(file.isFile());
        assertEquals(file.getAbsolutePath(), ru.checkFileLocal(id));
        // Awaiting progressDone as well ensures a final progress report with done set arrived,
        // whatever order it came in relative to onDone.
        assertTrue(await(progressDone));

        // main.json is read from the downloaded file's folder, so getFile has unpacked the archive
        // there.
        Work work = JSON.parseObject(RequestUtil.getJson(new File(file.getParent() + "/main.json")), Work.class);
        assertEquals("photobook", work.getType());
        assertFalse(work.getDetail().isEmpty());
    }

    @Test
    public void unknownTemplateFailsAndLeavesNothing() throws Exception {
        // A well-formed id, a prefix then 64 hex digits, for which the server's data holds no
        // template.
        String id = "3-" + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        final AtomicReference<File[]> failed = new AtomicReference<File[]>();
        RequestUtil ru = new RequestUtil();
        ru.getFile(false, id, "zip", null, new RequestUtil.OnDonelistener() {
            @Override
            public void onDone(File file) {
                // Throwing from the success listener makes any stored file fail the test.
                throw new AssertionError("stored " + file);
            }
        }, new RequestUtil.OnDonelistener() {
            @Override
            public void onDone(File file) {
                failed.set(new File[]{file});
            }
        });
        // The failure listener gets a null file, and neither checkFileLocal nor the template
        // folder under the app's files dir shows a leftover.
        assertNull(await(failed)[0]);
        assertEquals("", ru.checkFileLocal(id));
        assertFalse(new File(ScApplication.getInstance().getFilesDir(), "template/" + id).exists());
    }

    @Test
    public void priceTableIsFilledAtStart() {
        // The application asks for prices when it starts, so this test only waits for the static
        // foldListBeans map to fill and sends nothing itself.
        Harness.waitFor("the price table", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ScApplication.foldListBeans.isEmpty();
            }
        });
        assertNotNull(ScApplication.foldListBeans.get("1"));
        // Key "1" must map to the server's entry, whose ubase is "3000".
        assertEquals("3000", ScApplication.foldListBeans.get("1").getUbase());
    }
}
