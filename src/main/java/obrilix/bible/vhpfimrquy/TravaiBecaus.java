/*
 * Shows a web page chosen by the whoUrl extra in a WebView, with a progress bar and a title in the
 * action bar. onCreate picks the title text, configures the WebView and its clients, then loads
 * the base address from resources followed by whoUrl and a slash, or shows a snackbar when offline
 * or when no extra was given. The page client sends mail, phone, SMS and map links to other apps
 * and uses the pageError flag, shared by its start, error and finish callbacks, to hide failed
 * pages. onPause and onResume share webPaused so that a WebView paused while online is later
 * resumed.
 */
package obrilix.bible.vhpfimrquy;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import obrilix.bible.BaseActivity;
import obrilix.bible.R;
import obrilix.bible.VisionsHimself;

public class TravaiBecaus extends BaseActivity {

    private WebView webView;
    private TextView messageView;
    private String pageUrl;
    /**
     * pageError says whether the load in progress has failed; webPaused records that onPause has
     * paused the WebView at least once.
     */
    private boolean pageError, webPaused;

    @Override
    public void onBackPressed() {

        // Back first walks the WebView's own history and leaves the screen only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // finish closes the screen, and the superclass still receives the item and
                // supplies the returned result.
                finish();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remnant_hundred);

        final ProgressBar progressBar = findViewById(R.id.bwithinEscape);
        // The bar stays hidden at 0 until the first page starts.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);

        webView = findViewById(R.id.rucqrZilpah);
        utils.setupWindow(context, getWindow());

        androidx.appcompat.app.ActionBar actionBar  = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.furna_strengt, null);
            messageView = customView.findViewById(R.id.elevitesXasje);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        VisionsHimself.counter = 0;

        Intent intent = getIntent();
        Bundle args   = intent.getExtras();
        if (args != null) {
            pageUrl = args.getString("whoUrl");

            if (pageUrl != null) {
                int id = R.string.zfetchedRunning;
                // Example: "str" and "vid" pick their own title strings, and any other value keeps
                // the default title; the raw extra is also the analytics screen name.
                switch (pageUrl) {
                    case "str": id = R.string.hsaidstGoverno;
                    break;

                    case "vid": id =R.string.kdrfmxMinist;
                    break;

                    default:
                }
                if (analytics != null) { analytics.logScreen(this, pageUrl); }
                messageView.setText(getResources().getString(id));
            }
        }

        if (webView != null) {
            // Renders the WebView into a hardware layer.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            WebSettings webSettings = webView.getSettings();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setAcceptThirdPartyCookies exists from Lollipop on, so earlier versions skip it.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }

            // Only when this check passes does the page get a chrome client; otherwise popups,
            // JavaScript dialogs and progress are left to WebView defaults, and the progress bar
            // stays at 0 while visible.
            if (utils.shouldUseChromeClient(context)){
                webView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        // The new WebView becomes the target of the page's window request through
                        // the transport message and is never added to the layout; its client
                        // passes each URL it would load to utils.openUrl and returns false, so
                        // this off-screen WebView still loads the URL too.
                        WebView wv = new WebView(view.getContext());
                        WebView.WebViewTransport wvt = (WebView.WebViewTransport) resultMsg.obj;
                        wvt.setWebView(wv);
                        resultMsg.sendToTarget();
                        wv.setWebViewClient(new WebViewClient(){
                            @SuppressLint("NewApi")
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                // The request-based form delegates to the string form so both API
                                // levels share one path.
                                return shouldOverrideUrlLoading(view, request.getUrl().toString());
                            }
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                if (url == null || url.isEmpty()) { return false; }
                                utils.openUrl(context, url);
                                return false;
                            }
                        });
                        // Returning true tells WebView a window was created; this callback runs
                        // only because setSupportMultipleWindows is enabled below.
                        return true;
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        // Each JavaScript dialog is cancelled and reported as handled, so none is
                        // shown: alert and confirm get a cancel, which a confirm reads as false,
                        // and prompt gets null.
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                        result.cancel();
                        return true;
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        // The only place where the progress value moves past 0.
                        progressBar.setProgress(newProgress);
                    }
                });
            }

            webSettings.setJavaScriptEnabled(true);
            // Together with setSupportMultipleWindows this lets scripts open windows, which then
            // reach onCreateWindow above.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setDomStorageEnabled(true);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setSupportMultipleWindows(true);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                    // pageError is cleared at every page start and set by onReceivedError, which
                    // fires between start and finish. A failed load therefore leaves the WebView
                    // hidden instead of showing the error page, while INVISIBLE keeps its layout
                    // space; the next page that loads shows it again.
                    if(pageError){
                        webView.setVisibility(View.INVISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    pageError = false;
                    // Every start clears the error flag, focuses the WebView and restarts the bar
                    // at 0.
                    webView.requestFocus();
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The checks are separate ifs rather than else branches, so any matching
                    // scheme sets handled; true stops the WebView from loading the URL, while
                    // false lets it load normally.
                    boolean handled = false;

                    if (MailTo.isMailTo(url)) {
                        MailTo mt = MailTo.parse(url);
                        // A missing recipient, subject or body becomes an empty string, so the
                        // intent never carries null extras.
                        final String to = (mt.getTo() != null) ? mt.getTo() : "";
                        final String subject = (mt.getSubject() != null) ? mt.getSubject() : "";
                        final String body = (mt.getBody() != null) ? mt.getBody() : "";

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                        i.putExtra(Intent.EXTRA_TEXT, body);
                        i.setType("message/rfc822");

                        try {
                            // The chooser lets the user pick a mail app; with none installed the
                            // exception is logged and the link still counts as handled.
                            startActivity(Intent.createChooser(i, "Send email using:"));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        handled = true;
                    }

                    if (url.startsWith("tel:")) {
                        Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                        try {
                            startActivity(tel);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        handled = true;
                    }

                    if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                        Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        try {
                            startActivity(sms);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        handled = true;
                    }

                    if (url.startsWith("whatsapp:")) {
                        // whatsapp: links are consumed without opening anything.
                        handled = true;
                    }

                    if (url.startsWith("map:")) {
                        String mapUrl = "http://maps.google.com/maps?q=" + url.substring(4);
                        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));

                        try {
                            startActivity(map);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        handled = true;
                    }
                    return handled;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    pageError = true;
                }
            });

            if (utils.isNetworkAvailable(context) && pageUrl != null) {
                // Example: with whoUrl "vid" the address is the base resource string followed by
                // "vid/".
                webView.loadUrl(context.getResources().getString(R.string.ydiggedIsaac) + pageUrl + "/");
            } else {
                // When offline or without whoUrl nothing is loaded, and only the snackbar reports
                // it.
                utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.jwithiEleazar)), "LONG", 0);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the superclass call, and only if the layout had one.
        if (webView != null) { webView.destroy(); }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused only while the network is available. Offline it keeps running
        // through pause. Once paused, it is resumed whether or not the network is still there.
        if(utils.isNetworkAvailable(context)) {
            if (webView != null) { webView.onPause(); webPaused = true; }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes when the network is up now or when an earlier onPause paused the WebView;
        // webPaused is never cleared, so after one pause every later resume goes through.
        if(utils.isNetworkAvailable(context) || webPaused) {
            if (webView != null) { webView.onResume(); }
        }
    }
}
