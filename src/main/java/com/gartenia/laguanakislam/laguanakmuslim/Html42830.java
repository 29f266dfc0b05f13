/*
 * Hosts a WebView that shows one page: a bundled asset named by an intent extra, a restored
 * WebView state, or a default URL from resources, in that order of preference. WebClient decides
 * for each navigation whether the WebView loads it or another app receives it as an Intent. It
 * also tracks the current page in pageUrl and turns a failed load of that page into a blank page
 * plus a retry dialog. ChromeClient answers geolocation prompts, parking the pending callback and
 * origin in fields until onRequestPermissionsResult settles them. The pageLoading flag and
 * refreshItem link page-load callbacks to the refresh menu item, whichever of the two exists
 * first.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html42830 extends AndromoActivity {
  /**
   * URL of the last page load that started, skipping about:blank. The refresh item and the Retry
   * button reload it, and showErrorDialog compares failing URLs against it.
   */
  private String pageUrl;
  WebView webView;
  MenuItem refreshItem;
  /**
   * True between onResume and onPause, so the error dialog is only built while the activity is in
   * the foreground.
   */
  private boolean resumed;

  /**
   * -1 means not resolved yet; onCreate resolves it once through ChannelLookup.lookupId.
   */
  int screenIndex = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (screenIndex == -1) {
      screenIndex = ChannelLookup.lookupId(this);
    }
    setToolbarTitle(R.string.Html42830_activity_title);

    // The sync manager instance has to exist before onPause, onResume and onPageFinished call
    // CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);

    webView = findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());

    // The same flag decides in ChromeClient whether location prompts are answered at all or denied
    // outright.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new WebClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and third-party cookie control exist only from Lollipop (API 21) onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // One zoomEnabled flag drives pinch zoom, overview mode and wide viewport together, while the
    // on-screen zoom buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // A download is offered to other apps as ACTION_VIEW with its URL and MIME type; if nothing
    // handles that pair, IntentHelper.openUrl is tried with the bare URL.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        }
        catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    // getStringExtra yields null when the extra is absent, which the check below treats the same
    // as an empty name.
    String pageName = "";
    Intent intent = getIntent();
    if (intent != null) {
      pageName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.NAVIGATION_PAGE");
    }

    if (pageName != null && !pageName.equals("")) {
      String urlToLoad = "file:///android_asset/Html42830".concat(pageName);
      webView.loadUrl(urlToLoad);
    }
    else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    }
    else {
      webView.loadUrl(getString(R.string.Html42830_webview_content));
    }

    LinearLayout layout = findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout, AdSettings.Placement.CONTENT, false);
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it on the current WebView.
   * Lookup and invocation failures are swallowed, and nothing happens once webView has been nulled
   * after a render-process loss.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
        // no such method
      } catch (IllegalAccessException e) {
        // invalid permissions
      } catch (InvocationTargetException e) {
        // cannot invoke method
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    // Cookie syncing is paused along with the WebView and restarted in onResume.
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Writes into the same bundle that onCreate later hands to restoreState when no page extra
      // is given.
      webView.saveState(outState);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.webview_options_menu, menu);

    // Kept so the page callbacks can expand or collapse it. If a load began before the menu
    // existed, the indicator is shown here straight away.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      showLoadingIndicator();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.refresh) {
      if (webView != null) {
        // pageUrl never holds about:blank, so after an error has blanked the view this reloads the
        // failed page rather than the blank one. reload() is the fallback before any page has
        // started.
        if (pageUrl != null) {
          webView.loadUrl(pageUrl);
        }
        else {
          webView.reload();
        }
      }

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  final class ChromeClient extends WebChromeClient {

    /**
     * WebStorage asks for more room whenever a web database outgrows its current quota.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Asks for twice the estimated size. For example, an estimate of 1 MB requests a 2 MB quota.
      quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback pendingCallback) {
      // With geolocation off, every origin is denied and the answer is not retained.
      if (geolocationEnabled) {
        // Both fine and coarse location must already be granted to answer yes at once.
        if ((ContextCompat.checkSelfPermission(Html42830.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(Html42830.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
          pendingCallback.invoke(origin, true, false);
        }
        else {
          // Only one prompt is held at a time; a second prompt before the permission result
          // arrives replaces the stored callback and origin.
          pendingGeoCallback = pendingCallback;
          pendingGeoOrigin = origin;

          // The explanation dialog appears only when the system says a rationale should be shown.
          // OK requests the permissions with code 1, while Cancel or dismissing the dialog denies
          // the stored origin.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html42830.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html42830.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html42830.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialogInterface) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(Html42830.this);
            builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
          }
          else {
            // Request code 1 is the one onRequestPermissionsResult matches to resolve the stored
            // callback.
            ActivityCompat.requestPermissions(Html42830.this, locationPermissions, 1);
          }
        }
      }
      else {
        pendingCallback.invoke(origin, false, false);
      }
    }
  }

  final class WebClient extends WebViewClient {
    /**
     * The last URL that handleUrl or the launch helpers dealt with, set even when the launch
     * failed. handleUrl uses it to redirect a navigation to about:blank.
     */
    String lastUrl = "";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is what showErrorDialog loads, so skipping it keeps the failed page's URL for
      // refresh and Retry.
      if (!url.equals("about:blank")) {
        pageUrl = url;
      }

      pageLoading = true;

      showLoadingIndicator();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      pageLoading = false;

      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }

      // Cookies are flushed to storage after every finished page.
      CookieSyncManager.getInstance().sync();

      // Once the blank error page has loaded, the back/forward list is emptied, so canGoBack in
      // onKeyDown is false and Back leaves the activity.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    /**
     * Records the URI before trying, builds the intent with IntentHelper.createIntent, and turns
     * any exception into a short "no app found" toast and false.
     */
    private boolean launchIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();

      try {
        Intent i = IntentHelper.createIntent(uri, scheme);
        startActivity(i);
        return true;
      }
      catch (Exception e) {
        Toast t = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
        t.show();
        return false;
      }
    }

    /**
     * Same pattern with an explicit Intent action. A fallbackMsgRes of 0 suppresses the toast, so
     * failure is silent.
     */
    private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMsgRes) {
      lastUrl = uri.toString();

      try {
        Intent i = new Intent(action, uri);
        startActivity(i);
        return true;
      }
      catch (Exception e) {
        if (fallbackMsgRes != 0) {
          Toast t = Toast.makeText(getApplicationContext(), fallbackMsgRes, Toast.LENGTH_SHORT);
          t.show();
        }

        return false;
      }
    }

    private void showErrorDialog(final WebView view, final String url) {
      // Only an error for the page itself counts; failures of other resources, whose URL differs
      // from pageUrl, are ignored.
      if (pageUrl != null && pageUrl.equals(url)) {
        view.loadUrl("about:blank");

        if (resumed && !isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(Html42830.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              if (pageUrl != null) {
                view.loadUrl(pageUrl);
              }
            }
          });

          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              dialogInterface.dismiss();
            }
          });

          builder.create().show();
        }
      }
    }

    /**
     * Returns true when the WebView must not load the URI and false to let it load. Branches are
     * tried in order: app links, then tel (always handled, even when opening externally), sms only
     * when not opening externally, mailto, geo, market, vnd.youtube, the general external rule,
     * the asset webkit path, and about:blank. Handled URIs return true even when the launch helper
     * reports failure.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String urlStr = uri.toString();
      if (UriHelper.isAppLink(uri)) {
        boolean couldOpen = IntentHelper.openAppLink(Html42830.this, uri);
        if (!couldOpen) {
          String desc = getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri));
          Toast t = Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT);
          t.show();
        }

        lastUrl = uri.toString();
        return true;
      }
      else if ("tel".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_DIAL, UriRewriter.rewrite(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchIntent(UriRewriter.rewrite(uri, 5432), scheme);
        return true;
      }
      else if ("mailto".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      else if (openExternally) {
        Uri encodedUri = null;
        String encodedUrlStr = null;
        try {
          if (UriHelper.shouldLoadInternally(uri)) {
            lastUrl = urlStr;
            return false;
          }

          encodedUri = UriRewriter.toExternal(uri);
          encodedUrlStr = encodedUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), encodedUrlStr);
          }
          catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = encodedUrlStr;
          return true;
        }
        catch (Exception e) {
          // swallow
        }

        // Reached only when something in the block above threw. A non-null encodedUri means the
        // conversion succeeded first, so the toast names the converted URI instead of the
        // original.
        String errorDesc = null;
        if (UriHelper.shouldLoadInternally(uri)) {
          errorDesc = getString(R.string.failed_to_open_url, UriHelper.shorten(UriHelper.getDisplayName(uri)));
        }
        else {
          if (encodedUri != null) {
            String fmtMsg = getString(R.string.failed_to_open_url, UriHelper.getDisplayName(encodedUri));
            Toast.makeText(getApplicationContext(), fmtMsg, Toast.LENGTH_SHORT).show();
            lastUrl = encodedUrlStr;
            return true;
          }
          else {
            errorDesc = getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri));
          }
        }

        Toast.makeText(getApplicationContext(), errorDesc, Toast.LENGTH_SHORT).show();
        lastUrl = urlStr;
        return true;
      }
      else if ("file:///android_asset/webkit/".equals(urlStr)) {
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(urlStr)) {
        Uri lastUri = Uri.parse(lastUrl);
        boolean useUri = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          useUri = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
        }

        if (useUri) {
          handleUrl(view, lastUri);
        }
        else {
          view.loadUrl(lastUrl);
        }

        return true;
      }

      // Ordinary URLs are recorded and left for the WebView to load.
      lastUrl = urlStr;
      return false;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // This overload (API 24+) gets the URI from the request object; the older one parses a
      // string. Both end in handleUrl.
      Uri uri = request.getUrl();
      return handleUrl(view, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
      // A null or empty URL is reported as handled, so nothing loads.
      if ((urlStr == null) || urlStr.equals("")) {
        lastUrl = urlStr;
        return true;
      }

      Uri uri = Uri.parse(urlStr);
      return handleUrl(view, uri);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The dead renderer's WebView is destroyed and dropped. Returning true tells the framework
      // the app handled the loss, and the null checks elsewhere then skip WebView work.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }

      return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Both error callbacks go to showErrorDialog, which acts only when the failing URL is the
      // current page.
      showErrorDialog(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();
      showErrorDialog(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through WebView history first, and only leaves the activity when there is nothing
    // to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
   * collapses it.
   */
  protected final void showLoadingIndicator() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html42830_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the content ad into the same layout slot that onCreate fills.
    LinearLayout layout = findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout, AdSettings.Placement.CONTENT, false);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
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
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  /**
   * Static, so every instance of this activity shares one helper.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * Both location permissions are requested together under request code 1.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  private int pendingRequest = -1;
  private boolean openExternally = false;
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results for other request codes, or with no prompt waiting, go to the superclass.
    if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
      super.onRequestPermissionsResult(requestCode,permissions, grantResults);
    }
    else {
      boolean permitted = false;
      // The result is true only if every entry is granted, and an empty result array counts as
      // denied. For example, [GRANTED, DENIED] gives false.
      if (grantResults.length > 0) {
        for (int result : grantResults) {
          if (result == PackageManager.PERMISSION_GRANTED) {
            permitted = true;
          }
          else {
            permitted = false;
            break;
          }
        }
      }

      pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false);
      // Clearing the pair ends the pending prompt, so a later result without a new prompt is
      // passed to the superclass instead.
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    }
  }
}
