package com.mivavel.gf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivavel.gf.activity.IdentityAuthenticationActivity;
import com.mivavel.gf.activity.MainActivity;
import com.mivavel.gf.activity.SkillAuthenticationActivity;
import com.mivavel.gf.activity.SkillManagementActivity;
import com.mivavel.gf.activity.SkillsCertificationActivity;
import com.mivavel.gf.activity.UserInfoActivity;
import com.mivavel.gf.activity.WebViewActivity;
import com.mivavel.gf.cache.FileCache;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J8-J12: user info, identity and skill certification, skill management; then the rules they rest on. */
public class CertificationTest extends AppTest {
    private static final Map<Long, String> MEDIA = new HashMap<>();
    private static int phones;

    /** The platform's media store as the album screens read it: the file path (_data) of each image row. */
    public static class MediaRows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            String path = MEDIA.get(Long.parseLong(args[0]));
            if (path != null) {
                c.addRow(new Object[]{path});
            }
            return c;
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

    @Before
    public void setUpDevice() {
        MEDIA.clear();
        ShadowContentResolver.registerProviderInternal("media", new MediaRows());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A fresh master whose id the app has stored, with the app's file cache bound to him. */
    private int signIn() throws Exception {
        String phone = String.format("1361200%04d", ++phones);
        int id = server.addMaster(phone, "123456");
        prefs().setMasterId(id);
        prefs().setPhone(phone);
        Field f = FileCache.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return id;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void edit(Activity a, int id, String s) {
        ((TextInputLayout) a.findViewById(id)).getEditText().setText(s);
    }

    /** Each row as shown: "[header] " when its section header shows, then skill and state. */
    private static List<String> rows(Activity a, int listId) {
        ListView lv = a.findViewById(listId);
        ListAdapter ad = lv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) {
            View v = ad.getView(i, null, lv);
            TextView sep = v.findViewById(R.id.tv_sep);
            rows.add((sep != null && sep.getVisibility() == View.VISIBLE ? "[" + sep.getText() + "] " : "")
                    + ((TextView) v.findViewById(R.id.tv_type)).getText() + " " + ((TextView) v.findViewById(R.id.tv_apply)).getText());
        }
        return rows;
    }

    private static void clickRow(Activity a, int listId, int position) {
        ListView lv = a.findViewById(listId);
        lv.performItemClick(null, position, 0);
    }

    private static File photo(String name, int w, int h) throws Exception {
        File f = new File(GFApplication.instance.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Taps the view, then the given button of the bottom sheet it opens. */
    private static void choose(Activity a, int viewId, int buttonId) {
        click(a, viewId);
        shadowOf(GFApplication.instance).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
    }

    /** Picks the file from the album: the document picker answers with the image's media-store document Uri. */
    private static void fromAlbum(Activity a, int viewId, File f) {
        long mediaId = 40 + MEDIA.size();
        MEDIA.put(mediaId, f.getPath());
        choose(a, viewId, R.id.btn_positive);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A" + mediaId)));
    }

    /** Takes a photo: the camera answers with its "data" bitmap. */
    private static void fromCamera(Activity a, int viewId, int w, int h) {
        choose(a, viewId, R.id.btn_negative);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
    }

    private static boolean infoCached() {
        return FileCache.getInstance(GFApplication.instance).getInfoString("info") != null;
    }

    private static boolean skillCached() {
        return FileCache.getInstance(GFApplication.instance).getSkillString("skill") != null;
    }

    private static JsonObject skill(int id, int type) {
        return server.getMaster(id).getAsJsonObject("skillAuth").getAsJsonObject(String.valueOf(type));
    }

    @Test
    public void userInfoShowsCachedThenFetchedStateAndSkillCount() throws Exception {
        int id = signIn();
        UserInfoActivity info = launch(UserInfoActivity.class);
        waitFor(CertificationTest::infoCached);
        assertEquals("未认证", text(info, R.id.tv_id_state));
        assertEquals("未认证", text(info, R.id.tv_skill_state));
        assertTrue(info.findViewById(R.id.btn_info).isEnabled());
        assertEquals(View.GONE, visibility(info, R.id.rating_id));
        click(info, R.id.btn_info);
        ShadowActivity.IntentForResult req = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(100, req.requestCode);
        assertEquals(IdentityAuthenticationActivity.class.getName(), req.intent.getComponent().getClassName());
        assertTrue(req.intent.getBooleanExtra("isFromUserInfo", false));
        click(info, R.id.btn_skill);
        nextStarted(info, SkillManagementActivity.class);

        server.passIdentity(id);
        server.passSkill(id, 1000000);
        server.passSkill(id, 4000000);
        ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class).create().start().resume();
        UserInfoActivity again = c.get();
        assertEquals("未认证", text(again, R.id.tv_id_state));
        c.visible();
        waitFor(() -> "已认证".equals(text(again, R.id.tv_id_state)));
        assertEquals("已认证2项", text(again, R.id.tv_skill_state));
        assertEquals(View.VISIBLE, visibility(again, R.id.rating_id));
        assertEquals(server.getMaster(id).get("level").getAsInt() / 2f,
                ((AppCompatRatingBar) again.findViewById(R.id.rating_id)).getRating(), 0.01f);
        assertFalse(again.findViewById(R.id.btn_info).isEnabled());
        assertTrue(prefs().getIdVerified() && prefs().getSkillVerified());
    }

    @Test
    public void identityAuthUploadsTwoPhotosAndSubmitsForReview() throws Exception {
        int id = signIn();
        UserInfoActivity info = launch(UserInfoActivity.class);
        waitFor(CertificationTest::infoCached);
        click(info, R.id.btn_info);
        ShadowActivity.IntentForResult req = shadowOf(info).getNextStartedActivityForResult();
        IdentityAuthenticationActivity auth = launch(IdentityAuthenticationActivity.class, req.intent);
        assertEquals(View.GONE, visibility(auth, R.id.btn_jump));
        edit(auth, R.id.ed_name, "张建国");
        edit(auth, R.id.ed_id_num, "440305198512120011");
        choose(auth, R.id.tv_gender_choose, R.id.btn_negative);
        assertEquals("女", text(auth, R.id.tv_gender_choose));
        File fore = photo("id-fore.jpg", 40, 30);
        fromAlbum(auth, R.id.iv_id_foreground, fore);
        waitFor(() -> visibility(auth, R.id.mask_fore) == View.GONE);
        fromCamera(auth, R.id.iv_id_background, 30, 40);
        waitFor(() -> visibility(auth, R.id.mask_back) == View.GONE);
        click(auth, R.id.btn_next);
        waitFor(auth::isFinishing);
        assertEquals(100, shadowOf(auth).getResultCode());

        JsonObject identity = server.getMaster(id).getAsJsonObject("identity");
        assertEquals(0, identity.get("authState").getAsInt());
        JsonObject sent = identity.getAsJsonObject("submitted");
        assertEquals("张建国", sent.get("name").getAsString());
        assertEquals("440305198512120011", sent.get("idNum").getAsString());
        assertEquals(2, sent.get("gender").getAsInt());
        assertArrayEquals(Files.readAllBytes(fore.toPath()), server.getFile(sent.get("foreKey").getAsString()));
        String backKey = sent.get("backKey").getAsString();
        assertEquals(backKey, DigestUtils.md5Hex(server.getFile(backKey)));
        assertNotEquals(sent.get("foreKey").getAsString(), backKey);

        shadowOf(info).receiveResult(req.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        waitFor(() -> "认证中".equals(text(info, R.id.tv_id_state)));
        assertFalse(info.findViewById(R.id.btn_info).isEnabled());
    }

    @Test
    public void skillsCertificationListsServerStatusesAndMovesOn() throws Exception {
        int id = signIn();
        server.passSkill(id, 1000000);
        server.failSkill(id, 3000000);
        SkillsCertificationActivity sc = launch(SkillsCertificationActivity.class);
        waitFor(() -> visibility(sc, R.id.btn_finish) == View.VISIBLE);
        assertEquals(Arrays.asList("水管维修 已认证", "电路维修 申请认证", "家电维修 认证失败", "开锁换锁 申请认证"), rows(sc, R.id.lv_skill));
        clickRow(sc, R.id.lv_skill, 1);
        assertEquals(2000000, nextStarted(sc, SkillAuthenticationActivity.class).getIntExtra("skillType", 0));
        click(sc, R.id.btn_finish);
        assertTrue((nextStarted(sc, MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        click(sc, R.id.btn_title);
        nextStarted(sc, MainActivity.class);
    }

    @Test
    public void skillAuthenticationUploadsCertificatesAndRequestsManualReview() throws Exception {
        int id = signIn();
        Intent intent = new Intent(GFApplication.instance, SkillAuthenticationActivity.class);
        SkillAuthenticationActivity sa = launch(SkillAuthenticationActivity.class, intent.putExtra("skillType", 3000000));
        assertEquals("家电维修", text(sa, R.id.tv_type));
        click(sa, R.id.tv_example);
        assertTrue(nextStarted(sa, WebViewActivity.class).getStringExtra("url").endsWith("/explain/skillAuth"));
        File cert = photo("cert.jpg", 50, 20);
        fromAlbum(sa, R.id.iv_id_foreground, cert);
        waitFor(() -> visibility(sa, R.id.mask_fore) == View.GONE);
        fromCamera(sa, R.id.iv_id_background, 20, 50);
        waitFor(() -> visibility(sa, R.id.mask_back) == View.GONE);
        click(sa, R.id.btn_commit);
        waitFor(sa::isFinishing);
        JsonObject s = skill(id, 3000000);
        assertEquals(0, s.get("authState").getAsInt());
        List<String> keys = Arrays.asList(new com.google.gson.Gson().fromJson(s.getAsJsonObject("submitted").get("imageKeys"), String[].class));
        assertEquals(2, keys.size());
        assertArrayEquals(Files.readAllBytes(cert.toPath()), server.getFile(keys.get(0)));
        assertEquals(keys.get(1), DigestUtils.md5Hex(server.getFile(keys.get(1))));

        SkillAuthenticationActivity manual = launch(SkillAuthenticationActivity.class,
                new Intent(intent).putExtra("skillType", 4000000));
        click(manual, R.id.btn_manual);
        waitFor(manual::isFinishing);
        assertEquals("申请人工认证成功，请耐心等候认证结果", lastToast());
        assertTrue(skill(id, 4000000).get("manual").getAsBoolean());
        assertEquals(0, skill(id, 4000000).get("authState").getAsInt());
    }

    @Test
    public void skillManagementShowsCachedThenFetchedStatusesCertifiedFirst() throws Exception {
        int id = signIn();
        server.passSkill(id, 4000000);
        SkillManagementActivity sm = launch(SkillManagementActivity.class);
        waitFor(CertificationTest::skillCached);
        List<String> first = Arrays.asList("[已认证技能] 开锁换锁 已认证", "[可认证技能] 水管维修 申请认证", "电路维修 申请认证", "家电维修 申请认证");
        assertEquals(first, rows(sm, R.id.lv_skill_manage));

        server.passSkill(id, 2000000);
        ActivityController<SkillManagementActivity> c = Robolectric.buildActivity(SkillManagementActivity.class).create();
        assertEquals(first, rows(c.get(), R.id.lv_skill_manage));
        c.start().resume().visible();
        waitFor(() -> rows(c.get(), R.id.lv_skill_manage).get(1).startsWith("电路维修"));
        assertEquals(Arrays.asList("[已认证技能] 开锁换锁 已认证", "电路维修 已认证", "[可认证技能] 水管维修 申请认证", "家电维修 申请认证"),
                rows(c.get(), R.id.lv_skill_manage));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void identityFormChecksIdNumberAndPhotosAndSkips() throws Exception {
        signIn();
        IdentityAuthenticationActivity auth = launch(IdentityAuthenticationActivity.class);
        TextInputLayout num = auth.findViewById(R.id.ed_id_num);
        for (String bad : new String[]{"440305198512120012", "44030519851212001", "44030519851212001A"}) {
            edit(auth, R.id.ed_id_num, bad);
            assertEquals(bad, "请输入正确的身份证号码", String.valueOf(num.getError()));
        }
        for (String good : new String[]{"440305198512120011", "44030519900101123X", "44030519900101123x"}) {
            edit(auth, R.id.ed_id_num, good);
            assertNull(good, num.getError());
        }
        click(auth, R.id.btn_next);
        assertEquals("请选择上传两张照片", lastToast());
        click(auth, R.id.btn_jump);
        nextStarted(auth, SkillsCertificationActivity.class);
    }

    @Test
    public void uploadWhoseMd5ServerHoldsIsAcceptedWithExistingKey() throws Exception {
        int id = signIn();
        IdentityAuthenticationActivity auth = launch(IdentityAuthenticationActivity.class);
        edit(auth, R.id.ed_name, "李强");
        edit(auth, R.id.ed_id_num, "44030519900101123X");
        File f = photo("same.jpg", 36, 36);
        fromAlbum(auth, R.id.iv_id_foreground, f);
        waitFor(() -> visibility(auth, R.id.mask_fore) == View.GONE);
        click(auth, R.id.btn_next);
        assertEquals("照片2上传失败，请重新上传照片2", lastToast());
        fromAlbum(auth, R.id.iv_id_background, f);
        waitFor(() -> visibility(auth, R.id.mask_back) == View.GONE);
        assertEquals("文件已上传", lastToast());
        click(auth, R.id.btn_next);
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        nextStarted(auth, SkillsCertificationActivity.class);
        JsonObject sent = server.getMaster(id).getAsJsonObject("identity").getAsJsonObject("submitted");
        String md5 = DigestUtils.md5Hex(Files.readAllBytes(f.toPath()));
        assertEquals(md5, sent.get("foreKey").getAsString());
        assertEquals(md5, sent.get("backKey").getAsString());
    }

    @Test
    public void skillManagementClickRules() throws Exception {
        int id = signIn();
        server.passSkill(id, 1000000);
        server.failSkill(id, 2000000);
        Intent review = new Intent(GFApplication.instance, SkillAuthenticationActivity.class).putExtra("skillType", 3000000);
        SkillAuthenticationActivity manual = launch(SkillAuthenticationActivity.class, review);
        click(manual, R.id.btn_manual);
        waitFor(manual::isFinishing);

        SkillManagementActivity sm = launch(SkillManagementActivity.class);
        waitFor(CertificationTest::skillCached);
        assertEquals(Arrays.asList("[已认证技能] 水管维修 已认证", "[可认证技能] 电路维修 认证失败", "家电维修 审核中", "开锁换锁 申请认证"),
                rows(sm, R.id.lv_skill_manage));
        clickRow(sm, R.id.lv_skill_manage, 0);
        assertEquals("已认证成功", lastToast());
        clickRow(sm, R.id.lv_skill_manage, 2);
        assertEquals("正在审核认证中，请耐心等待", lastToast());
        assertNull(shadowOf(sm).getNextStartedActivity());
        clickRow(sm, R.id.lv_skill_manage, 1);
        assertEquals(2000000, nextStarted(sm, SkillAuthenticationActivity.class).getIntExtra("skillType", 0));
        clickRow(sm, R.id.lv_skill_manage, 3);
        assertEquals(4000000, nextStarted(sm, SkillAuthenticationActivity.class).getIntExtra("skillType", 0));
    }
}
