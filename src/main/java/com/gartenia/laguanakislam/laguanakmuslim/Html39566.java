/*
 * Shows HTML pages in a WebView and sends links with special schemes, or links meant to open
 * outside, to other apps. PageClient decides which navigations stay in the WebView. It records
 * currentUrl, lastUrl and loading, and these drive the refresh menu item, the retry dialog and the
 * Refresh action. ChromeClient keeps a pending geolocation prompt in geoCallback and geoOrigin
 * until onRequestPermissionsResult answers it. onResume and onPause set the resumed flag, which
 * decides whether error dialogs may appear, and they start and stop cookie syncing.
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

public class Html39566 extends AndromoActivity {
    int lastIndex = -1;
    /**
     * True from onResume until onPause; handleLoadError shows its retry dialog only while this is
     * true.
     */
    private boolean resumed;
    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu exists; every use checks
     * for null first.
     */
    MenuItem refreshItem;

    /**
     * Both location permissions are requested together with request code 1, and
     * onRequestPermissionsResult matches that code.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Static, so all instances of this activity share one helper; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    private int requestCode = -1;

    /**
     * When true, links that UriHelper does not mark as internal are rewritten and opened in
     * another app. While it is false, sms and smsto links are handled by their own branch instead.
     */
    private boolean externalLinks = false;
    /**
     * Set to true by onPageStarted and to false by onPageFinished; onCreateOptionsMenu reads it so
     * a menu built in the middle of a load still shows the indicator.
     */
    private boolean loading = false;
    /**
     * The last page that started loading other than about:blank; used to match load errors, to
     * retry and to refresh.
     */
    private String lastUrl;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient can grant
     * a prompt at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * Passed to five zoom and viewport settings in onCreate, so they are all on or all off
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * The prompt callback waiting for a runtime permission answer; onRequestPermissionsResult
     * invokes it and then clears it along with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Routes every navigation through shouldOverrideUri, and tracks page start, finish and errors
     * for the activity fields.
     */
    final class PageClient extends WebViewClient {
        /**
         * The URL most recently accepted or handed to another app; the about:blank branch uses it
         * to repeat or reload the previous target.
         */
        String currentUrl = "";

        /**
         * Acts only when the failing URL equals lastUrl, so errors on other URLs, such as
         * subresources, are ignored. It replaces the error page with about:blank, which
         * onPageFinished then clears from history. The dialog is skipped when the activity is not
         * resumed or is finishing.
         */
        private void handleLoadError(WebView view, String url) {
            if (lastUrl != null && lastUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (!resumed || isFinishing()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Html39566.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // lastUrl still holds the failed page because onPageStarted does not
                        // record about:blank, so Retry loads the real target.
                        if (lastUrl != null) {
                            view.loadUrl(lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        /**
         * Stores the URI as currentUrl before starting the activity so that a later about:blank
         * can send it again. An errorMessage of 0 suppresses the toast. Any exception gives false,
         * and the callers here ignore the result.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            currentUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but IntentHelper builds the intent from the URI and its scheme, and a
         * failure always shows the generic toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true stops the WebView from loading the URI; returning false lets it load. The
         * checks run in order: app links, then fixed schemes, then the externalLinks branch, then
         * the asset directory, then about:blank, and finally ordinary loading.
         */
        private boolean shouldOverrideUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            boolean isAllowed;

            // App links always return true, whether or not they opened; a failure only adds a
            // toast.
            if (UriHelper.isAppLink(uri)) {
                if (IntentHelper.openAppLink(Html39566.this, uri)) {
                    currentUrl = uri.toString();
                    return true;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is converted to a dial URI and rewritten, then sent to the dialer
                // with the DIAL action.
                launchIntent("android.intent.action.DIAL", UriRewriter.rewrite(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                Uri googledUri = null;
                String googledUrl = null;
                try {
                    if (UriHelper.shouldLoadInternally(uri)) {
                        currentUrl = urlString;
                        return false;
                    } else {
                        googledUri = UriRewriter.toExternal(uri);
                        googledUrl = googledUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), googledUrl);
                            currentUrl = googledUrl;
                            return true;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            currentUrl = googledUrl;
                            return true;
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                // Fallback after a failed hand-off. An internal URI shows a shortened name. A
                // rewritten URI shows its own name and makes currentUrl the rewritten URL.
                // Otherwise the original URI's name is shown.
                if (UriHelper.shouldLoadInternally(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.shorten(UriHelper.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                } else if (googledUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayName(googledUri)), Toast.LENGTH_SHORT).show();
                    currentUrl = googledUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = urlString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else {
                // about:blank is never loaded through this path. If the previous URL used a scheme
                // handed to another app, that URI is sent again; for example, with currentUrl
                // "mailto:x" the mailto branch launches mail once more. Otherwise the previous
                // page is reloaded.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri previousUri = Uri.parse(currentUrl);
                    if (previousUri == null) {
                        isAllowed = false;
                    } else {
                        String previousScheme = previousUri.getScheme();
                        isAllowed = "andromo".equals(previousScheme)
                                || "tel".equals(previousScheme)
                                || "mailto".equals(previousScheme)
                                || "geo".equals(previousScheme)
                                || "market".equals(previousScheme)
                                || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto"
                                .equals(previousScheme);
                    }
                    if (isAllowed) {
                        shouldOverrideUri(view, previousUri);
                    } else {
                        view.loadUrl(currentUrl);
                    }
                    return true;
                }
                // Any other URL loads in the WebView and becomes currentUrl.
                currentUrl = urlString;
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String address) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            if (address.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped here so that lastUrl keeps the real page for Retry and
            // Refresh.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback, which identifies the failed page by its URL string.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request-based callback on API 24 and later leads to the same handler through the
            // request URL.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the WebView so it is not used after its renderer has died; other
            // methods check webView for null. Returning true tells the system the app has handled
            // the loss.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later, the request's URI goes straight to the shared routing.
            return shouldOverrideUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are consumed without loading; other URLs are parsed and routed.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }
            return shouldOverrideUri(view, Uri.parse(url));
        }
    }

    /**
     * Answers WebView requests for more storage and prompts for location access.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimated 5 MB database gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(
                final String origin,
                final GeolocationPermissions.Callback callback) {
            // The retain flag is always false, so the WebView does not remember any answer given
            // here.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Grants at once only when both fine and coarse location are already held; otherwise
            // the callback waits for a runtime request.
            if ((ContextCompat.checkSelfPermission(Html39566.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(Html39566.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                callback.invoke(origin, true, false);
            } else {
                geoCallback = callback;
                geoOrigin = origin;

                // The request goes straight out unless the system says a rationale should be
                // shown, in which case the dialog below asks first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html39566.this, "android.permission.ACCESS_FINE_LOCATION")
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Html39566.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Html39566.this, locationPermissions, 1);
                } else {
                    String message = getString(R.string.location_permission_request);
                    // OK asks for the permissions and the answer arrives later in
                    // onRequestPermissionsResult; Cancel denies the pending prompt right away.
                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html39566.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(Html39566.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Dismissing the dialog by Back or by tapping outside also denies
                                // the prompt, so the page is not left waiting.
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup, access and
     * invocation failures are ignored, and nothing is called when webView is null.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the action view serves as the loading indicator; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html39566_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material".
        return parentHelper.isReachable(Html39566.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html39566_activity_title);

        // The cookie sync manager is created before any page loads and before onResume and onPause
        // call getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first navigation already
        // passes through PageClient.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go in the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are set only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are offered to an app that views the URL with its MIME type. When none exists,
        // IntentHelper opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                              long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String fileLocation = "file:///android_asset/Html39566".concat(navigationPage);
            webView.loadUrl(fileLocation);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // With no extra and no saved state, the start URL comes from a string resource.
            webView.loadUrl(getString(R.string.Html39566_webview_content));
        }

        // Called again from onDelayedAdLoad, so the content ad slot is filled in either path.
        AdManager.loadAd(Html39566.this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, the indicator is shown now.
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(Html39566.this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history first and only leaves the activity when there is none.
        if (keyCode != KeyEvent.KEYCODE_BACK || webView == null || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads lastUrl instead of calling reload, because after an error the WebView
        // shows about:blank and reload would only repeat the blank page.
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Pauses the WebView, stops cookie syncing and clears resumed so that no error dialogs appear
     * while in the background.
     */
    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 with a prompt still pending; every other result goes to the
        // superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is granted only if there is at least one result and all of them are granted. An
        // empty array, as after an interrupted request, counts as denied.
        boolean isGranted = false;
        if (grantResults.length > 0) {
            isGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }
        }

        // Answers the waiting page, then clears the pending pair so a repeated result cannot
        // invoke the callback twice.
        geoCallback.invoke(geoOrigin, isGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing and allows dialogs again.
     */
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved WebView state is restored in onCreate only when no navigation extra is
        // present.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // This layout must provide webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
