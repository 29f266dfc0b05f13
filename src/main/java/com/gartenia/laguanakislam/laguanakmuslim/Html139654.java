/*
 * Shows bundled HTML pages or a configured start page in a WebView, sends links with special
 * schemes to other apps, offers a retry dialog when the current page fails to load, and connects
 * page geolocation prompts to Android runtime permissions. onCreate configures the WebView and
 * chooses what to load. ArchiveWebViewClient then routes each navigation through handleUrl and
 * keeps currentUrl, lastUrl and the loading flag up to date. The refresh menu item reads both
 * currentUrl and the loading flag. ArchiveChromeClient stores a pending geolocation callback that
 * onRequestPermissionsResult answers for request code 1. The lifecycle methods pause and resume
 * the WebView and cookie syncing, and set the resumed flag.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html139654 extends AndromoActivity {


    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult counts the request as granted only if every entry in the result
     * comes back granted.
     */
    private static String[] locationPermissions = new String[]{
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Static, so all instances share it; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Assigned in onCreate and set back to null in onRenderProcessGone after it is destroyed,
     * which is why later uses check it for null first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so each expand or collapse of the indicator is
     * guarded.
     */
    MenuItem refreshItem;
    /**
     * The last URL other than about:blank that started loading; refresh reloads it, and
     * showErrorDialog reacts only to errors for this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog appears only while it is true.
     */
    private boolean resumed;

    /**
     * Looks up a public no-argument WebView method by name at run time and calls it, so "onPause"
     * calls WebView.onPause; if the lookup fails or the call throws, nothing happens and the
     * lifecycle goes on.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // do nothing
            } catch (IllegalAccessException e) {
                // do nothing
            } catch (InvocationTargetException e) {
                // do nothing
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator, and onPageFinished
     * collapses it; onPageStarted calls this, and so does onCreateOptionsMenu when a load began
     * before the menu existed.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html139654_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The WebView is fully configured before anything loads so the first page gets these settings.
     * The content is chosen in this order: a non-empty page extra, then saved state, then the
     * start URL from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // screenIndex starts as -1 from its field initialiser, so the lookup runs only when no
        // other value was set.
        if (screenIndex == -1) {
            screenIndex = ChannelLookup.lookupId(this);
        }
        String externalUrl = "";
        setToolbarTitle(R.string.Html139654_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished fetch with
        // getInstance, so it has to exist before they run.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        // ArchiveChromeClient checks the same flag before it answers any location prompt.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and third-party cookie settings are applied only from API 21 on.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) { //8 and above only
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all four zoom and viewport settings, while the on-screen zoom buttons
        // stay hidden so pinch zoom works without an overlay.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first asks another app to VIEW the URL with its MIME type; if no activity
        // matches, the URL goes to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                                              String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignore) {
                    // No app can open the file directly, hand the link over instead
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        // externalUrl starts as "" and getStringExtra gives null when the extra is missing, so the
        // check below covers both cases.
        Intent intent = this.getIntent();
        if (intent != null) {
            externalUrl = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.NAVIGATION_PAGE");
        }
        if (externalUrl != null && !externalUrl.equals("")) {
            externalUrl = "file:///android_asset/Html139654".concat(externalUrl);
            webView.loadUrl(externalUrl);
        } else if (savedInstanceState != null) {
            // restoreState brings back the back/forward list that onSaveInstanceState stored.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html139654_webview_content));
        }
        // Loads the content ad into contentAdLayout; onDelayedAdLoad makes the same call again.
        AdManager.loadAd(this,
                findViewById(R.id.contentAdLayout),
                AdSettings.Placement.CONTENT,
                false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // refreshItem is set here. A load that started earlier found it null, so while loading is
        // still true the indicator is started now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                findViewById(R.id.contentAdLayout),
                AdSettings.Placement.CONTENT,
                false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back through the WebView history; only when there is nothing to go back
        // to does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // currentUrl is reloaded instead of calling reload(), because after an error the WebView
        // shows about:blank, which onPageStarted never records; reload() is used only when no page
        // has started yet.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pauses the WebView, stops cookie syncing and clears resumed, so error dialogs are not
        // shown while the activity is in the background.
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only request code 1 while a callback and origin are waiting. An empty result
        // array counts as denied, and so does any single denial: [GRANTED, DENIED] gives false.
        // The answer is sent with retain set to false, and both fields are then cleared so a later
        // result cannot reuse them.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed.
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView history into outState so onCreate can restore it when no page
            // extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
        this.setContentView(R.layout.webview_main);
    }

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it.
     */
    private boolean loading = false;

    /**
     * Decides for every navigation whether the WebView loads it or another app gets it, and
     * updates the activity's page state on start, finish, errors and renderer loss.
     */
    final class ArchiveWebViewClient extends WebViewClient {

        /**
         * The URL most recently routed or launched; when a navigation reaches about:blank,
         * handleUrl replays it.
         */
        String lastUrl = "";

        private void showErrorDialog(final WebView view, String url) {
            // Errors for URLs other than currentUrl, such as a failing image, are ignored. For the
            // current page the view is blanked, and the dialog offers Retry, which reloads
            // currentUrl.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Clear the previous page
                view.loadUrl("about:blank");
                // isFinishing is checked as well, so no dialog is built for an activity that is
                // closing.
                if (resumed && !Html139654.this.isFinishing()) {
                    // Only show the dialog while the activity is in the foreground
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html139654.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Stores the URI in lastUrl before trying, builds the intent through
         * IntentHelper.createIntent, and shows a toast if any exception occurs; returns whether an
         * activity was started.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(Html139654.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        /**
         * Returning true tells the WebView not to load the URL; false lets it load. The checks run
         * in order: app links, tel, sms and smsto (only without the external handler), mailto,
         * geo, market, vnd.youtube, then everything else. For example, "geo:0,0" is rewritten,
         * opened with a VIEW intent, and returns true.
         */
        private boolean handleUrl(WebView view, Uri url) {
            boolean linkHandled = false;
            String scheme = url.getScheme();
            String urlString = url.toString();
            if (UriHelper.isAppLink(url)) {
                if (!IntentHelper.openAppLink(Html139654.this, url)) {
                    Toast.makeText(Html139654.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayName(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                linkHandled = true;
            } else if ("tel".equals(scheme)) {
                // Tel links are turned into a dial URI and launched with the DIAL action, which
                // opens the dialer without placing the call; this happens in either handler mode.
                url = UriRewriter.rewrite(UriHelper.toDialUri(url), 5432);
                launchActionIntent("android.intent.action.DIAL", url, R.string.dialer_not_available);
                linkHandled = true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                url = UriRewriter.rewrite(url, 5432);
                launchExternalIntent(url, scheme);
                linkHandled = true;
            } else if ("mailto".equals(scheme)) {
                url = UriRewriter.rewrite(url, 5418);
                launchActionIntent("android.intent.action.VIEW", url, R.string.no_email_clients_configured);
                linkHandled = true;
            } else if ("geo".equals(scheme)) {
                url = UriRewriter.rewrite(url, 5418);
                launchActionIntent("android.intent.action.VIEW", url, R.string.no_app_found_to_open_map_location);
                linkHandled = true;
            } else if ("market".equals(scheme)) {
                url = UriRewriter.rewrite(url, 5432);
                launchActionIntent("android.intent.action.VIEW", url, R.string.no_app_found_to_open_market_link);
                linkHandled = true;
            } else if ("vnd.youtube".equals(scheme)) {
                url = UriRewriter.rewrite(url, 5383);
                launchActionIntent("android.intent.action.VIEW", url, R.string.no_app_found_to_open_url);
                linkHandled = true;
            } else {
                // In external mode, URLs that shouldLoadInternally accepts stay in the WebView
                // (return false). All others are converted with toExternal and opened; a missing
                // app only shows a toast, and the link still counts as handled.
                if (useExternalHandler) {
                    Uri parsedUri = null;
                    String convertedUrl;

                    try {
                        // Let the WebView itself load these URLs
                        if (UriHelper.shouldLoadInternally(url)) {
                            lastUrl = urlString;
                            return false;
                        }

                        parsedUri = UriRewriter.toExternal(url);
                        convertedUrl = parsedUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), convertedUrl);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(Html139654.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = convertedUrl;
                        return true;
                    } catch (Exception ex) {
                        // Opening the URL externally failed, report it to the user
                        if (UriHelper.shouldLoadInternally(url)) {
                            Toast.makeText(Html139654.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.shorten(UriHelper.getDisplayName(url))), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        } else if (parsedUri != null) {
                            convertedUrl = parsedUri.toString();
                            Toast.makeText(Html139654.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayName(parsedUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = convertedUrl;
                        } else {
                            Toast.makeText(Html139654.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayName(url)), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        }
                        linkHandled = true;
                    }
                } else if ("file:///android_asset/webkit/".equals(urlString)) {
                    linkHandled = false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri savedUri = Uri.parse(lastUrl);
                    boolean override = false;
                    if (savedUri != null) {
                        String savedScheme = savedUri.getScheme();
                        override = "andromo".equals(savedScheme) ||
                                "tel".equals(savedScheme) ||
                                "mailto".equals(savedScheme) ||
                                "geo".equals(savedScheme) ||
                                "market".equals(savedScheme) ||
                                "vnd.youtube".equals(savedScheme) ||
                                "sms".equals(savedScheme) ||
                                "smsto".equals(savedScheme);
                    }
                    if (override) {
                        handleUrl(view, savedUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    linkHandled = true;
                } else {
                    // Any other URL in normal mode is recorded and loaded by the WebView itself.
                    lastUrl = urlString;
                    linkHandled = false;
                }
            }
            return linkHandled;
        }

        /**
         * Stores the URI in lastUrl, starts an intent with the given action, and returns whether
         * that worked.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Only show a message when one was given
                if (errorStringId != 0) {
                    Toast.makeText(Html139654.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the indicator and flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clear the history since this was just to clear the webview when reloading a page that failed
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps pointing at the page that failed,
            // which Retry and refresh then reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the request URL is passed on; the error code read here goes no further.
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showErrorDialog(view, failingUrl);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Drop the WebView so the app keeps running
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // The default implementation returns null, so every request loads normally without
            // interception.
            return super.shouldInterceptRequest(view, url);

        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer callback passes the request's Uri straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL returns true, so nothing loads, and it is stored in lastUrl; any
            // other URL is parsed and sent to handleUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }

    /**
     * Grows web database quotas and answers geolocation prompts from the page.
     */
    final class ArchiveChromeClient extends WebChromeClient {
        /**
         * estimatedSize alone sets the new quota, so 5 MB estimated becomes 10 MB; currentQuota
         * and totalUsedQuota are not used.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Provide twice the required space for the current database
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Html139654.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Html139654.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html139654.this, "android.permission.ACCESS_FINE_LOCATION") ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html139654.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String promptMsg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permissions; Cancel denies. Dismissing with back
                                // goes through cancelListener, which also denies.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html139654.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html139654.this);
                        builder.setMessage(promptMsg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();

                    } else {
                        ActivityCompat.requestPermissions(Html139654.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * -1 means no screen index yet; onCreate fills it from ChannelLookup.
     */
    int screenIndex = -1;
    private int pageIndex = -1;
    /**
     * Selects the external routing branch in handleUrl and turns off the separate sms branch.
     */
    private boolean useExternalHandler = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Set together with pendingGeoOrigin when a permission request is needed, and cleared again in
     * onRequestPermissionsResult after the answer is sent.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
}
