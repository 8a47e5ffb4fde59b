/*
 * Tests the account screens from end to end against the backend server: logging in, registering,
 * resetting and changing the password, and logging out. Each test makes a fresh phone number so
 * the server's records never collide between tests. It then drives views by id, waits on the
 * looper with waitFor, and checks three things: the intent the screen started, the stored
 * preferences, and the server's record. Inputs the screen rejects on its own are checked
 * synchronously, right after the click. Anything that needs a server answer is awaited with
 * waitFor before being asserted.
 */
package com.mivavel.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.igexin.sdk.PushManager;
import com.mivavel.gf.activity.IdentityAuthenticationActivity;
import com.mivavel.gf.activity.LoginActivity;
import com.mivavel.gf.activity.MainActivity;
import com.mivavel.gf.activity.ModifyPasswordActivity;
import com.mivavel.gf.activity.RegisterActivity;
import com.mivavel.gf.activity.ResetPasswordActivity;
import com.mivavel.gf.activity.SettingActivity;
import com.mivavel.gf.activity.WebViewActivity;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.constant.URLConstant;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import java.util.Random;

/** Log in, register, reset password, modify password and settings. */
public class AccountTest extends AppTest {
    private static final Random RANDOM = new Random();
    /**
     * Both flags are checked together with flags & CLEAR_TASK == CLEAR_TASK. That passes only when
     * both bits are set, and any other flags on the intent are ignored.
     */
    private static final int CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private static String newPhone() {
        // Builds an 11-digit number starting with 15. For example, nextInt returning 123 gives
        // "15" + "000000123" = "15000000123".
        return "15" + String.format("%09d", RANDOM.nextInt(1000000000));
    }

    /**
     * These ids belong to TextInputLayout wrappers, so the text goes into the inner EditText. type
     * casts the id's own view to TextView instead.
     */
    private static void fill(Activity a, int id, String text) {
        ((TextInputLayout) a.findViewById(id)).getEditText().setText(text);
    }

    private static void waitStarted(Activity a) {
        // peek does not consume the intent, so nextStarted can still read and check it afterwards.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    }

    private static String serverPwd(int id) {
        // The server keeps the password as an MD5 hex string; the tests compare it with
        // DigestUtils.md5Hex of the plain text.
        return server.getMaster(id).get("pwd").getAsString();
    }

    /**
     * Writes the preferences a successful login would leave, without going through the login
     * screen or the server.
     */
    private void loggedIn(int id, String phone, String pwd) {
        prefs().setMasterId(id);
        prefs().setPhone(phone);
        prefs().setPassword(pwd);
    }

    @Test
    public void certifiedMasterLogsInToMain() {
        String phone = newPhone();
        int id = server.addMaster(phone, "secret12");
        server.passIdentity(id);
        server.passSkill(id, SkillConstant.SKILL_TYPE_WATER);
        LoginActivity a = launch(LoginActivity.class);
        type(a, R.id.ed_phone, phone);
        type(a, R.id.ed_pwd, "secret12");
        click(a, R.id.btn_login);
        waitStarted(a);
        nextStarted(a, MainActivity.class);
        assertTrue(a.isFinishing());
        assertEquals(id, prefs().getMasterId());
        assertEquals(phone, prefs().getPhone());
        assertEquals("secret12", prefs().getPassword());
        // lastWasSecure returns a Boolean, and comparing it with Boolean.TRUE also fails when it
        // returns null.
        assertEquals(Boolean.TRUE, server.lastWasSecure("/bee/master/secure/login"));
        assertTrue(prefs().canGetOrder());
        SharedPreferences push = a.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        // After login the push alias saved in the app's preferences is the master id as a string.
        assertEquals(String.valueOf(id), push.getString("alias", null));
        assertTrue(PushManager.getInstance().isPushTurnedOn(a));
    }

    @Test
    public void registerWithServerCodeGoesToIdentityAuthentication() {
        String phone = newPhone();
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.tv_register);
        RegisterActivity a = launch(RegisterActivity.class, nextStarted(login, RegisterActivity.class));
        click(a, R.id.tv_protocol);
        Intent protocol = nextStarted(a, WebViewActivity.class);
        assertEquals(URLConstant.EXAMPLE_PROTOCOL, protocol.getStringExtra("url"));

        fill(a, R.id.ed_phone, phone);
        click(a, R.id.btn_code);
        // Waiting for the toast makes sure the server has answered the code request before
        // lastCode is read.
        waitFor(() -> "验证码已发送".equals(lastToast()));
        fill(a, R.id.ed_code, server.lastCode(phone));
        fill(a, R.id.ed_pwd, "secret12");
        click(a, R.id.btn_register);
        waitStarted(a);
        nextStarted(a, IdentityAuthenticationActivity.class);
        int id = server.masterIdOf(phone);
        assertTrue(id > 0);
        assertEquals(DigestUtils.md5Hex("secret12"), serverPwd(id));
        assertEquals(id, prefs().getMasterId());
        assertEquals(phone, prefs().getPhone());
    }

    @Test
    public void resetPasswordChangesServerPasswordAndReturnsToLogin() {
        String phone = newPhone();
        int id = server.addMaster(phone, "oldpass1");
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.tv_forget);
        ResetPasswordActivity a = launch(ResetPasswordActivity.class, nextStarted(login, ResetPasswordActivity.class));
        fill(a, R.id.ed_phone, phone);
        click(a, R.id.btn_code);
        waitFor(() -> "验证码已发送".equals(lastToast()));
        fill(a, R.id.ed_code, server.lastCode(phone));
        fill(a, R.id.ed_new_pwd, "newpass2");
        click(a, R.id.btn_confirm);
        // The screen finishes itself on success instead of starting the login screen, so the test
        // waits on isFinishing.
        waitFor(a::isFinishing);
        assertEquals("密码重置成功，请重新登录", lastToast());
        assertEquals(DigestUtils.md5Hex("newpass2"), serverPwd(id));
    }

    @Test
    public void modifyPasswordFromSettingsGoesBackToLogin() {
        String phone = newPhone();
        int id = server.addMaster(phone, "oldpass1");
        loggedIn(id, phone, "oldpass1");
        SettingActivity s = launch(SettingActivity.class);
        click(s, R.id.tv_modify_pwd);
        ModifyPasswordActivity a = launch(ModifyPasswordActivity.class, nextStarted(s, ModifyPasswordActivity.class));
        fill(a, R.id.ed_pwd, "oldpass1");
        fill(a, R.id.ed_new_pwd, "newpass2");
        fill(a, R.id.ed_new_pwd_again, "newpass2");
        click(a, R.id.btn_confirm);
        waitStarted(a);
        Intent next = nextStarted(a, LoginActivity.class);
        assertEquals(CLEAR_TASK, next.getFlags() & CLEAR_TASK);
        assertEquals("修改密码成功，请重新登录", lastToast());
        assertEquals(DigestUtils.md5Hex("newpass2"), serverPwd(id));
        // After a password change the stored password is the empty string, not null, so the next
        // login needs it typed in again.
        assertEquals("", prefs().getPassword());
    }

    @Test
    public void logoutClearsPreferencesAndTurnsPushOff() {
        String phone = newPhone();
        int id = server.addMaster(phone, "secret12");
        loggedIn(id, phone, "secret12");
        PushManager.getInstance().turnOnPush(GFApplication.instance);
        SettingActivity s = launch(SettingActivity.class);
        click(s, R.id.btn_logout);
        waitStarted(s);
        Intent next = nextStarted(s, LoginActivity.class);
        assertEquals(CLEAR_TASK, next.getFlags() & CLEAR_TASK);
        assertEquals(0, prefs().getMasterId());
        assertEquals("", prefs().getPhone());
        assertEquals("", prefs().getPassword());
        assertFalse(PushManager.getInstance().isPushTurnedOn(s));
    }

    @Test
    public void loginFieldChecksStopBeforeTheServer() {
        LoginActivity a = launch(LoginActivity.class);
        // Each row holds a phone, a password and the toast expected. The rows cover an empty
        // phone, an 11-digit number starting with 12, a 10-digit number, an empty password and a
        // 5-character password.
        String[][] cases = {
                {"", "secret12", "请输入电话号码"},
                {"12345678901", "secret12", "请输入合法手机号码"},
                {"1380013800", "secret12", "请输入合法手机号码"},
                {newPhone(), "", "请输入密码"},
                {newPhone(), "12345", "密码必须为6-18位"},
        };
        for (String[] c : cases) {
            type(a, R.id.ed_phone, c[0]);
            type(a, R.id.ed_pwd, c[1]);
            click(a, R.id.btn_login);
            // The failure message names the phone and password of the failing row. The toast is
            // read without waitFor because these checks run on the main thread during the click.
            assertEquals(c[0] + "/" + c[1], c[2], lastToast());
        }
        // The same activity was used for every row. Checking afterwards shows that no row started
        // another screen or stored a master id.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, prefs().getMasterId());
    }

    @Test
    public void passwordSwitchShowsAndHidesThePassword() {
        LoginActivity a = launch(LoginActivity.class);
        EditText pwd = a.findViewById(R.id.ed_pwd);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(a, R.id.cb_pwd);
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(a, R.id.cb_pwd);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void loginRefusalsShowTheServerReason() {
        String phone = newPhone();
        server.addMaster(phone, "secret12");
        LoginActivity a = launch(LoginActivity.class);
        // 6 and 18 characters pass the length rule and reach the server
        type(a, R.id.ed_phone, phone);
        // This is the right phone with a wrong 6-character password, so the server refuses it. The
        // next attempt uses an unknown phone with an 18-character password.
        type(a, R.id.ed_pwd, "secret");
        click(a, R.id.btn_login);
        waitFor(() -> "密码错误".equals(lastToast()));
        type(a, R.id.ed_phone, newPhone());
        type(a, R.id.ed_pwd, "secret12secret1234");
        click(a, R.id.btn_login);
        waitFor(() -> "账号不存在".equals(lastToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertEquals(0, prefs().getMasterId());
    }

    @Test
    public void modifyPasswordChecksAndWrongOldPassword() {
        String phone = newPhone();
        int id = server.addMaster(phone, "oldpass1");
        loggedIn(id, phone, "oldpass1");
        ModifyPasswordActivity a = launch(ModifyPasswordActivity.class);
        // Each row holds the new password, its confirmation and the toast expected. The old
        // password is filled in once, before the loop, so only these two fields change between
        // rows.
        String[][] cases = {
                {"", "newpass2", "请输入新密码"},
                {"newpass2", "", "请确认新密码"},
                {"newpass2", "newpass3", "两次输入新密码不一致"},
        };
        fill(a, R.id.ed_pwd, "oldpass1");
        for (String[] c : cases) {
            fill(a, R.id.ed_new_pwd, c[0]);
            fill(a, R.id.ed_new_pwd_again, c[1]);
            click(a, R.id.btn_confirm);
            assertEquals(c[2], lastToast());
        }
        // The wrong old password passes the local checks and reaches the server. The record keeps
        // the old hash, and no screen is started.
        fill(a, R.id.ed_pwd, "wrongpass");
        fill(a, R.id.ed_new_pwd, "newpass2");
        fill(a, R.id.ed_new_pwd_again, "newpass2");
        click(a, R.id.btn_confirm);
        waitFor(() -> "密码错误".equals(lastToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(DigestUtils.md5Hex("oldpass1"), serverPwd(id));
    }
}
