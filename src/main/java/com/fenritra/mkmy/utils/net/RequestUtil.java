/*
 * Connects the app to the shop server, caches templates and rendered pages in the app's files, and
 * talks to the server's file store. Each named server method funnels into call(), where null
 * params send GET and any map sends POST. Downloads run on new threads and write to a ".part"
 * file, which is renamed only once complete, so an existing zip or apk is always a finished one.
 * checkFile, uploadFile and cancelUpload share uploadRound and uploadCalls: each job remembers the
 * round it began in, and a cancel both aborts the tracked calls and makes stale results drop at
 * delivery.
 */
package com.fenritra.mkmy.utils.net;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.progress.UIProgressResponseListener;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's way to the shop server and to its own files.
 * Server calls go through HttpConnector to <server_url><name>: POST with the caller's params,
 * GET when there are none. Files live in a content-addressed store on the server, ids
 * "<bytes>-<sha256>": file/check, file/upload and file/<id>. A template zip is downloaded once into
 * a folder of its own under the app's files and unzipped beside its zip.
 * Callbacks of file work arrive on the main thread.
 */
public class RequestUtil {

    /**
     * Keys of a product's "info" JSON shown on the *Info screens as "key: value" rows, in this order.
     */
    public static String[] infoNames = {"名称", "尺寸", "页数", "纸张", "材质", "工艺", "装订", "价格"};

    /**
     * One OkHttp client is shared by every instance for downloads, file checks and uploads, while
     * the named server calls go through HttpConnector instead.
     */
    private static final OkHttpClient client = new OkHttpClient();

    // Bumped by cancelUpload: a check or upload started before it delivers nothing.
    private volatile int uploadRound = 0;
    /**
     * Calls that this instance started and that have not finished yet. The list is guarded by its
     * own monitor because checks run on worker threads and upload callbacks on OkHttp's threads.
     */
    private final List<Call> uploadCalls = new ArrayList<Call>();

    public interface OnDonelistener {
        void onDone(File file);
    }

    public interface OnFinishlistener {
        void onFinish(Object result);
    }

    /**
     * onFailure receives either the exception message or, for a non-2xx reply, the response body.
     */
    public interface onUploadDone {
        void onDone(String result);

        void onFailure(String result);
    }

    /**
     * Despite its name, the second argument is the whole id "<bytes>-<sha256>", not the bare hash.
     */
    public interface onCheckDone {
        void onDone(String result, String sha);

        void onFailure(String result, String sha);
    }

    public RequestUtil() {
    }

    /**
     * The base URL is read from the string resource on every call. Names are appended with no
     * separator, so the result is "<base>login" for login.
     */
    private static String serverUrl() {
        return ScApplication.getInstance().getString(R.string.server_url);
    }

    private void call(String tag, String name, HashMap<String, String> params,
                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Only a null map means GET; an empty map still sends a POST.
        int method = params == null ? Request.Method.GET : Request.Method.POST;
        new HttpConnector(false).execute(tag, method, serverUrl() + name, params, listener, errorListener);
    }

    /**
     * This only cancels queued Volley requests with that tag. Template downloads, checks and
     * uploads are unaffected; cancelUpload stops the last two.
     */
    public static void cancel(String tag) {
        ScApplication.getInstance().getRequestQueue().cancelAll(tag);
    }

    // ---- server calls ----

    public void fold(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "fold", params, l, e);
    }

    /**
     * Every method from here through getPhotoWalllist passes null params, so each goes out as a
     * GET to its own name.
     */
    public void getBinding(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getBinding", null, l, e);
    }

    public void getVersion(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getVersion", null, l, e);
    }

    public void getTetui(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getTetui", null, l, e);
    }

    public void getPhotobooklistImage(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getPhotobooklistImage", null, l, e);
    }

    public void getPhotobooklist(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getPhotobooklist", null, l, e);
    }

    public void getMugList(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getMugList", null, l, e);
    }

    public void getMagazineList(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getMagazineList", null, l, e);
    }

    public void getDeskCalendarlist(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getDeskCalendarlist", null, l, e);
    }

    public void getRahmenlist(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getRahmenlist", null, l, e);
    }

    public void getPhotoprintList(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getPhotoprintList", null, l, e);
    }

    public void getLomoCardList(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getLomoCardList", null, l, e);
    }

    public void getLightAlbumList(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getLightAlbumList", null, l, e);
    }

    public void getMagnetAlbumList(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getMagnetAlbumList", null, l, e);
    }

    public void getPhotoWalllist(String tag, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getPhotoWalllist", null, l, e);
    }

    /**
     * Every method from here through sms passes the caller's map, so each is a POST; a caller
     * passing null would turn it into a GET.
     */
    public void getAddressList(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getAddressList", params, l, e);
    }

    public void addAddress(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "addAddress", params, l, e);
    }

    public void editAddress(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "editAddress", params, l, e);
    }

    public void deleteAddress(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "deleteAddress", params, l, e);
    }

    public void getCartList(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getCartList", params, l, e);
    }

    public void cartChange(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "cartChange", params, l, e);
    }

    public void getDiscountList(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getDiscountList", params, l, e);
    }

    public void addDiscount(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "addDiscount", params, l, e);
    }

    public void createOrder(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "createOrder", params, l, e);
    }

    public void getOrderList(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getOrderList", params, l, e);
    }

    public void deleteOrder(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "deleteOrder", params, l, e);
    }

    public void getExpress(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getExpress", params, l, e);
    }

    public void getMineWorks(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "getMineWorks", params, l, e);
    }

    public void deleteWork(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "deleteWork", params, l, e);
    }

    public void addWork(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "addWork", params, l, e);
    }

    public void checkWork(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "checkWork", params, l, e);
    }

    public void login(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "login", params, l, e);
    }

    public void sms(String tag, HashMap<String, String> params, Response.Listener<String> l, Response.ErrorListener e) {
        call(tag, "sms", params, l, e);
    }

    /**
     * GET loadJson?id=<id>: the stored work JSON.
     */
    public void loadJson(String tag, String id, Response.Listener<String> l, Response.ErrorListener e) {
        // The id is URL-encoded so characters such as "&" or spaces stay inside the query value.
        // With null params, the call is a GET.
        call(tag, "loadJson?id=" + encode(id), null, l, e);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    // ---- local files ----

    private static File templateRoot() {
        // Resulting layout: <files>/template/<id>/<id>.zip, with the unzipped contents beside it
        // in the same folder.
        return new File(ScApplication.getInstance().getFilesDir(), "template");
    }

    /** A template's folder; the zip inside it is named "<id>.zip". */
    private static File templateDir(String id) {
        return new File(templateRoot(), id);
    }

    private static File templateZip(String id) {
        return new File(templateDir(id), id + ".zip");
    }

    /**
     * Returns the zip's absolute path when it exists, and "" otherwise. The zip gets its final
     * name only after a complete download and unzip, so a hit means the contents are present.
     */
    public String checkFileLocal(String detail) {
        File zip = templateZip(detail);
        return zip.exists() ? zip.getAbsolutePath() : "";
    }

    public void getFile(boolean isOss, String name, String type, String fatherzip, OnDonelistener ok, OnDonelistener fail) {
        // Same as the full form, with no progress listener.
        getFile(isOss, name, type, fatherzip, ok, fail, null);
    }

    /**
     * type "zip": name is a template id; ok gets the zip once it is stored and unzipped.
     * type "image": name is a file inside the template whose zip is fatherzip (fetched first if absent).
     * fail gets null. There is one source, so isOss changes nothing.
     */
    public void getFile(boolean isOss, final String name, String type, String fatherzip,
                        final OnDonelistener ok, final OnDonelistener fail, final UIProgressResponseListener progress) {
        if ("zip".equals(type)) {
            final File zip = templateZip(name);
            // When the template is already stored, ok runs with no thread, immediately if the
            // caller is on the main thread.
            if (zip.exists()) {
                done(ok, zip);
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // In both outcomes the file argument is the zip if it exists and null
                    // otherwise, so fail normally receives null.
                    done(downloadTemplate(name, progress) ? ok : fail, zip.exists() ? zip : null);
                }
            }).start();
        } else {
            final String id = fatherzip == null ? "" : fatherzip.replaceAll("\\.zip$", "");
            final File file = new File(templateDir(id), name);
            // With the template already stored, the image is answered from disk at once; a name
            // missing from the zip goes to fail with null.
            if (templateZip(id).exists()) {
                done(file.isFile() ? ok : fail, file.isFile() ? file : null);
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Order matters here: an empty id skips the download entirely, and the file is
                    // looked for only after the template has been unzipped.
                    boolean got = id.length() > 0 && downloadTemplate(id, progress) && file.isFile();
                    done(got ? ok : fail, got ? file : null);
                }
            }).start();
        }
    }

    /**
     * The update apk, from <server_url>download/<apkName>; with exists, a stored copy is reused.
     */
    public void getFile(final String apkName, boolean exists, final OnDonelistener ok, final OnDonelistener fail,
                        final UIProgressResponseListener progress) {
        // The apk lives in mkmy/download on external storage, not in the app's private files.
        final File apk = new File(Environment.getExternalStorageDirectory(), "mkmy/download/" + apkName);
        if (exists && apk.isFile()) {
            done(ok, apk);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writing to ".part" and renaming afterwards means the isFile check above only
                // ever finds complete downloads.
                File part = new File(apk.getPath() + ".part");
                try {
                    download(serverUrl() + "download/" + apkName, part, progress);
                    if (!part.renameTo(apk)) {
                        throw new IOException("rename " + part);
                    }
                    done(ok, apk);
                } catch (IOException e) {
                    LogUtils.e("apk download failed: " + e);
                    // The partial file is removed so that a retry starts from zero.
                    part.delete();
                    done(fail, null);
                }
            }
        }).start();
    }

    /** Downloads a template zip and unzips it; runs off the main thread. */
    private boolean downloadTemplate(String id, UIProgressResponseListener progress) {
        // The lock is class-wide, so template downloads run one at a time even for different ids.
        // A second request for the same id waits, then finds the zip and returns true without
        // fetching.
        synchronized (RequestUtil.class) {
            if (templateZip(id).exists()) {
                return true;
            }
            File dir = templateDir(id);
            // The partial zip sits inside the same folder that unzip fills.
            File part = new File(dir, id + ".part");
            try {
                download(serverUrl() + "file/" + id, part, progress);
                // Unzipping happens before the rename, so the zip appears under its final name
                // only after extraction succeeded.
                unzip(part, dir);
                if (!part.renameTo(templateZip(id))) {
                    throw new IOException("rename " + part);
                }
                return true;
            } catch (IOException e) {
                LogUtils.e("template download failed: " + e);
                // The whole folder is removed, including the partial zip and any extracted files,
                // so no half-extracted template looks stored.
                deleteFolderSafely(dir);
                return false;
            }
        }
    }

    private static void download(String url, File to, UIProgressResponseListener progress) throws IOException {
        // Missing parent folders are created first. If that fails, the FileOutputStream below
        // throws.
        to.getParentFile().mkdirs();
        com.squareup.okhttp.Response response = client.newCall(
                new com.squareup.okhttp.Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            // On an HTTP error the body is closed so the connection is released before the
            // IOException propagates.
            response.body().close();
            throw new IOException("HTTP " + response.code() + " " + url);
        }
        // This is -1 when the server sends no Content-Length, and progress receives that value
        // unchanged.
        long length = response.body().contentLength();
        InputStream in = response.body().byteStream();
        OutputStream out;
        try {
            // If the target file cannot be opened, the response stream is closed before the
            // exception is rethrown.
            out = new FileOutputStream(to);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[16 * 1024];
            long read = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                read += n;
                if (progress != null) {
                    // Progress is reported on the downloading thread, after each chunk of up to 16
                    // KB, with done set to false.
                    progress.onResponseProgress(read, length, false);
                }
            }
            if (progress != null) {
                // A last call with done set to true follows the final byte. For example, with read
                // 1000 and length 1000, or length -1 when the size was unknown.
                progress.onResponseProgress(read, length, true);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // Any entry that would resolve outside dir, such as "../x" or an absolute name, is
                // refused before anything is written. The appended separator stops a sibling
                // folder like "<dir>x" from passing the prefix test.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created for each file because a zip may list a file without
                // listing its folders.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // ZipInputStream returns -1 at the end of the current entry, so pipe copies
                    // exactly one entry.
                    pipe(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Runs the listener on the main thread (at once when already there). */
    private static void done(final OnDonelistener l, final File file) {
        // A null listener makes this a no-op, which is why callers may pass null for ok or fail.
        if (l == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                l.onDone(file);
            }
        });
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the listener runs at once, so it can fire before getFile returns to
        // its caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * Reads the whole file as UTF-8 text; any IOException goes to the caller.
     */
    public static String getJson(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pipe(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Copies a rendered page out of the shared cache into the app's own files under its file id
     * ("<bytes>-<sha256>", the id it has in the server's store once uploaded) and returns the id;
     * with delete the original goes. Works keep these ids as thumbs and cover.
     */
    public String saveFileToLocal(File file, boolean delete) {
        File dir = new File(ScApplication.getInstance().getFilesDir(), "local");
        dir.mkdirs();
        // Example: a 2048-byte file gives "2048-" followed by 64 hex digits. If hashing fails,
        // encodeSHA256 returns "", and the id becomes just "2048-".
        String id = file.length() + "-" + encodeSHA256(file);
        try {
            // Identical content always maps to the same name, so saving it twice just rewrites the
            // same bytes.
            copy(file, new File(dir, id));
            if (delete) {
                // The original is removed only after the copy succeeded.
                file.delete();
            }
            return id;
        } catch (IOException e) {
            LogUtils.e("saveFileToLocal failed: " + e);
            // On a copy failure the result is "", and the original is kept even with delete set.
            return "";
        }
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                pipe(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** A thumb to load: the local copy of a file id, else the server's file; a plain path as it is. */
    public String getFileLoadPath(String localPath) {
        File local = new File(new File(ScApplication.getInstance().getFilesDir(), "local"), localPath);
        if (localPath.matches("\\d+-[0-9a-f]{64}")) {
            return local.isFile() ? "file://" + local.getAbsolutePath() : serverUrl() + "file/" + localPath;
        }
        return "file://" + localPath;
    }

    /** Deletes a file, or a folder with everything in it. */
    public boolean deleteFileSafely(File file) {
        // A null or nonexistent file returns false and deletes nothing.
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles is null for a plain file, which ends the recursion. Children go first because
        // a folder must be empty to delete, and only the top entry's result is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileSafely(child);
            }
        }
        return file.delete();
    }

    public boolean deleteFolderSafely(File folder) {
        return deleteFileSafely(folder);
    }

    /** Lowercase hex SHA-256 of a file's bytes. */
    public String encodeSHA256(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                // The result is always 64 lowercase hex characters, the form that the id pattern
                // in getFileLoadPath matches.
                return DigestUtils.sha256Hex(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtils.e("encodeSHA256 failed: " + e);
            // A read failure returns "", so ids built from it have no hash part.
            return "";
        }
    }

    /** Writes a text file (crash logs) into the app's "log" folder. */
    public void newFile(String name, String content) {
        File dir = new File(ScApplication.getInstance().getFilesDir(), "log");
        dir.mkdirs();
        try {
            // A file of the same name in the log folder is overwritten.
            OutputStream out = new FileOutputStream(new File(dir, name));
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtils.e("newFile failed: " + e);
        }
    }

    // ---- the server's file store ----

    /**
     * Asks the server whether it holds this file: onDone("200"|"404", "<bytes>-<sha256>").
     */
    public void checkFile(String tag, final File file, final onCheckDone l) {
        // The round is taken on the caller's thread, so a cancelUpload that comes after this call
        // but before the worker runs still drops this check.
        final int round = uploadRound;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Hashing reads the whole file, so it runs on the worker thread.
                final String id = file.length() + "-" + encodeSHA256(file);
                // If a cancel happened during hashing, the network request is skipped entirely.
                if (round != uploadRound) {
                    return;
                }
                // The call is tracked so cancelUpload can abort it mid-flight; an aborted execute
                // throws, but its delivery is dropped.
                Call call = track(client.newCall(new com.squareup.okhttp.Request.Builder()
                        .url(serverUrl() + "file/check?id=" + id).build()));
                try {
                    com.squareup.okhttp.Response response = call.execute();
                    final String body = response.body().string();
                    if (!response.isSuccessful()) {
                        // A non-2xx reply is treated as a failure, with its code and body in the
                        // message.
                        throw new IOException("HTTP " + response.code() + " " + body);
                    }
                    // status is the JSON "status" field, and it is null if the reply lacks one.
                    final String status = JSON.parseObject(body).getString("status");
                    deliver(round, new Runnable() {
                        @Override
                        public void run() {
                            l.onDone(status, id);
                        }
                    });
                } catch (final Exception e) {
                    deliver(round, new Runnable() {
                        @Override
                        public void run() {
                            // A null exception message arrives as the string "null".
                            l.onFailure(String.valueOf(e.getMessage()), id);
                        }
                    });
                } finally {
                    // untrack runs in finally, so a finished call leaves the list whether it
                    // succeeded or failed.
                    untrack(call);
                }
            }
        }).start();
    }

    /**
     * Sends the file's bytes under its id; onDone gets the server's JSON ({"status":"200"} when
     * stored).
     */
    public void uploadFile(File file, String id, final onUploadDone l) {
        final int round = uploadRound;
        // The file is streamed as the octet-stream request body, and the id is URL-encoded into
        // the query.
        final Call call = track(client.newCall(new com.squareup.okhttp.Request.Builder()
                .url(serverUrl() + "file/upload?id=" + encode(id))
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), file)).build()));
        // enqueue runs the callbacks on OkHttp's threads; both paths go through deliver, so the
        // listener still runs on the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, final IOException e) {
                untrack(call);
                deliver(round, new Runnable() {
                    @Override
                    public void run() {
                        l.onFailure(String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                untrack(call);
                // Success is fixed before the body is read, so any non-2xx reply sends its body to
                // onFailure.
                final boolean ok = response.isSuccessful();
                final String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    // A body read error takes the failure path, which calls untrack a second time;
                    // removing a call that is no longer listed changes nothing.
                    onFailure(response.request(), e);
                    return;
                }
                deliver(round, new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            l.onDone(body);
                        } else {
                            l.onFailure(body);
                        }
                    }
                });
            }
        });
    }

    /** Stops this instance's running checks and uploads; their callbacks are dropped. */
    public void cancelUpload() {
        // The round is bumped before the calls are aborted, so results already posted but not yet
        // run fail their round check and are dropped.
        uploadRound++;
        synchronized (uploadCalls) {
            for (Call call : uploadCalls) {
                call.cancel();
            }
            // The list is cleared under the lock, so calls finishing later find nothing to
            // untrack.
            uploadCalls.clear();
        }
    }

    private Call track(Call call) {
        synchronized (uploadCalls) {
            uploadCalls.add(call);
        }
        return call;
    }

    private void untrack(Call call) {
        synchronized (uploadCalls) {
            uploadCalls.remove(call);
        }
    }

    private void deliver(final int round, final Runnable r) {
        // This always posts, even from the main thread, so the round check happens at run time and
        // a cancel in between still wins.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Example: a job started in round 0; cancelUpload makes the round 1; the posted
                // runnable sees 0 != 1 and does nothing.
                if (round == uploadRound) {
                    r.run();
                }
            }
        });
    }
}
