/*
 * Runs the same checks over each of the four Html screens in SCREENS. TITLES holds the matching
 * title string at the same index, and both arrays follow the launcher's order. No page is
 * rendered: each check drives the WebView's client and listeners through ShadowWebView, then reads
 * the started intents from the shadow activity and toasts from ShadowToast. Page URLs come from
 * page(), so each screen's bundled pages must sit in an asset folder named after the class's
 * simple name.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The four web screens, each reached from the launcher: page, refresh, Back, Up, links, downloads,
 * the offline dialog, and the scrim over the window insets.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * SCREENS[i], TITLES[i] and launcher list position i all name the same screen.
     */
    private static final Class<?>[] SCREENS = {Html139654.class, Html36338.class, Html39566.class, Html42830.class};
    private static final int[] TITLES = {R.string.Html139654_activity_title, R.string.Html36338_activity_title,
            R.string.Html39566_activity_title, R.string.Html42830_activity_title};

    /**
     * Idling after setup runs work posted during start-up, such as the first page load, before any
     * check.
     */
    private static Activity open(Class<?> screen) {
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static String page(Class<?> screen, String name) {
        return "file:///android_asset/" + screen.getSimpleName() + "/" + name;
    }

    @Test
    public void launcherListsTheWebScreensAndOpensEach() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < SCREENS.length; i++) {
            assertEquals(launcher.getString(TITLES[i]), list.getAdapter().getItem(i));
            // The click passes no view, with position and id both i; the intent it starts must
            // name the screen at that index.
            list.performItemClick(null, i, i);
            assertEquals(SCREENS[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachShowsItsBundledPageAndTitle() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity activity = open(SCREENS[i]);
            assertEquals(page(SCREENS[i], "index.html"), shadowOf(webView(activity)).getLastLoadedUrl());
            // Opened only to prove the asset exists: a missing file makes open() throw.
            activity.getAssets().open(SCREENS[i].getSimpleName() + "/index.html").close();
            assertEquals(activity.getString(TITLES[i]), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        }
    }

    @Test
    public void refreshReloadsThePageShowingProgressWhileItLoads() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // The shadow never loads pages, so the client's callbacks are called by hand: the
            // refresh item's action view stays expanded from start to finish.
            client.onPageStarted(webView, page(screen, "more.html"), null);
            assertTrue(refresh.isActionViewExpanded());
            client.onPageFinished(webView, page(screen, "more.html"));
            assertFalse(refresh.isActionViewExpanded());
            // Refresh reloads more.html, the page the client last reported, even though only
            // index.html was loaded by the screen.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertEquals(page(screen, "more.html"), shadowOf(webView).getLastLoadedUrl());
        }
    }

    /**
     * Sends a full press, down then up, as a device would.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backStepsThroughTheVisitedPagesThenLeaves() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            ShadowWebView shadow = shadowOf(webView(activity));
            // With two history entries, the first Back calls goBack once and lands on index.html;
            // the second finds no history left and finishes the screen.
            shadow.pushEntryToHistory(page(screen, "index.html"));
            shadow.pushEntryToHistory(page(screen, "more.html"));
            pressBack(activity);
            assertEquals(1, shadow.getGoBackInvocations());
            assertEquals(page(screen, "index.html"), webView(activity).getUrl());
            assertFalse(activity.isFinishing());
            pressBack(activity);
            assertTrue(activity.isFinishing());

            Activity crashed = open(screen);
            // After the renderer is reported gone, with a null detail, Back must still close the
            // screen.
            shadowOf(webView(crashed)).getWebViewClient().onRenderProcessGone(webView(crashed), null);
            pressBack(crashed);
            assertTrue(crashed.isFinishing());
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            // android.R.id.home is the Up item; it starts MainActivity and finishes this screen.
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void pageLinksAreHandedToAppsWithTheToastWhenNoneTakesThem() throws Exception {
        // Each row holds a scheme, the action of the intent it should start, and the name of the
        // string shown when no app takes it.
        String[][] expected = {
                {"tel", Intent.ACTION_DIAL, "dialer_not_available"},
                {"sms", Intent.ACTION_VIEW, "no_app_found_to_open_url"},
                {"mailto", Intent.ACTION_VIEW, "no_email_clients_configured"},
                {"geo", Intent.ACTION_VIEW, "no_app_found_to_open_map_location"},
                {"market", Intent.ACTION_VIEW, "no_app_found_to_open_market_link"}};
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String html;
            try (InputStream in = activity.getAssets().open(screen.getSimpleName() + "/index.html")) {
                // The \A delimiter makes the whole stream a single token.
                html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            for (String[] link : expected) {
                // Takes the first href with that scheme, so every screen's index page must hold
                // one link of each kind.
                Matcher href = Pattern.compile("href=\"(" + link[0] + ":[^\"]*)\"").matcher(html);
                assertTrue(link[0], href.find());
                Uri uri = Uri.parse(href.group(1));

                // Unchecked, startActivity succeeds with no app to take the intent; checked, it
                // throws ActivityNotFoundException, and the screen must answer with the toast.
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
                assertTrue(client.shouldOverrideUrlLoading(webView, uri.toString()));
                Intent sent = shadowOf(activity).getNextStartedActivity();
                assertEquals(link[1], sent.getAction());
                assertEquals(uri.getScheme(), sent.getScheme());
                // The intent keeps the link's scheme and scheme-specific part; a tel link, for
                // example, goes out as ACTION_DIAL with the same tel data.
                assertEquals(uri.getSchemeSpecificPart(), sent.getData().getSchemeSpecificPart());

                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
                assertTrue(client.shouldOverrideUrlLoading(webView, uri.toString()));
                // The string is looked up by its name at run time, from the table's third column.
                int toast = activity.getResources().getIdentifier(link[2], "string", activity.getPackageName());
                assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void appLinkOpensTheNamedScreenAtItsPage() {
        Activity about = open(Html139654.class);
        WebView webView = webView(about);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "andromo://Html36338/index.html"));
        Activity guide = Robolectric.buildActivity(Html36338.class, shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals(page(Html36338.class, "index.html"), shadowOf(webView(guide)).getLastLoadedUrl());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A link naming no such screen shows failed_to_open_url with the link, because the intent
        // finds no activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen/"));
        assertEquals(about.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen/"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadIsHandedToAnAppByItsMimeType() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            // The URL and MIME type go into an ACTION_VIEW intent; the user agent, disposition and
            // length do not appear in it.
            shadowOf(webView(activity)).getDownloadListener()
                    .onDownloadStart("http://localhost/lesson.pdf", "WebView", "attachment", "application/pdf", 1024);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals("application/pdf", sent.getType());
            assertEquals("http://localhost/lesson.pdf", sent.getDataString());
        }
    }

    @Test
    public void failedLoadShowsTheOfflineDialogWhoseRetryLoadsThePageAgain() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String index = page(screen, "index.html");
            client.onPageStarted(webView, index, null);
            // A host lookup error after the page starts replaces the page with about:blank and
            // shows the offline dialog.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", index);
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The reload and the dismissal may be posted, so the looper is idled before the check.
            ShadowLooper.idleMainLooper();
            assertEquals(index, shadowOf(webView).getLastLoadedUrl());
            assertFalse(dialog.isShowing());
        }
    }

    /**
     * Draws the whole view into a new bitmap and reads one pixel; the view needs a non-zero
     * laid-out size.
     */
    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutDrawsItsInsetForegroundWhenInsetsAreApplied() {
        // visible() lays out the decor view, and NATIVE graphics give real pixels to compare.
        Activity activity = Robolectric.buildActivity(Html42830.class).setup().visible().get();
        View decor = activity.getWindow().getDecorView();
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Halfway down, x = 5 lies inside the 10-pixel left inset and x = 20 outside it, so only
        // the first pixel should change once the foreground is drawn.
        int y = decor.getHeight() / 2;
        int before = pixel(decor, 5, y);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 0, 0, 0)).build());
        assertNotEquals(before, pixel(decor, 5, y));
        assertEquals(before, pixel(decor, 20, y));
    }
}
