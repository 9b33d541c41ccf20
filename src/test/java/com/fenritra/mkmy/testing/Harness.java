package com.fenritra.mkmy.testing;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoAlbum;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoImage;
import com.fenritra.mkmy.view.center.Login;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.ShopServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's jobs as the host would: the stand-in shop server on the app's server setting,
 * photos on the device through a MediaStore provider, activities started from the intents that
 * the app's own screens send, and the main looper idled while the server answers.
 */
public final class Harness {
    private static ShopServer server;
    private static Runnable stop;
    private static final List<File> photos = new ArrayList<File>();
    private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.WeakHashMap<Activity, ActivityController<?>>();

    private Harness() {
    }

    /**
     * The stand-in server on 127.0.0.1:18080 (the app's server_url). A test with shadows of its own
     * runs in a sandbox, with a Harness, of its own: the port goes to the sandbox that asks last,
     * which stops the other's server through a hook that both can see.
     */
    public static synchronized ShopServer server() {
        if (server == null || System.getProperties().get("shop.server") != stop) {
            server = new ShopServer(18080, new File("stubs/server/data"));
            Object other = System.getProperties().put("shop.server", stop = server::stop);
            if (other != null) {
                ((Runnable) other).run();
            }
            try {
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Idles the main looper until the condition holds, while the network threads work. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        try {
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** The stand-in server's answer to a GET of {@code call}, read as the app's server would be. */
    public static String get(String call) throws IOException {
        java.io.InputStream in = new java.net.URL("http://127.0.0.1:18080/" + call).openStream();
        return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets {@code ms} of the main looper's clock pass, running the delayed messages now due. */
    public static void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(c.get(), c);
        idle();
        return c.get();
    }

    /**
     * The controller of an activity that {@link #start} or {@link #next} made, to drive its
     * lifecycle as the host does (e.g. stop it while a full-screen child is on top).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) controllers.get(activity);
    }

    /** Starts the activity that {@code from} asked for, as Android would; fails when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail(from.getClass().getSimpleName() + " started " + intent.getComponent().getClassName()
                    + ", not " + expected.getName());
        }
        return start(expected, intent);
    }

    /**
     * Waits until the app's calls already sent (e.g. the start's) are answered: a late answer
     * stores its own session, which would replace a login's.
     */
    public static void answered() {
        waitFor("the calls sent", () -> {
            final int[] open = {0};
            com.fenritra.mkmy.utils.ScApplication.getInstance().getRequestQueue().cancelAll(r -> {
                open[0]++;
                return false; // only counted, not cancelled
            });
            return open[0] == 0;
        });
    }

    /**
     * Logs in on the Login screen that {@code from} started, with a phone and the SMS code that the
     * server issued, and hands Login's result back to {@code from}, as Android would.
     */
    public static Login login(Activity from, String phone) {
        answered();
        final Login login = next(from, Login.class);
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        click(login.findViewById(R.id.rl_login_getCode));
        final String p = phone;
        waitFor("an SMS code", () -> server().smsCode(p) != null);
        ((EditText) login.findViewById(R.id.et_login_code)).setText(server().smsCode(phone));
        click(login.findViewById(R.id.tv_login_submit));
        waitFor("the login", login::isFinishing);
        returnResult(login, from);
        return login;
    }

    /**
     * Picks photos as a user does: {@code from} opened ChoosePhotoAlbum; the first folder, then the
     * first {@code n} photos of its grid. Normal mode taps Start and returns ChoosePhotoImage, which
     * has started the editor or MakeGuide; change mode ({@code n} = 1) confirms the photo and hands
     * the result back through the album to {@code from}.
     */
    public static ChoosePhotoImage pickPhotos(Activity from, int n, boolean change) {
        ChoosePhotoAlbum album = next(from, ChoosePhotoAlbum.class);
        ListView folders = (ListView) album.findViewById(R.id.lv_cp_album);
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        ChoosePhotoImage image = next(album, ChoosePhotoImage.class);
        RecyclerView grid = (RecyclerView) image.findViewById(R.id.rv_cp_grid);
        for (int i = 0; i < n; i++) {
            click(grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.iv_cp_mask));
        }
        if (change) {
            click(image.findViewById(R.id.ll_titlebar_right));
            returnResult(image, album);
            returnResult(album, from);
        } else {
            click(image.findViewById(R.id.tv_cp_start));
        }
        return image;
    }

    /** Hands the finished {@code child}'s result to {@code parent}'s onActivityResult. */
    public static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    public static void click(View v) {
        assertNotNull(v);
        v.performClick();
        idle();
    }

    /** A finger's tap (down, then up at once) on the middle of a view, through its window. */
    public static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The {@code index}-th view of the class in the tree, depth first. */
    public static <T extends View> T find(View v, Class<T> cls, int index) {
        return find(v, cls, new int[]{index});
    }

    private static <T extends View> T find(View v, Class<T> cls, int[] n) {
        if (cls.isInstance(v) && n[0]-- == 0) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls, n);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The colour drawn at the middle of a view, as the user sees it. */
    public static int colorAtMiddle(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    /** Draws the activity's window into a PNG (meant for native graphics mode). */
    public static File screenshot(Activity a, String name) throws IOException {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return png;
    }

    /**
     * Writes a JPEG photo (noisy, so that a photo of 600 x 400 or more is over the 100 KB below
     * which the app warns) into the device's DCIM/{@code folder} and lists it in the media store
     * (the host's part: under Robolectric nothing else scans the device).
     */
    public static File photo(String folder, String name, int w, int h, int color) throws IOException {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder);
        dir.mkdirs();
        File f = new File(dir, name + ".jpg");
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        java.util.Random noise = new java.util.Random(name.hashCode());
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                row[x] = 0xff000000 | (color ^ (noise.nextInt() & 0x3f3f3f));
            }
            b.setPixels(row, 0, w, 0, y, w, 1);
        }
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        photos.add(f);
        return f;
    }

    /** A template's main.json as the server's data holds it. */
    public static Work template(String product) throws IOException {
        return JSON.parseObject(new String(java.nio.file.Files.readAllBytes(
                new File("stubs/server/data/templates/" + product + "/main.json").toPath()), "UTF-8"), Work.class);
    }

    public static void clearPhotos() {
        photos.clear();
    }

    /** The media store's images table, answering any projection from the photos written above. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] cols = projection != null ? projection : new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            MatrixCursor c = new MatrixCursor(cols);
            for (int i = 0; i < photos.size(); i++) {
                File f = photos.get(i);
                Object[] row = new Object[cols.length];
                for (int k = 0; k < cols.length; k++) {
                    row[k] = column(cols[k], i, f);
                }
                c.addRow(row);
            }
            return c;
        }

        private static Object column(String col, int i, File f) {
            switch (col) {
                case MediaStore.Images.Media._ID: return i + 1;
                case MediaStore.Images.Media.DATA: return f.getAbsolutePath();
                case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return f.getParentFile().getName();
                case MediaStore.Images.Media.BUCKET_ID: return f.getParent().hashCode();
                case MediaStore.Images.Media.DISPLAY_NAME: return f.getName();
                case MediaStore.Images.Media.SIZE: return f.length();
                case MediaStore.Images.Media.MIME_TYPE: return "image/jpeg";
                case MediaStore.Images.Media.DATE_ADDED:
                case MediaStore.Images.Media.DATE_MODIFIED: return f.lastModified() / 1000;
                default: return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
