/*
 * Tests user info, identity certification and skill certification against the backend server, then
 * the rules those screens enforce. Images are supplied as if picked from the album or taken with
 * the camera. Album picks go through the MediaRows provider, which answers every query with the
 * path in albumFile. Camera shots return an in-memory bitmap whose width grows with the shots
 * counter, so no two shots are the same. The tests compare what the server stores with the files
 * on disk: album files are sent unchanged, and camera images are stored under the MD5 of their
 * bytes. Cached screens are checked by building a second activity and reading it before it becomes
 * visible.
 */
package com.mivavel.gf;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivavel.gf.activity.*;
import com.mivavel.gf.cache.FileCache;
import com.mivavel.gf.constant.SkillConstant;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** User info, identity and skill certification, skill management; then the rules they rest on. */
public class CertificationTest extends AppTest {
    /**
     * Set by pick before an album result is delivered, and read by MediaRows.query.
     */
    private static String albumFile;
    /**
     * Counts images across all tests in this JVM. Each album pick gets a new document id, and each
     * camera bitmap gets a new width, so its bytes and MD5 key differ.
     */
    private static int shots;

    /** The platform's media store as getPath reads it: the file (_data) of the picked image's row. */
    public static class MediaRows extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the Uri, projection and selection, and always returns one row whose _data column
         * is albumFile.
         */
        public Cursor query(Uri u, String[] p, String sel, String[] args, String s) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{albumFile});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUpDevice() {
        // Registers the provider under the "media" authority, and reports external storage as
        // mounted so that picking images is allowed.
        ShadowContentResolver.registerProviderInternal("media", new MediaRows());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A fresh master stored as logged in, with the app's file cache bound to him. */
    private int signIn() throws Exception {
        int id = master(false);
        // master() has just stored the new id. Nulling the cache again makes the next FileCache
        // instance get created after that.
        clearStatic(FileCache.class, "instance");
        return id;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean gone(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.GONE;
    }

    private static void edit(Activity a, int id, String s) {
        ((TextInputLayout) a.findViewById(id)).getEditText().setText(s);
    }

    /** The rows as shown: "[header] " where a section header shows, then the skill and its state. */
    private static List<String> rows(Activity a) {
        // The two screens give their list views different ids.
        ListView lv = a.findViewById(a instanceof SkillManagementActivity ? R.id.lv_skill_manage : R.id.lv_skill);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Passing a null convertView builds each row from scratch, so a row never keeps
            // another row's header state.
            View v = lv.getAdapter().getView(i, null, lv);
            TextView sep = v.findViewById(R.id.tv_sep);
            rows.add((sep != null && sep.getVisibility() == View.VISIBLE ? "[" + sep.getText() + "] " : "")
                    + ((TextView) v.findViewById(R.id.tv_type)).getText() + " " + ((TextView) v.findViewById(R.id.tv_apply)).getText());
        }
        return rows;
    }

    private static void clickRow(Activity a, int position) {
        ((ListView) a.findViewById(R.id.lv_skill_manage)).performItemClick(null, position, 0);
    }

    private static File photo(String name, int w, int h) throws Exception {
        File f = new File(GFApplication.instance.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The bitmap is blank, so only its size sets the bytes. Tests give different sizes
            // when they need files with different MD5 keys.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Taps the view, then a button of the bottom sheet it opens. */
    private static IntentForResult choose(Activity a, int viewId, int buttonId) {
        click(a, viewId);
        // The bottom sheet is a popup window, found through the application shadow rather than
        // through the activity.
        shadowOf(GFApplication.instance).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).clearNextStartedActivities(); // the picker's intent stays in the plain list too
        return request;
    }

    /** Picks f from the album (as a media-store document Uri), or with f null takes a photo; waits for the upload. */
    private static void pick(Activity a, int viewId, int maskId, File f) {
        // btn_positive opens the album and btn_negative the camera, as the action check in the
        // next line asserts.
        IntentForResult req = choose(a, viewId, f != null ? R.id.btn_positive : R.id.btn_negative);
        assertEquals(f != null ? Intent.ACTION_OPEN_DOCUMENT : MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
        Intent data = new Intent();
        if (f != null) {
            albumFile = f.getPath();
            // %3A is an encoded colon in the document id. With shots at 0 the first pick asks for
            // image:40, and the counter then moves to 1.
            data.setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A" + (40 + shots++)));
        } else {
            // The counter goes up before the width is computed. With shots at 1 the bitmap is 22 ×
            // 40 pixels.
            data.putExtra("data", Bitmap.createBitmap(20 + ++shots, 40, Bitmap.Config.ARGB_8888));
        }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
        // The mask over an image goes away once its upload has been answered.
        waitFor(() -> gone(a, maskId));
    }

    private static JsonObject skill(int id, int type) {
        // Skill records are keyed by the skill type as a string.
        return server.getMaster(id).getAsJsonObject("skillAuth").getAsJsonObject(String.valueOf(type));
    }

    @Test
    public void userInfoShowsCachedThenFetchedStateAndSkillCount() throws Exception {
        int id = signIn();
        UserInfoActivity info = launch(UserInfoActivity.class);
        waitFor(() -> "未认证".equals(text(info, R.id.tv_id_state)));
        assertEquals("未认证", text(info, R.id.tv_skill_state));
        // An uncertified master can open identity certification, and the rating bar is hidden.
        assertTrue(info.findViewById(R.id.btn_info).isEnabled() && gone(info, R.id.rating_id));
        click(info, R.id.btn_info);
        IntentForResult req = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(100, req.requestCode);
        assertTrue(req.intent.getBooleanExtra("isFromUserInfo", false));
        click(info, R.id.btn_skill);
        nextStarted(info, SkillManagementActivity.class);

        server.passIdentity(id);
        server.passSkill(id, SkillConstant.SKILL_TYPE_WATER);
        server.passSkill(id, SkillConstant.SKILL_TYPE_LOCKS);
        // visible() is left out so the screen can be read before the fetch result is applied.
        ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class).create().start().resume();
        UserInfoActivity again = c.get();
        assertEquals("未认证", text(again, R.id.tv_id_state)); // the cached profile, before the fetch answers
        c.visible();
        waitFor(() -> "已认证".equals(text(again, R.id.tv_id_state)));
        // Two skills were passed on the server, so the count reads 2.
        assertEquals("已认证2项", text(again, R.id.tv_skill_state));
        assertFalse(gone(again, R.id.rating_id) || again.findViewById(R.id.btn_info).isEnabled());
        // The rating shown is the server's level divided by 2. For example, level 7 shows 3.5
        // stars.
        assertEquals(server.getMaster(id).get("level").getAsInt() / 2f,
                ((RatingBar) again.findViewById(R.id.rating_id)).getRating(), 0.01f);
    }

    @Test
    public void identityAuthUploadsTwoPhotosAndSubmitsForReview() throws Exception {
        int id = signIn();
        UserInfoActivity info = launch(UserInfoActivity.class);
        waitFor(() -> "未认证".equals(text(info, R.id.tv_id_state)));
        click(info, R.id.btn_info);
        IntentForResult req = shadowOf(info).getNextStartedActivityForResult();
        IdentityAuthenticationActivity auth = launch(IdentityAuthenticationActivity.class, req.intent);
        assertTrue(gone(auth, R.id.btn_jump));
        edit(auth, R.id.ed_name, "张建国");
        edit(auth, R.id.ed_id_num, "440305198512120011");
        // The second button of the gender sheet sets the value that the server later receives as
        // gender 2.
        choose(auth, R.id.tv_gender_choose, R.id.btn_negative);
        assertEquals("女", text(auth, R.id.tv_gender_choose));
        File fore = photo("id-fore.jpg", 40, 30);
        pick(auth, R.id.iv_id_foreground, R.id.mask_fore, fore);
        pick(auth, R.id.iv_id_background, R.id.mask_back, null);
        click(auth, R.id.btn_next);
        waitFor(auth::isFinishing);
        assertEquals(100, shadowOf(auth).getResultCode());

        JsonObject identity = server.getMaster(id).getAsJsonObject("identity");
        assertEquals(0, identity.get("authState").getAsInt());
        JsonObject sent = identity.getAsJsonObject("submitted");
        assertEquals("张建国 440305198512120011 2", sent.get("name").getAsString() + " "
                + sent.get("idNum").getAsString() + " " + sent.get("gender").getAsInt());
        // The album photo reaches the server unchanged, while the camera photo is checked only by
        // its MD5 key.
        assertArrayEquals(Files.readAllBytes(fore.toPath()), server.getFile(sent.get("foreKey").getAsString()));
        String backKey = sent.get("backKey").getAsString();
        assertEquals(backKey, DigestUtils.md5Hex(server.getFile(backKey)));

        // Forwarding the finished screen's result code and intent makes the user info screen
        // refresh and show the under-review state.
        shadowOf(info).receiveResult(req.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        waitFor(() -> "认证中".equals(text(info, R.id.tv_id_state)));
        assertFalse(info.findViewById(R.id.btn_info).isEnabled());
    }

    @Test
    public void identitySubmitTheServerRejectsIsNotReturnedAsSubmitted() throws Exception {
        int id = signIn();
        IdentityAuthenticationActivity auth = launch(IdentityAuthenticationActivity.class,
                new Intent(GFApplication.instance, IdentityAuthenticationActivity.class).putExtra("isFromUserInfo", true));
        edit(auth, R.id.ed_id_num, "440305198512120011"); // the name left empty
        pick(auth, R.id.iv_id_foreground, R.id.mask_fore, photo("id-fore-no-name.jpg", 42, 30));
        pick(auth, R.id.iv_id_background, R.id.mask_back, null);
        click(auth, R.id.btn_next);
        waitFor(() -> "请求参数错误".equals(lastToast()));
        // The screen sets no result on a server error, so the caller would see RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        // The identity record keeps -1, the state it has before any accepted submission.
        assertEquals(-1, server.getMaster(id).getAsJsonObject("identity").get("authState").getAsInt());
    }

    @Test
    public void skillsCertificationListsServerStatusesAndMovesOn() throws Exception {
        int id = signIn();
        server.passSkill(id, SkillConstant.SKILL_TYPE_WATER);
        server.failSkill(id, SkillConstant.SKILL_TYPE_HOME_APPLIANCES);
        SkillsCertificationActivity sc = launch(SkillsCertificationActivity.class);
        waitFor(() -> !gone(sc, R.id.btn_finish));
        // Rows follow the order of the skill types and show each server status without section
        // headers.
        assertEquals(asList("水管维修 已认证", "电路维修 申请认证", "家电维修 认证失败", "开锁换锁 申请认证"), rows(sc));
        ((ListView) sc.findViewById(R.id.lv_skill)).performItemClick(null, 1, 0);
        assertEquals(SkillConstant.SKILL_TYPE_ELECTRIC, nextStarted(sc, SkillAuthenticationActivity.class).getIntExtra("skillType", 0));
        // Finishing and the title button both start the main screen as a fresh task.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        click(sc, R.id.btn_finish);
        assertEquals(newTask, nextStarted(sc, MainActivity.class).getFlags() & newTask);
        click(sc, R.id.btn_title);
        assertEquals(newTask, nextStarted(sc, MainActivity.class).getFlags() & newTask);
    }

    @Test
    public void skillAuthenticationUploadsCertificatesAndRequestsManualReview() throws Exception {
        int id = signIn();
        Intent intent = new Intent(GFApplication.instance, SkillAuthenticationActivity.class);
        SkillAuthenticationActivity sa = launch(SkillAuthenticationActivity.class, intent.putExtra("skillType", SkillConstant.SKILL_TYPE_HOME_APPLIANCES));
        assertEquals("家电维修", text(sa, R.id.tv_type));
        click(sa, R.id.tv_example);
        assertTrue(nextStarted(sa, WebViewActivity.class).getStringExtra("url").endsWith("/explain/skillAuth"));
        File cert = photo("cert.jpg", 50, 20);
        pick(sa, R.id.iv_id_foreground, R.id.mask_fore, cert);
        pick(sa, R.id.iv_id_background, R.id.mask_back, null);
        click(sa, R.id.btn_commit);
        waitFor(sa::isFinishing);
        JsonObject s = skill(id, SkillConstant.SKILL_TYPE_HOME_APPLIANCES);
        assertEquals(0, s.get("authState").getAsInt());
        // imageKeys is a JSON array; index 0 is the album certificate and index 1 the camera
        // photo.
        String[] keys = new Gson().fromJson(s.getAsJsonObject("submitted").get("imageKeys"), String[].class);
        assertEquals(2, keys.length);
        assertArrayEquals(Files.readAllBytes(cert.toPath()), server.getFile(keys[0]));
        assertEquals(keys[1], DigestUtils.md5Hex(server.getFile(keys[1])));

        // putExtra replaces skillType on the same Intent, so this launch is for the locks skill.
        SkillAuthenticationActivity manual = launch(SkillAuthenticationActivity.class, intent.putExtra("skillType", SkillConstant.SKILL_TYPE_LOCKS));
        click(manual, R.id.btn_manual);
        waitFor(manual::isFinishing);
        assertEquals("申请人工认证成功，请耐心等候认证结果", lastToast());
        // A manual request leaves authState at 0 and sets the manual flag on the record.
        assertTrue(skill(id, SkillConstant.SKILL_TYPE_LOCKS).get("manual").getAsBoolean());
        assertEquals(0, skill(id, SkillConstant.SKILL_TYPE_LOCKS).get("authState").getAsInt());
    }

    @Test
    public void skillCertificatePickedAgainReplacesTheFirstUpload() throws Exception {
        int id = signIn();
        SkillAuthenticationActivity sa = launch(SkillAuthenticationActivity.class,
                new Intent(GFApplication.instance, SkillAuthenticationActivity.class).putExtra("skillType", SkillConstant.SKILL_TYPE_ELECTRIC));
        pick(sa, R.id.iv_id_foreground, R.id.mask_fore, photo("cert-blurred.jpg", 44, 20));
        File sharp = photo("cert-sharp.jpg", 46, 20);
        // The second album pick into the same slot replaces the first, so keys[0] holds the sharp
        // file's bytes.
        pick(sa, R.id.iv_id_foreground, R.id.mask_fore, sharp);
        pick(sa, R.id.iv_id_background, R.id.mask_back, null);
        click(sa, R.id.btn_commit);
        waitFor(sa::isFinishing);
        String[] keys = new Gson().fromJson(skill(id, SkillConstant.SKILL_TYPE_ELECTRIC).getAsJsonObject("submitted").get("imageKeys"), String[].class);
        assertEquals(2, keys.length);
        assertArrayEquals(Files.readAllBytes(sharp.toPath()), server.getFile(keys[0]));
        assertEquals(keys[1], DigestUtils.md5Hex(server.getFile(keys[1])));
    }

    @Test
    public void skillCertificateFromADownloadsDocumentLeavesTheScreenAsItWas() throws Exception {
        signIn();
        SkillAuthenticationActivity sa = launch(SkillAuthenticationActivity.class,
                new Intent(GFApplication.instance, SkillAuthenticationActivity.class).putExtra("skillType", SkillConstant.SKILL_TYPE_WATER));
        IntentForResult req = choose(sa, R.id.iv_id_foreground, R.id.btn_positive);
        // This Uri comes from the downloads provider with a raw path instead of a media-store id,
        // so MediaRows is never asked. The slot stays empty.
        Intent data = new Intent().setData(Uri.parse(
                "content://com.android.providers.downloads.documents/document/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2Fcert.jpg"));
        shadowOf(sa).receiveResult(req.intent, Activity.RESULT_OK, data);
        click(sa, R.id.btn_commit);
        // No waitFor is needed because no upload starts; the check at submit fails on the spot.
        assertEquals("请选择上传两张照片", lastToast());
    }

    @Test
    public void skillManagementShowsCachedThenFetchedStatusesCertifiedFirst() throws Exception {
        int id = signIn();
        server.passSkill(id, SkillConstant.SKILL_TYPE_LOCKS);
        SkillManagementActivity sm = launch(SkillManagementActivity.class);
        waitFor(() -> rows(sm).get(0).startsWith("[已认证技能]"));
        // Certified skills come first. A header shows only on the first row of each section.
        List<String> first = asList("[已认证技能] 开锁换锁 已认证", "[可认证技能] 水管维修 申请认证", "电路维修 申请认证", "家电维修 申请认证");
        assertEquals(first, rows(sm));

        server.passSkill(id, SkillConstant.SKILL_TYPE_ELECTRIC);
        // Only create() runs here, so the rows come from the statuses the first screen cached.
        ActivityController<SkillManagementActivity> c = Robolectric.buildActivity(SkillManagementActivity.class).create();
        assertEquals(first, rows(c.get())); // the cached statuses, before the fetch
        c.start().resume().visible();
        // Once the fetch is applied, the newly certified electric skill moves up to row 1, into
        // the certified section.
        waitFor(() -> rows(c.get()).get(1).startsWith("电路维修"));
        assertEquals(asList("[已认证技能] 开锁换锁 已认证", "电路维修 已认证", "[可认证技能] 水管维修 申请认证", "家电维修 申请认证"),
                rows(c.get()));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void identitySubmitRulesIdNumberPhotosAndKnownMd5() throws Exception {
        int id = signIn();
        IdentityAuthenticationActivity auth = launch(IdentityAuthenticationActivity.class);
        TextInputLayout num = auth.findViewById(R.id.ed_id_num);
        // The first value differs from the accepted 440305198512120011 only in its last character.
        // The second has 17 characters, and the third ends in A.
        for (String bad : new String[]{"440305198512120012", "44030519851212001", "44030519851212001A"}) {
            edit(auth, R.id.ed_id_num, bad);
            // The error is set on the TextInputLayout while the text is entered, with no click.
            // The message of the assertion names the value that failed.
            assertEquals(bad, "请输入正确的身份证号码", String.valueOf(num.getError()));
        }
        // A final x is accepted in both lower and upper case.
        for (String good : new String[]{"440305198512120011", "44030519900101123x", "44030519900101123X"}) {
            edit(auth, R.id.ed_id_num, good);
            assertNull(good, num.getError());
        }
        // Without the isFromUserInfo extra, the skip button is shown and goes to skill
        // certification.
        click(auth, R.id.btn_jump);
        nextStarted(auth, SkillsCertificationActivity.class);
        edit(auth, R.id.ed_name, "李强");
        click(auth, R.id.btn_next);
        assertEquals("请选择上传两张照片", lastToast());
        File f = photo("same.jpg", 36, 36);
        pick(auth, R.id.iv_id_foreground, R.id.mask_fore, f);
        click(auth, R.id.btn_next);
        // Only the front photo is uploaded, so the screen asks for the second one.
        assertEquals("照片2上传失败，请重新上传照片2", lastToast());
        // the server already holds this file: it answers FILE_UPLOADED with the existing key, which is taken
        pick(auth, R.id.iv_id_background, R.id.mask_back, f);
        assertEquals("文件已上传", lastToast());
        click(auth, R.id.btn_next);
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        nextStarted(auth, SkillsCertificationActivity.class);
        JsonObject sent = server.getMaster(id).getAsJsonObject("identity").getAsJsonObject("submitted");
        String md5 = DigestUtils.md5Hex(Files.readAllBytes(f.toPath()));
        // Both sides carry the same key, the MD5 of the file that was uploaded once.
        assertEquals(md5 + " " + md5, sent.get("foreKey").getAsString() + " " + sent.get("backKey").getAsString());
    }

    @Test
    public void skillManagementClickRules() throws Exception {
        int id = signIn();
        server.passSkill(id, SkillConstant.SKILL_TYPE_WATER);
        server.failSkill(id, SkillConstant.SKILL_TYPE_ELECTRIC);
        SkillAuthenticationActivity manual = launch(SkillAuthenticationActivity.class,
                new Intent(GFApplication.instance, SkillAuthenticationActivity.class).putExtra("skillType", SkillConstant.SKILL_TYPE_HOME_APPLIANCES));
        // The manual request first puts the appliances skill into review, so the list shows all
        // four states.
        click(manual, R.id.btn_manual);
        waitFor(manual::isFinishing);

        SkillManagementActivity sm = launch(SkillManagementActivity.class);
        waitFor(() -> rows(sm).get(0).startsWith("[已认证技能]"));
        assertEquals(asList("[已认证技能] 水管维修 已认证", "[可认证技能] 电路维修 认证失败", "家电维修 审核中", "开锁换锁 申请认证"),
                rows(sm));
        // Clicking the certified row or the under-review row only shows a toast, and neither
        // starts a screen. Clicking the failed row or the uncertified row opens certification for
        // that skill type.
        clickRow(sm, 0);
        assertEquals("已认证成功", lastToast());
        clickRow(sm, 2);
        assertEquals("正在审核认证中，请耐心等待", lastToast());
        assertNull(shadowOf(sm).getNextStartedActivity());
        clickRow(sm, 1);
        assertEquals(SkillConstant.SKILL_TYPE_ELECTRIC, nextStarted(sm, SkillAuthenticationActivity.class).getIntExtra("skillType", 0));
        clickRow(sm, 3);
        assertEquals(SkillConstant.SKILL_TYPE_LOCKS, nextStarted(sm, SkillAuthenticationActivity.class).getIntExtra("skillType", 0));
    }
}
