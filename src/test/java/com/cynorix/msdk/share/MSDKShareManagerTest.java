/*
 * Robolectric tests for the share manager, covering both the older builder-and-share path and the
 * V2 per-channel call. A channel's app counts as present when its package is installed in the
 * shadow package manager. Each test checks up to three outcomes: the intent started on the current
 * activity, the OnCallbackShareResult message sent to Unity, and the share event delivered to the
 * local server through the data report. setUp starts the SDK, configures the Facebook SDK without
 * letting its background tasks run, and waits until share events left over from earlier tests have
 * been delivered and discarded, so that reported() only sees the current test's event. Answers
 * from other apps are simulated by building their result intents and passing them to
 * onActivityResult or handleShareResult.
 */
package com.cynorix.msdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;
import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

import msdkserver.CoreRoutes;

/** The game's share calls through MSDKShareManager, each channel's app present as a package. */
@RunWith(RobolectricTestRunner.class)
public class MSDKShareManagerTest {

    private static final String FB_APP_ID = "100000000000001";
    /**
     * The singleton share manager; every test makes it use the activity returned by SdkRun.start.
     */
    private final MSDKShareManager share = MSDKShareManager.getInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = SdkRun.start(false);
        ActivityUtil.getInstance().setCurrentActivity(activity);
        // The host's Facebook set-up (analytics does it in the game); its background fetches stay off.
        FacebookSdk.setExecutor(r -> { });
        FacebookSdk.setApplicationId(FB_APP_ID);
        FacebookSdk.setClientToken("local-facebook-token");
        if (!FacebookSdk.isInitialized()) {
            // sdkInitialize runs only the first time; afterwards only the id and token set above
            // are refreshed.
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        }
        // INTERNET is granted to the application the Facebook SDK holds, so its permission checks
        // against that context pass.
        shadowOf((Application) FacebookSdk.getApplicationContext()).grantPermissions(Manifest.permission.INTERNET);
        UnityPlayer.clearMessages();
        // Earlier tests' share events (tracked asynchronously) reach the server before this test starts.
        int[] seen = {-1};
        SdkRun.until("earlier share events sent", () -> {
            DataReportManager.getInstance().flushRecords();
            Thread.sleep(200);
            int now = CoreRoutes.events.size();
            // Quiet means the server's event count did not change since the previous poll and no
            // share rows are still stored locally waiting to be sent, so two polls in a row must
            // agree.
            boolean quiet = now == seen[0] && SdkRun.rows(MSDKShareManager.SHARE_DATA_REPORT_KEY).isEmpty();
            seen[0] = now;
            return quiet;
        });
        // The events list is locked here as in reported(), since reporting appends to it from
        // another thread.
        synchronized (CoreRoutes.events) {
            CoreRoutes.events.removeIf(e -> e.toString().contains(MSDKShareManager.SHARE_DATA_REPORT_KEY));
        }
        CoreRoutes.events.clear();
    }

    // --- the legacy path: setShareData, then share ---

    @Test
    public void facebookLinkOpensTheFeedDialogAndItsResultComesBack() throws Exception {
        share.setShareData(new MSDKShareData.Builder().setShareType(MSDKShareType.FACEBOOK)
                .setLink("https://game.example/invite").setTag("#moba").build()).share();
        // With no Facebook app installed, the link share opens the Facebook SDK's own
        // FacebookActivity for a result.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", dialog.intent.getComponent().getClassName());

        // A "post" gesture is mapped to errorCode 0; the report records share_content 3 and
        // share_result 0 for this link share.
        share.onActivityResult(dialog.requestCode, Activity.RESULT_OK, facebookAnswer(dialog, "post"));
        assertEquals(0, result().getInt("errorCode"));
        JSONObject report = reported();
        assertEquals(3, report.getInt("share_content"));
        assertEquals(0, report.getInt("share_result"));
    }

    @Test
    public void facebookPhotoGoesToTheFacebookAppAndACancelComesBack() throws Exception {
        // Once the Facebook app is installed and recognised, the photo share is sent to that
        // package instead of the SDK's own dialog.
        installFacebookApp("com.facebook.katana");
        share.setShareData(new MSDKShareData.Builder().setShareType(MSDKShareType.FACEBOOK)
                .setPhotoPath(png()).build()).share();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana", dialog.intent.getPackage());
        share.onActivityResult(dialog.requestCode, Activity.RESULT_OK, facebookAnswer(dialog, "cancel"));
        // A "cancel" gesture becomes -2 both in the Unity result and in the reported share_result.
        assertEquals(-2, result().getInt("errorCode"));
        assertEquals(-2, reported().getInt("share_result"));
    }

    @Test
    public void facebookVideoGoesToTheFacebookApp() throws Exception {
        installFacebookApp("com.facebook.katana");
        share.setShareData(new MSDKShareData.Builder().setShareType(MSDKShareType.FACEBOOK)
                .setVideoPath(Uri.fromFile(file("clip.mp4")).toString()).build()).share();
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", dialog.getPackage());
    }

    @Test
    public void messengerPhotoIsAnsweredThroughTheFacebookSharer() throws Exception {
        installFacebookApp("com.facebook.orca");
        // The array lets the anonymous listener record the failure code for the assert below.
        int[] code = new int[1];
        share.setShareData(new MSDKShareData.Builder().setShareType(MSDKShareType.MESSENGER)
                .setPhotoPath("https://game.example/a.png").setListener(new MSDKShareListener() {
                    @Override public void onShareSuccess() { }
                    @Override public void onShareFailed(int c, String msg) { code[0] = c; }
                    @Override public void onShareCancel() { }
                }).build()).share();
        // A Messenger photo share fails at once, without starting any activity, and the same -4
        // reaches the listener, Unity and the report, where share_type is 1.
        assertEquals(-4, code[0]);
        JSONObject unity = result();
        assertEquals(-4, unity.getInt("errorCode"));
        assertEquals("Messenger does not support share photo", unity.getString("msg"));
        JSONObject report = reported();
        assertEquals(1, report.getInt("share_type"));
        assertEquals(-4, report.getInt("share_result"));
    }

    @Test
    public void tiktokPhotoGoesOutAsAContentUriAndTheAnswerComesBack() throws Exception {
        install("com.zhiliaoapp.musically");
        share.setShareData(new MSDKShareData.Builder().setShareType(MSDKShareType.TIKTOK)
                .setPhotoPath(png()).build()).share();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zhiliaoapp.musically", sent.getComponent().getPackageName());
        // The photo path is turned into a content URI under the app's own package name plus
        // ".fileprovider" and attached as ClipData.
        Uri media = sent.getClipData().getItemAt(0).getUri();
        assertEquals("content", media.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", media.getAuthority());

        // An answer with error code 0 is reported as success, with share_type 2.
        share.handleShareResult(tiktokAnswer(0, null));
        assertEquals(0, result().getInt("errorCode"));
        JSONObject report = reported();
        assertEquals(2, report.getInt("share_type"));
        assertEquals(0, report.getInt("share_result"));
    }

    // --- share V2: one call per channel ---

    @Test
    public void v2FacebookTextIsALinkWhoseResultComesBack() throws Exception {
        install("com.facebook.katana");
        // v2 arguments are channel, type and param; the tests use channel 0 for Facebook and type
        // 2 for text, and text with a link is shared as a link whose result comes back through
        // onActivityResult.
        share.share(v2(0, 2, new JSONObject().put("link", "https://game.example").put("contents", "#moba")));
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        share.onActivityResult(dialog.requestCode, Activity.RESULT_OK, facebookAnswer(dialog, "post"));
        assertEquals(0, result().getInt("errorCode"));
        assertEquals(0, reported().getInt("share_channel"));
    }

    @Test
    public void v2TiktokVideoFailureIsPassedOn() throws Exception {
        install("com.ss.android.ugc.aweme.mobile", "com.ss.android.ugc.trill");
        share.share(v2(1, 1, new JSONObject().put("mediaPath", "content://media/external/video/1")));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", sent.getType());

        // A failing TikTok answer (-3) reaches Unity as errorCode -4, with TikTok's own message
        // passed on unchanged.
        share.handleShareResult(tiktokAnswer(-3, "upload failed"));
        JSONObject unity = result();
        assertEquals(-4, unity.getInt("errorCode"));
        assertEquals("upload failed", unity.getString("msg"));
        assertEquals(1, reported().getInt("share_channel"));
    }

    @Test
    public void v2TwitterOpensTheTweetPage() throws Exception {
        install("com.twitter.android");
        share.share(v2(2, 2, new JSONObject().put("contents", "gg wp").put("link", "https://game.example")
                .put("hashTag", "moba")));
        // Each part is percent-encoded into the tweet URL: the space becomes %20, the link's colon
        // and slashes are encoded, and the hashtag is sent without a '#'.
        assertEquals("https://twitter.com/intent/tweet?text=gg%20wp&url=https%3A%2F%2Fgame.example&hashtags=moba",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, result().getInt("errorCode"));
        assertEquals(2, reported().getInt("share_channel"));
    }

    @Test
    public void v2WhatsAppSendsTheText() throws Exception {
        install("com.whatsapp");
        // Channel 3 with type 2 sends the contents as EXTRA_TEXT directly to the WhatsApp package.
        share.share(v2(3, 2, new JSONObject().put("contents", "gg wp")));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("gg wp", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, result().getInt("errorCode"));
    }

    @Test
    public void v2SystemSendsTextAndImage() throws Exception {
        share.share(v2(4, 2, new JSONObject().put("contents", "gg wp")));
        assertEquals("gg wp", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        share.share(v2(4, 0, new JSONObject().put("mediaPath", "content://media/1")));
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", image.getType());
        assertEquals(Uri.parse("content://media/1"), image.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void v2KakaoByTemplateAndByIdOpensKakaoTalk() throws Exception {
        install("com.kakao.talk");
        JSONObject feed = new JSONObject("{\"object_type\":\"feed\",\"content\":{\"title\":\"Join\","
                + "\"image_url\":\"https://game.example/a.png\",\"link\":{\"web_url\":\"https://game.example\"}}}");
        // The feed template is given as JSON text and passed through as template_json in the link,
        // alongside the configured Kakao app key.
        share.share(v2(5, 2, new JSONObject().put("kakaoFeedTemplate", feed.toString())));
        Uri link = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("local-kakao-app-key", link.getQueryParameter("appkey"));
        assertEquals("Join", new JSONObject(link.getQueryParameter("template_json")).getJSONObject("content").getString("title"));
        assertEquals(5, reported().getInt("share_channel"));

        // Given only a template id, the share instead goes to the KakaoTalk package with
        // template_id in the URI.
        share.share(v2(5, 2, new JSONObject().put("kakaoTemplateId", "12345")));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kakao.talk", sent.getPackage());
        assertEquals("12345", sent.getData().getQueryParameter("template_id"));
    }

    @Test
    public void v2LineOpensTheShareUrl() throws Exception {
        install("jp.naver.line.android");
        share.share(v2(6, 2, new JSONObject().put("contents", "a b&c")));
        // Contents are percent-encoded into the LINE share URL: "a b&c" becomes a%20b%26c.
        assertEquals("https://line.me/R/share?text=a%20b%26c", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, result().getInt("errorCode"));
    }

    @Test
    public void v2NaverOpensTheCafeWriter() throws Exception {
        install("com.nhn.android.navercafe");
        share.share(v2(7, 2, new JSONObject().put("contents", "gg").put("naverCafeUrl", "moba")
                .put("naverSubject", "hi").put("naverMenuId", "3")));
        Uri write = shadowOf(activity).getNextStartedActivity().getData();
        // The whole URI is compared, so the query order cafeurl, contents, menuId, subject, appid
        // is part of what the test checks.
        assertEquals("navercafe://write?cafeurl=moba&contents=gg&menuId=3&subject=hi&appid=com.naver.android.cafe",
                write.toString());
        assertEquals(0, result().getInt("errorCode"));
    }

    @Test
    public void v2ChannelWithoutItsAppIsRefused() throws Exception {
        // With WhatsApp not installed, nothing is started and the refusal still reaches both Unity
        // and the report with -1.
        share.share(v2(3, 2, new JSONObject().put("contents", "gg")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        JSONObject unity = result();
        assertEquals(-1, unity.getInt("errorCode"));
        assertEquals("app not installed", unity.getString("msg"));
        JSONObject report = reported();
        assertEquals(3, report.getInt("share_channel"));
        assertEquals(-1, report.getInt("share_result"));
    }

    @Test
    public void installedAppsListsTheKnownOnesPresent() throws Exception {
        // org.other.app is not one of the known channels, so only two of the three installed
        // packages are listed; link sharing is reported as supported.
        install("com.whatsapp", "jp.naver.line.android", "org.other.app");
        JSONObject apps = new JSONObject(share.getInstalledApps());
        assertEquals(2, apps.getJSONArray("installed_app").length());
        assertTrue(apps.toString().contains("whatsApp") && apps.toString().contains("line"));
        assertTrue(MSDKShareManager.isSupportLink());
    }

    // --- helpers ---

    private static MSDKShareDataV2 v2(int channel, int type, JSONObject param) {
        // shareParam is stored as JSON text, so each test builds a JSONObject and hands over its
        // string form.
        MSDKShareDataV2 data = new MSDKShareDataV2();
        data.setShareChannel(channel);
        data.setShareType(type);
        data.setShareParam(param.toString());
        return data;
    }

    /** The last result Unity's MSDKShareManager object got, after waiting for one. */
    private static JSONObject result() throws Exception {
        String[] found = new String[1];
        SdkRun.until("share result", () -> {
            // All messages are scanned on every poll and the last matching one wins, so a result
            // sent earlier in the same test is replaced by a later one.
            for (String[] m : UnityPlayer.getMessages()) {
                if ("MSDKShareManager".equals(m[0]) && "OnCallbackShareResult".equals(m[1])) {
                    found[0] = m[2];
                }
            }
            return found[0] != null;
        });
        return new JSONObject(found[0]);
    }

    /** The content of the last share event the data report delivered to the server. */
    private static JSONObject reported() throws Exception {
        JSONObject[] found = new JSONObject[1];
        SdkRun.until("share event", () -> {
            // Flushing on every poll pushes queued records to the server instead of waiting for
            // the report's own schedule.
            DataReportManager.getInstance().flushRecords();
            synchronized (CoreRoutes.events) {
                for (JSONObject e : CoreRoutes.events) {
                    if (e.toString().contains(MSDKShareManager.SHARE_DATA_REPORT_KEY)) {
                        found[0] = e;
                    }
                }
            }
            return found[0] != null;
        });
        // The share fields are JSON text inside the event's event_desc, so they are parsed again
        // here.
        return new JSONObject(found[0].getString("event_desc"));
    }

    /** What the Facebook app or its dialog returns: the call's bridge args and the completion gesture. */
    private static Intent facebookAnswer(ShadowActivity.IntentForResult dialog, String gesture) {
        Bundle results = new Bundle();
        results.putString("completionGesture", gesture);
        // The request intent's extras are copied so the answer carries that same call's bridge
        // arguments, and the result bundle sits under the key the Facebook protocol reads.
        return new Intent().putExtras(dialog.intent).putExtra("com.facebook.platform.protocol.RESULT_ARGS", results);
    }

    private static Intent tiktokAnswer(int errorCode, String msg) {
        // A result intent in the shape handleShareResult reads from TikTok: a params type, an
        // error code and an optional message.
        return new Intent().putExtra("_bytedance_params_type", 4)
                .putExtra("_bytedance_params_error_code", errorCode).putExtra("_bytedance_params_error_msg", msg);
    }

    /**
     * A bare PackageInfo with only a package name is enough for these installed-app checks.
     */
    private static void install(String... packages) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            pm.installPackage(info);
        }
    }

    /**
     * Writes four bytes so the file exists; the video test only uses its file URI.
     */
    private File file(String name) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        return f;
    }

    private String png() throws Exception {
        File f = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 4×4 bitmap saved as PNG gives the photo shares a real image file; the returned
            // value is a plain path, not a URI.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** The Facebook app as the Facebook SDK finds it: its platform provider, versions and activity. */
    private static void installFacebookApp(String name) {
        // A generic brand together with a debuggable app makes the Facebook SDK accept the
        // installed app without matching its signature.
        ShadowBuild.setBrand("generic");
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ProviderInfo provider = new ProviderInfo();
        // The Facebook SDK asks this provider authority, answered by Versions, which protocol
        // versions the app supports.
        provider.authority = name + ".provider.PlatformProvider";
        provider.packageName = name;
        provider.name = Versions.class.getName();
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.providers = new ProviderInfo[]{provider};
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        Robolectric.setupContentProvider(Versions.class, provider.authority);
        ComponentName platform = new ComponentName(name, name + ".PlatformActivity");
        // The SDK finds the app's platform activity by resolving this action with the default
        // category, so both the activity and its filter must be registered.
        pm.addActivityIfNotPresent(platform);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(platform, filter);
    }

    /** The protocol versions the Facebook app answers. */
    public static class Versions extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Returns one row per supported version in a single "version" column; the Facebook SDK
         * chooses a protocol version from these rows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor versions = new MatrixCursor(new String[]{"version"});
            for (int v : new int[]{20130618, 20140204, 20140324, 20141028, 20141218, 20210906}) {
                versions.addRow(new Object[]{v});
            }
            return versions;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
