/*
 * Shows web pages in a full-screen panel laid over the activity's content and builds its views on
 * the first open, reusing them afterwards. open checks the URL with
 * PlayCompanionCatalog.rejectReason, shows the panel and loads the page. Later navigations inside
 * the page go through handleNavigation, which blocks non-web schemes, catalog-rejected URLs and
 * links the catalog marks as external apps, each with a toast. The open flag, the view fields and
 * the WebView are shared by the toolbar buttons, the back handling and the web clients. close only
 * hides and blanks the panel, while destroy releases the WebView and detaches it, after which open
 * rebuilds everything.
 */
package org.alredor.client.android.playauth;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Full-screen browser overlay drawn on top of the activity content. Links that
 * would open an external app are not followed.
 */
public final class PlayInAppBrowserOverlay {
    /**
     * Hosts the overlay views and the toasts, and supplies the display metrics that dp uses.
     */
    private final Activity activity;
    /**
     * Null until the first accepted open and again after destroy; ensureUi uses its presence to
     * decide whether the view tree already exists.
     */
    private FrameLayout root;
    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * True from an accepted open until the next close; a rejected URL leaves it unchanged.
     */
    private boolean open;

    public PlayInAppBrowserOverlay(Activity activity) {
        this.activity = activity;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Lets the host activity route the back key here. It returns false when the overlay is hidden,
     * so the activity handles the key. Otherwise it steps back through page history and closes
     * only when no history is left, consuming the key either way.
     */
    public boolean onBackPressed() {
        if (!open) {
            return false;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        close();
        return true;
    }

    /**
     * The rejection check runs before ensureUi, so a URL refused on the very first call never
     * builds or attaches any views.
     */
    public void open(String url) {
        String reject = PlayCompanionCatalog.rejectReason(url);
        if (reject != null) {
            Toast.makeText(activity, reject, Toast.LENGTH_LONG).show();
            return;
        }
        ensureUi();
        root.setVisibility(View.VISIBLE);
        open = true;
        titleView.setText(hostLabel(url));
        progressBar.setVisibility(View.VISIBLE);
        // The trimmed URL is what loads; the header shows its host until the page reports a title.
        webView.loadUrl(url.trim());
    }

    /**
     * Hides the panel rather than removing it, and swaps the page for about:blank so the previous
     * page stops and does not flash on the next open. It does nothing to views that were never
     * built.
     */
    public void close() {
        if (root != null) {
            root.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
        open = false;
    }

    /**
     * Meant for activity teardown; once root is null, a later open makes ensureUi build a fresh
     * panel.
     */
    public void destroy() {
        close();
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.destroy();
            } catch (Throwable ignored) {
                // Best-effort activity teardown.
            }
            webView = null;
        }
        if (root != null) {
            // Detaches from whichever parent ensureUi chose, content frame or decor view, so the
            // old panel does not stay in the activity's hierarchy.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
            root = null;
        }
    }

    /**
     * Builds the tree once: a black root, a vertical shell with a toolbar (Close, title, Reload),
     * a 3dp progress bar and a WebView taking the remaining height. It then attaches root to the
     * activity's content frame.
     */
    private void ensureUi() {
        if (root != null) {
            return;
        }
        root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF000000);
        // Clickable and focusable so touches on the panel do not pass through to the game views
        // underneath.
        root.setClickable(true);
        root.setFocusable(true);
        // Starts hidden; open makes it visible after this method returns.
        root.setVisibility(View.GONE);

        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(0xFF0E1218);
        root.addView(shell, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), dp(8), dp(8), dp(8));
        toolbar.setBackgroundColor(0xFF161C26);
        shell.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button close = toolbarButton("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        toolbar.addView(close, new LinearLayout.LayoutParams(dp(72), dp(36)));

        titleView = new TextView(activity);
        titleView.setTextColor(0xFFE8EEF5);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        // Zero width with weight 1 lets the title take whatever room the two fixed 72dp buttons
        // leave.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.leftMargin = dp(8);
        titleParams.rightMargin = dp(8);
        toolbar.addView(titleView, titleParams);

        Button reload = toolbarButton("Reload");
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reload();
                }
            }
        });
        toolbar.addView(reload, new LinearLayout.LayoutParams(dp(72), dp(36)));

        // Determinate horizontal bar, fed values from 0 to 100 by onProgressChanged below.
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        shell.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        // File and content access stay off, in line with handleNavigation refusing file: and
        // content: links; mixed content is never loaded into HTTPS pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setBackgroundColor(0xFF0E1218);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar while loading and hides it at 100; for example, 40 draws a 40% bar
                // and 100 hides it.
                if (progressBar == null) {
                    return;
                }
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Ignores blank titles and the about:blank title, so blanking the page on close
                // does not overwrite the header.
                if (titleView != null && title != null && title.trim().length() > 0
                        && !"about:blank".equalsIgnoreCase(title)) {
                    titleView.setText(title.trim());
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A request without a URL is cancelled, since returning true tells WebView not to
                // load it.
                if (request == null || request.getUrl() == null) {
                    return true;
                }
                // handleNavigation returns true to allow a link, while this callback returns true
                // to cancel, hence the negation.
                return !handleNavigation(request.getUrl().toString());
            }

            // Older single-string form of the same callback, held to the same rule.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !handleNavigation(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Resets the header to the host at the end of a load only when the page has no
                // title, so a title set earlier by onReceivedTitle stays.
                String title = view.getTitle();
                if (titleView != null && url != null && (title == null || title.trim().length() == 0
                        || "about:blank".equalsIgnoreCase(title))) {
                    titleView.setText(hostLabel(url));
                }
            }
        });
        // Zero height with weight 1 gives the WebView all vertical space below the toolbar and
        // progress bar.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f);
        shell.addView(webView, webParams);

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View content = decorView.findViewById(android.R.id.content);
        // Falls back to the decor view when the content frame is not a ViewGroup; adding root last
        // places the panel above the existing content.
        ViewGroup contentRoot = content instanceof ViewGroup ? (ViewGroup) content : decorView;
        contentRoot.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns true when a link may load inside the panel and false when it is blocked. An empty
     * URL is blocked silently; every other block shows a toast. The scheme rules run first, then
     * the catalog rejection, then the external-app check.
     */
    private boolean handleNavigation(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        String trimmed = url.trim();
        String lower = trimmed.toLowerCase();
        // about:blank is allowed because close loads it, and this test must come before the wider
        // about: rule below, which would refuse it.
        if (lower.startsWith("about:blank")) {
            return true;
        }
        if (lower.startsWith("about:") || lower.startsWith("data:") || lower.startsWith("javascript:")
                || lower.startsWith("file:") || lower.startsWith("content:")
                || lower.startsWith("intent:") || lower.startsWith("blob:")) {
            Toast.makeText(activity, "That link type is not allowed from this app.", Toast.LENGTH_SHORT).show();
            return false;
        }
        String reject = PlayCompanionCatalog.rejectReason(trimmed);
        if (reject != null) {
            Toast.makeText(activity, reject, Toast.LENGTH_LONG).show();
            return false;
        }
        if (PlayCompanionCatalog.isExternalAppUrl(trimmed)) {
            Toast.makeText(activity, "That link opens outside this screen.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private Button toolbarButton(String label) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setTextColor(0xFFFFFFFF);
        button.setBackgroundColor(0xFF2A3340);
        button.setPadding(dp(4), 0, dp(4), 0);
        return button;
    }

    private static String hostLabel(String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (host != null && host.length() > 0) {
                return host.replace("www.", "");
            }
        } catch (Exception ignored) {
            // Fall through.
        }
        return "AlreDor";
    }

    /**
     * Converts density-independent pixels to whole pixels; for example, 8 on a screen with density
     * 2.0 gives 16.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                activity.getResources().getDisplayMetrics()));
    }
}
