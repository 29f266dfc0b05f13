/*
 * Shows a bundled HTML archive in a WebView inside a toolbar activity, choosing the start page
 * from a navigation extra, from saved state or from a string resource. The activity owns the
 * WebView and its lifecycle. ChromeClientImpl answers storage-quota and geolocation prompts, and
 * WebViewClientImpl decides for each navigation whether the page loads in place or goes to another
 * app. Both clients share the activity's fields: lastUrl is recorded in onPageStarted and feeds
 * the refresh item and the offline Retry button, pageLoading and refreshItem drive the loading
 * indicator, and isResumed gates the offline dialog. A geolocation prompt that needs runtime
 * permission is held in pendingPermissionCallback and pendingOrigin until
 * onRequestPermissionsResult or the rationale dialog answers it.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.Manifest;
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

public class Html36338 extends AndromoActivity {

    /**
     * Shared by every instance; isParentReachable passes it this activity and the string
     * "material".
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Both location permissions are requested together with request code 1, which is the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

    /**
     * Refresh action item, null until onCreateOptionsMenu runs; each use checks for null because
     * page callbacks can arrive before the menu exists.
     */
    private MenuItem refreshItem;
    /**
     * URL of the last real page start, with about:blank excluded. WebViewClientImpl has a separate
     * lastUrl of its own, so code inside that class must write Html36338.this.lastUrl to reach
     * this one.
     */
    private String lastUrl;
    /**
     * True between onPageStarted and onPageFinished, so a menu built in the middle of a load can
     * show the indicator at once.
     */
    private boolean pageLoading = false;
    /**
     * When true, handleUrl sends links that aren't loaded internally to an outside browser, and
     * sms links fall through to that path as well.
     */
    private boolean externalLinks = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    private boolean geolocationEnabled = false;
    /**
     * Set in onResume and cleared in onPause; the offline dialog is shown only while this is true.
     */
    private boolean isResumed;
    /**
     * Held from the permission request until the answer arrives; it is always set and read
     * together with pendingOrigin.
     */
    private GeolocationPermissions.Callback pendingPermissionCallback = null;
    private String pendingOrigin = null;
    WebView webView;
    /**
     * -1 means not looked up yet; onCreate fills it in once.
     */
    int screenIndex = -1;

    /**
     * Calls a public no-argument WebView method by name through reflection, for onPause and
     * onResume. If the method is missing or throws, the call is skipped silently and the lifecycle
     * continues. It does nothing once the WebView has been destroyed after a renderer crash.
     */
    private void invokeWebViewMethod(String methodName) {

        if (webView != null) {

            try {

                Method wvim = WebView.class.getMethod(methodName);
                wvim.invoke(webView);

            } catch (NoSuchMethodException ex) {
                // do nothing
            } catch (IllegalAccessException ex) {
                // do nothing
            } catch (InvocationTargetException ex) {
                // do nothing
            }

        }

    }

    /**
     * Expanding the refresh item's action view is what shows the loading animation; onPageFinished
     * collapses it. If there is no menu yet, onCreateOptionsMenu replays this call.
     */
    protected final void showLoadingIndicator() {

        // start animation
        if (refreshItem != null) {

            MenuItemCompat.expandActionView(refreshItem);

        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Html36338_activity_title);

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

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Guards against a second lookup when the field already holds an index.
        if (screenIndex == -1) {

            screenIndex = ChannelLookup.lookupId(this);

        }

        // set the activity title
        setToolbarTitle(R.string.Html36338_activity_title);
        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClientImpl());

        // Geolocation is switched on in the WebView only when the flag allows it; the chrome
        // client checks the same flag before granting access.
        if (geolocationEnabled) {

            webView.getSettings().setGeolocationEnabled(true);

        }

        webView.setWebViewClient(new WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept in the app's private databases folder, whose path is built
        // from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, HTTPS pages may still load some HTTP content and third-party cookies
        // are accepted, which matches the defaults of older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        }

        // On-screen zoom buttons stay hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Each download goes to whatever app views its MIME type. If no such app exists, the bare
        // URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {

                    startActivity(i);

                } catch (ActivityNotFoundException ex) {

                    IntentHelper.openUrl(webView.getContext(), url);

                }

            }

        });

        // Start page order: a non-empty navigation extra wins, then saved WebView state, then the
        // default content string. Because the extra is checked first, recreating the activity with
        // the same intent reloads that page instead of restoring its history.
        String indexPage = "";
        Intent intent = getIntent();

        if (intent != null) {

            indexPage = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.NAVIGATION_PAGE");

        }

        if ( indexPage != null && !indexPage.equals("") ) {

            String url = "file:///android_asset/Html36338" + indexPage;
            webView.loadUrl(url);

        } else {

            if (savedInstanceState != null) {

                // restore the previous state
                webView.restoreState(savedInstanceState);

            } else {

                webView.loadUrl(getString(R.string.Html36338_webview_content));

            }

        }

        // Loads the content ad into its layout slot; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // Without this, a load that began before the menu existed would show no indicator.
        if (pageLoading) {

            showLoadingIndicator();

        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through the WebView's own history first. Only when there is no history, or
        // the WebView is gone, does the activity handle the key.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack() ) {

            webView.goBack();
            return true;

        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if (item.getItemId() == R.id.refresh) {

            if (webView != null) {

                // Refresh reloads the last started URL by preference. After the offline dialog has
                // blanked the view, this brings back the failed page, whereas reload() would
                // reload about:blank.
                if (lastUrl != null) {

                    webView.loadUrl(lastUrl);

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

        super.onPause();
        // Mirrors onResume in reverse; clearing isResumed stops the offline dialog from appearing
        // while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Answers only the prompt held from onGeolocationPermissionsShowPrompt; any other request
        // code goes to the superclass.
        if (requestCode == 1 && pendingPermissionCallback != null && pendingOrigin != null) {

            boolean granted = false;

            // Access is granted only if the result array is non-empty and every entry is granted.
            // If fine is granted but coarse is denied, the result is false, and an empty array
            // also gives false. The answer isn't retained (third argument false), so the page is
            // asked again next time.
            if (grantResults.length > 0) {

                granted = true;

                for (int grantResult : grantResults) {

                    if (grantResult != PackageManager.PERMISSION_GRANTED) {

                        granted = false;
                        break;

                    }

                }

            }

            pendingPermissionCallback.invoke(pendingOrigin, granted, false);
            // Cleared so that a later result can't answer the same callback a second time.
            pendingPermissionCallback = null;
            pendingOrigin = null;

        } else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

    }

    @Override
    public void onResume() {

        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves the WebView's back/forward state, which onCreate restores when no navigation extra
        // is present.
        if (webView != null) {

            // save web view state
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

        setContentView(R.layout.webview_main);

    }

    /**
     * Handles prompts raised by the page: growth of the database quota and geolocation permission.
     */
    final class ChromeClientImpl extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Each request grants twice the page's estimated size; for example, an estimate of 2
            // MB becomes a 4 MB quota, which leaves room before the next request.
            quotaUpdater.updateQuota(estimatedSize * 2);

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // With geolocation off, each origin is refused at once in the final branch.
            if (geolocationEnabled) {

                // When both permissions are already held, access is granted without a prompt and
                // isn't retained.
                if ( (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(Html36338.this, Manifest.permission.ACCESS_FINE_LOCATION)) &&
                        (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(Html36338.this, Manifest.permission.ACCESS_COARSE_LOCATION)) ) {

                    callback.invoke(origin, true, false);

                } else {

                    // save the callback info for permissions check
                    pendingPermissionCallback = callback;
                    pendingOrigin = origin;

                    // If the user has denied before, a rationale dialog comes first. OK requests
                    // the permissions and the answer arrives in onRequestPermissionsResult;
                    // Cancel, or dismissing the dialog, denies the origin directly.
                    if ( ActivityCompat.shouldShowRequestPermissionRationale(Html36338.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html36338.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {


                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html36338.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCallback.invoke(pendingOrigin, false, false);
                                        break;

                                }

                            }

                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingPermissionCallback.invoke(pendingOrigin, false, false);

                            }

                        };

                        String dialogMessage = getString(R.string.location_permission_request);

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Html36338.this)
                                .setMessage(dialogMessage)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener);

                        alertDialog.create().show();

                    } else {

                        // On a first request, or after the user chose not to be asked again, the
                        // permissions are requested directly; a denial still comes back through
                        // onRequestPermissionsResult as false.
                        ActivityCompat.requestPermissions(Html36338.this, locationPermissions, 1);

                    }

                }

            } else {

                callback.invoke(origin, false, false);

            }

        }

    }

    /**
     * Decides for each navigation whether the WebView loads it or another app takes it. It keeps
     * the loading indicator and cookie sync in step with page loads and turns page load errors
     * into an offline dialog.
     */
    final class WebViewClientImpl extends WebViewClient {

        /**
         * This client's own record of the last URL it routed or sent out, including non-web
         * schemes. The about:blank branch of handleUrl replays it. It is separate from the
         * activity's lastUrl.
         */
        String lastUrl = "";

        /**
         * Only an error for the page last started triggers this, so a failing image or script on a
         * loaded page doesn't blank it. The view is then blanked with about:blank, which
         * onPageStarted doesn't record, so lastUrl still names the failed page for Retry and
         * refresh.
         */
        private void showOfflineDialog(final WebView view, String url) {

            // ensure we are on the page the error occurred on
            if ( (Html36338.this.lastUrl != null) && (Html36338.this.lastUrl.equals(url)) ) {

                // stop any current loading
                view.loadUrl("about:blank");

                // if we're not resumed or finishing, bail out
                if ( (!Html36338.this.isResumed) || (Html36338.this.isFinishing()) ) {

                    // By this point the view is already blank, but no dialog is attached to an
                    // activity that is in the background or closing; refresh can still reload the
                    // failed page later.
                    return;

                }

                AlertDialog.Builder offlineDialog = new AlertDialog.Builder(Html36338.this);
                offlineDialog.setTitle("No Internet connection");
                offlineDialog.setMessage("Please check your connection and try again.");
                offlineDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // check that the last URL string isn't nil
                        if (Html36338.this.lastUrl != null) {

                            // Retry reloads the failed page; if it fails again, the dialog returns
                            // through the same path.
                            view.loadUrl(Html36338.this.lastUrl);

                        }

                    }

                });
                offlineDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                });
                offlineDialog.create().show();

            }

        }

        /**
         * Records the URI before trying, so handleUrl's about:blank branch can replay it. Any
         * exception while building or starting the intent shows a toast and returns false.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {

            Intent intent;

            lastUrl = uri.toString();

            try {

                intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;

            } catch (Exception ex) {

                Toast.makeText(Html36338.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;

            }

        }

        /**
         * Returns true to cancel the WebView's own load and false to let it go ahead. The checks
         * run in a fixed order: app links and tel links are diverted whatever the value of
         * externalLinks, and sms links are diverted here only when it is false. When it is true,
         * sms links reach the external-link branch instead.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            boolean uriCancelled = false;

            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriHelper.isAppLink(uri)) {

                if (!IntentHelper.openAppLink(Html36338.this, uri)) {

                    Toast.makeText(Html36338.this.getApplicationContext(), Html36338.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();

                }

                lastUrl = uri.toString();
                uriCancelled = true;

            } else if ("tel".equals(scheme)) {

                // start the device dialer and open with specified number
                startIntentForUrl(Intent.ACTION_DIAL, UriRewriter.rewrite(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
                uriCancelled = true;

            } else if ( (!Html36338.this.externalLinks) && ("sms".equals(scheme) || "smsto".equals(scheme)) ) {

                launchExternalIntent(UriRewriter.rewrite(uri, 5432), scheme);
                uriCancelled = true;

            } else if ("mailto".equals(scheme)) {

                // start the device email client with specified account
                startIntentForUrl(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                uriCancelled = true;

            } else if ("geo".equals(scheme)) {

                // start the device mapping client
                startIntentForUrl(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                uriCancelled = true;

            } else if ("market".equals(scheme)) {

                // start the device market client
                startIntentForUrl(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                uriCancelled = true;

            } else if ("vnd.youtube".equals(scheme)) {

                // YouTube links open in the app that handles their scheme, with the generic no-app
                // message if that fails.
                startIntentForUrl(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                uriCancelled = true;

            } else if (Html36338.this.externalLinks) {

                // Declared outside the try so the catch can tell how far the work got before the
                // exception.
                Uri tempUri = null;
                String tempString = null;

                try {

                    // local links keep loading in the web view
                    if (UriHelper.shouldLoadInternally(uri)) {

                        // A link that should load internally stays in the WebView and is recorded.
                        uriCancelled = false;
                        lastUrl = uriString;

                    } else {

                        // push any unrecognized links to an external web browser
                        tempUri = UriRewriter.toExternal(uri);
                        tempString = tempUri.toString();

                        try {

                            IntentHelper.openUrl(view.getContext(), tempString);

                        } catch (ActivityNotFoundException ex) {

                            Toast.makeText(Html36338.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                        } finally {

                            // Because of the finally, a link sent outside never also loads in the
                            // WebView, even when no browser was found, and lastUrl names the
                            // rewritten URL instead of the original.
                            uriCancelled = true;
                            lastUrl = tempString;

                        }

                    }

                } catch (Exception ex) {

                    // Each failure toast names the best URL known: the internal one, shortened;
                    // otherwise the rewritten external one if it was made; otherwise the original.
                    // Every case cancels the load.
                    if (UriHelper.shouldLoadInternally(uri)) {

                        Toast.makeText(Html36338.this.getApplicationContext(), Html36338.this.getString(R.string.failed_to_open_url, UriHelper.shorten(UriHelper.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        uriCancelled = true;
                        lastUrl = uriString;

                    } else if (tempUri != null) {

                        Toast.makeText(Html36338.this.getApplicationContext(), Html36338.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayName(tempUri)), Toast.LENGTH_SHORT).show();
                        uriCancelled = true;
                        lastUrl = tempString;

                    } else {

                        Toast.makeText(Html36338.this.getApplicationContext(), Html36338.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        uriCancelled = true;
                        lastUrl = uriString;

                    }

                }

            } else if ("file:///android_asset/webkit/".equals(uriString)) {

                // This exact asset URL loads in the WebView and leaves lastUrl unchanged.
                return false;

            } else if ("about:blank".equalsIgnoreCase(uriString)) {

                // recover the last loading URI
                Uri backUri = Uri.parse(lastUrl);

                // Replays this client's last routed URL. A special scheme goes back through
                // handleUrl, so it is handed to its app again; anything else loads in the WebView.
                // The blank load itself is always cancelled.
                if (backUri != null) {

                    String backUriScheme = backUri.getScheme();
                    boolean isSpecialScheme = ("andromo".equals(backUriScheme) || "tel".equals(backUriScheme) ||
                            "mailto".equals(backUriScheme) || "geo".equals(backUriScheme) || "market".equals(backUriScheme) || "vnd.youtube".equals(backUriScheme) ||
                            "sms".equals(backUriScheme) || "smsto".equals(backUriScheme));

                    if (isSpecialScheme) {

                        handleUrl(view, backUri);

                    } else {

                        view.loadUrl(lastUrl);

                    }

                }

                // mark the load as bailed out
                uriCancelled = true;

            } else {

                // continue loading but mark this URL as last loaded
                uriCancelled = false;
                // With externalLinks false, plain web URLs load in the WebView.
                lastUrl = uriString;

            }

            return uriCancelled;

        }

        /**
         * Records the URI first, then starts the action on it. Any failure, not only a missing
         * app, shows the given message; an id of 0 means the failure is silent.
         */
        private boolean startIntentForUrl(String action, Uri uri, int errorMessageId) {

            lastUrl = uri.toString();

            try {

                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;

            } catch (Exception ex) {

                if (errorMessageId != 0) {

                    Toast.makeText(Html36338.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();

                }

                return false;

            }

        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Cleared before the collapse, so a menu rebuilt from now on won't restart the
            // indicator.
            Html36338.this.pageLoading = false;

            if (refreshItem != null) {

                MenuItemCompat.collapseActionView(refreshItem);

            }

            // commit any last bits to persistent storage
            CookieSyncManager.getInstance().sync();

            // When the blank page left by the offline dialog finishes, history is cleared, so
            // canGoBack is false and the back key leaves the activity instead of returning to the
            // failed page.
            if (url.equals("about:blank")) {

                view.clearHistory();

            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // only push non-blanking URLs
            if ( (!url.equals("about:blank")) ) {

                // remembered so a failed load can be retried
                Html36338.this.lastUrl = url;

            }

            // start loading indicator
            Html36338.this.pageLoading = true;
            // Shows the indicator now if the menu already exists; otherwise onCreateOptionsMenu
            // does it later.
            showLoadingIndicator();

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Older form of the error callback, which reports errors for the main page; both forms
            // go through the same lastUrl check.
            showOfflineDialog(view, failingUrl);

        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            error.getErrorCode();

            // This form can report errors for any resource, so the URL check in showOfflineDialog
            // filters out failures of sub-resources.
            showOfflineDialog(view, request.getUrl().toString());

        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // After the renderer dies, the WebView can't be used again, so it is destroyed and the
            // activity's field is set to null. The null checks in the key, menu, lifecycle and
            // save-state paths then skip it. Returning true keeps the app process alive.
            if (webView != null) {

                webView.destroy();
                webView = null;

            }

            return true; // The app continues executing.

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);

        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Newer form: the request URL arrives already parsed and goes straight to handleUrl.
            return handleUrl(view, request.getUrl());

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean uriCancelled = false;

            // A null or empty URL is cancelled, and that same value is stored in this client's
            // lastUrl.
            if ( (url != null) && (!url.equals("")) ) {

                Uri uri = Uri.parse(url);
                uriCancelled = handleUrl(view, uri);

            } else {

                // mark this URL as last loaded
                uriCancelled = true;
                lastUrl = url;

            }

            return uriCancelled;

        }

    }



}
