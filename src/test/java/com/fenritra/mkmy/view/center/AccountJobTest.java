/*
 * Runs the account flows through the app's own screens, Main's side menu, Login, Register and
 * MineWorks, against Harness's ShopServer, and checks the menu label, the stored "config_user"
 * preference and the PHPSESSID session. Each flow reads the SMS code from the server's record,
 * types it in, then hands the finished screen's result back to its parent with
 * Harness.returnResult. restart() drops the in-memory user and runs the Application's onCreate
 * again to act as a new process. The last test checks the signature that getNetInfo builds from
 * the user's codes and the local time.
 */
package com.fenritra.mkmy.view.center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from Main's menu against the stand-in server: phone login with an SMS code,
 * social login bound to a phone in Register, the stored user at the next start, and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
    @BeforeClass
    public static void server() {
        // Started once per class; each test then logs in with its own phone so that server records
        // do not cross.
        Harness.server();
    }

    /**
     * answered() waits for Main's start-up calls, whose late answer would store its own session
     * over a login's; the left title-bar button then opens the menu whose views the tests read.
     */
    private static Main main() {
        Main main = Harness.start(Main.class, new Intent());
        Harness.answered();
        Harness.click(main.findViewById(R.id.ll_titlebar_left));
        return main;
    }

    private static String menuName(Main main) {
        return ((TextView) main.findViewById(R.id.tv_username)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String storedUser() {
        // An empty string is the default, so "" means that no user is saved.
        return ScApplication.getInstance().getSharedPreferences("config_user", Context.MODE_PRIVATE).getString("user", "");
    }

    /** A new process: the in-memory user is gone, the app starts again on the stored preferences. */
    private static void restart() {
        // Dropping the user first means that any user seen after onCreate comes from the
        // preferences and not from memory.
        ScApplication.getInstance().setUser(null);
        ScApplication.getInstance().onCreate();
        Harness.idle();
    }

    /** Gets an SMS code for the phone on a screen and types it into the code field. */
    private static void smsCode(Activity a, int button, final String phone) {
        type(a, R.id.et_login_phone, phone);
        Harness.click(a.findViewById(button));
        // The code is taken from the server's record, not from the screen; phone is final so that
        // the lambda can use it.
        Harness.waitFor("an SMS code", () -> Harness.server().smsCode(phone) != null);
        type(a, R.id.et_login_code, Harness.server().smsCode(phone));
    }

    private static MineWorks assertMyWorks(Main main) {
        final MineWorks works = Harness.next(main, MineWorks.class);
        // The empty-state view becomes visible once the works list has loaded.
        Harness.waitFor("my works", () -> works.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);
        return works;
    }

    @Test
    public void phoneLoginFromMyWorksShowsTheUserAndGoesOnToMyWorks() throws Exception {
        Main main = main();
        // Before any login the menu shows the logged-out label.
        assertEquals("登录 / 注册", menuName(main));
        Harness.click(main.findViewById(R.id.ll_my_production));
        final Login login = Harness.next(main, Login.class);
        smsCode(login, R.id.rl_login_getCode, "13900001000");
        // Asking for a code starts a 60-second countdown in the button's label and makes its
        // container unclickable.
        assertEquals("重新获取(60s)", ((TextView) login.findViewById(R.id.tv_login_getCode)).getText().toString());
        assertFalse(login.findViewById(R.id.rl_login_getCode).isClickable());
        Harness.screenshot(login, "account-1-login");
        Harness.click(login.findViewById(R.id.tv_login_submit));
        Harness.waitFor("the login", login::isFinishing);
        // Login finishes itself, and returnResult then delivers its result to Main, which updates
        // the menu.
        Harness.returnResult(login, main);

        assertEquals("13900001000", menuName(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_menu_logout).getVisibility());
        // The stored user JSON carries the phone, so the login outlasts a restart.
        assertEquals("13900001000", JSON.parseObject(storedUser(), User.class).getPhone());
        Harness.screenshot(main, "account-2-menu-user");
        Harness.screenshot(assertMyWorks(main), "account-3-my-works");
    }

    @Test
    public void loginScreenChecksItsInputAndRefusesAWrongCode() {
        Main main = main();
        Harness.click(main.findViewById(R.id.tv_username));
        final Login login = Harness.next(main, Login.class);
        Harness.click(login.findViewById(R.id.rl_login_getCode));
        // With empty inputs the toast asks for the phone and the label is not the countdown.
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        assertEquals("获取验证码", ((TextView) login.findViewById(R.id.tv_login_getCode)).getText().toString());
        Harness.click(login.findViewById(R.id.tv_login_submit));
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_login_phone, "13900001001");
        Harness.click(login.findViewById(R.id.tv_login_submit));
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        smsCode(login, R.id.rl_login_getCode, "13900001001");
        String code = Harness.server().smsCode("13900001001");
        // Picks a six-digit code that differs from the issued one, whichever that is.
        type(login, R.id.et_login_code, code.equals("000000") ? "000001" : "000000");
        Harness.click(login.findViewById(R.id.tv_login_submit));
        Harness.waitFor("the refusal", () -> "登录出错".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // After the refusal Login stays open, no user is in memory and nothing is stored.
        assertNull(ScApplication.getInstance().getUser_2());
        assertEquals("", storedUser());
    }

    @Test
    public void socialLoginBindsAPhoneInRegisterAndLogsInAtOnceNextTime() throws Exception {
        Main main = main();
        Harness.click(main.findViewById(R.id.tv_username));
        final Login login = Harness.next(main, Login.class);
        Harness.click(login.findViewById(R.id.ll_login_weixin));
        // Register is started only later, so the test waits for a started activity before taking
        // it.
        Harness.waitFor("Register", () -> shadowOf(login).peekNextStartedActivity() != null);
        Register register = Harness.next(login, Register.class);
        smsCode(register, R.id.tv_login_getCode, "13900001002");
        Harness.screenshot(register, "account-4-register");
        Harness.click(register.findViewById(R.id.tv_login_submit));
        Harness.waitFor("the binding", register::isFinishing);
        // Register returns to Login, which then finishes, so Login's result is handed on to Main
        // in turn.
        Harness.returnResult(register, login);
        assertTrue(login.isFinishing());
        Harness.returnResult(login, main);
        assertEquals("微信用户", menuName(main));
        assertEquals("13900001002", ScApplication.getInstance().getUser_2().getPhone());
        Harness.screenshot(main, "account-5-menu-wechat");

        // After a restart the bound social account still shows; after logout, a second WeChat
        // login finishes Login at once, without Register.
        restart();
        main = main();
        assertEquals("微信用户", menuName(main));
        Harness.click(main.findViewById(R.id.ll_menu_logout));
        Harness.click(main.findViewById(R.id.tv_username));
        final Login again = Harness.next(main, Login.class);
        Harness.click(again.findViewById(R.id.ll_login_weixin));
        Harness.waitFor("the social login", again::isFinishing);
        // No activity started from Login shows that Register was skipped.
        assertNull(shadowOf(again).peekNextStartedActivity());
        Harness.returnResult(again, main);
        assertEquals("微信用户", menuName(main));
        assertEquals("13900001002", JSON.parseObject(storedUser(), User.class).getPhone());
    }

    @Test
    public void storedUserComesBackAtTheNextStartAndItsRequestsAreSigned() {
        Main main = main();
        Harness.click(main.findViewById(R.id.tv_username));
        Harness.login(main, "13900001003");
        // The session is stored with its cookie name and an equals sign in front.
        String session = ScApplication.getInstance().getSp("PHPSESSID");
        assertTrue(session.startsWith("PHPSESSID="));

        restart();
        main = main();
        assertEquals("13900001003", menuName(main));
        Harness.click(main.findViewById(R.id.ll_my_production));
        assertMyWorks(main);
        // The restart and the works call leave the stored session as it was.
        assertEquals(session, ScApplication.getInstance().getSp("PHPSESSID"));

        assertEquals("200", postStatus());
        // The same session with a signature from a wrong phone code is refused.
        ScApplication.getInstance().getUser_2().setPhonecode("0");
        assertEquals("401", postStatus());
    }

    /** The status of a signed POST (the address list, with no params of its own). */
    private static String postStatus() {
        final AtomicReference<String> answer = new AtomicReference<String>();
        // The params map is empty and the error listener null, so a failed call only ends through
        // the wait's timeout.
        new RequestUtil().getAddressList("test", new HashMap<String, String>(), answer::set, null);
        Harness.waitFor("the server's answer", () -> answer.get() != null);
        return JSON.parseObject(answer.get()).getString("status");
    }

    @Test
    public void logoutFromTheMenuClearsTheUserAndTheSession() throws Exception {
        Main main = main();
        Harness.click(main.findViewById(R.id.tv_username));
        Harness.login(main, "13900001004");
        // The effects of logout are checked straight after the click, so the logout needs no
        // further step.
        Harness.click(main.findViewById(R.id.ll_menu_logout));

        assertEquals("登录 / 注册", menuName(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_menu_logout).getVisibility());
        // The avatar falls back to the default_avatar drawable resource.
        assertEquals(R.drawable.default_avatar, shadowOf(((android.widget.ImageView) main.findViewById(R.id.dv_userIcon))
                .getDrawable()).getCreatedFromResId());
        assertNull(ScApplication.getInstance().getUser_2());
        assertEquals("", storedUser());
        // Logout also empties the PHPSESSID preference.
        assertEquals("", ScApplication.getInstance().getSp("PHPSESSID"));
        Harness.screenshot(main, "account-6-logged-out");
        Harness.click(main.findViewById(R.id.ll_my_production));
        // next fails unless Login is the screen started, so My works asks for a login again.
        Harness.next(main, Login.class);
    }

    @Test
    public void requestsAreSignedWithTheUsersCodesAndLocalTime() {
        ScApplication app = ScApplication.getInstance();
        // Before a user is set, getNetInfo's signature slot is null.
        assertNull(app.getNetInfo()[0]);
        User user = new User();
        user.setAuthname("u7");
        user.setPhonecode("c0ffee");
        app.setUser(user);
        // The timestamp must fall between the seconds read before and after the call.
        long before = System.currentTimeMillis() / 1000;
        String[] info = app.getNetInfo();
        long timestamp = Long.parseLong(info[1]);
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis() / 1000);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp * 1000));
        // The signature is the SHA-256 hex of authname, phonecode and the timestamp formatted in
        // the default time zone as yyyy-MM-dd HH:mm:ss, joined with no separator: "u7" + "c0ffee"
        // + time.
        assertEquals(DigestUtils.sha256Hex("u7c0ffee" + time), info[0]);

        // After saveUser, dropping the in-memory user leaves getSaveUser true and getUser_2 still
        // returns the saved codes; clearSaveUser makes getSaveUser false.
        app.saveUser();
        app.setUser(null);
        assertTrue(app.getSaveUser());
        assertEquals("c0ffee", app.getUser_2().getPhonecode());
        app.clearSaveUser();
        assertFalse(app.getSaveUser());
    }
}
