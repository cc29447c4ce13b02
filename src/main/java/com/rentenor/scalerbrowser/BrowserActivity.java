/*
 * Runs the signed-in WebView browser, applying an HTTPS-only rule and a host blocklist to page
 * loads and adding bookmarks, an AI question dialog and a rotating text ad for free accounts.
 * onCreate checks for a stored token and wires the WebView and toolbar. A background thread then
 * refreshes the tier from the server and fetches the ad feed, and only after that is the home page
 * loaded on the UI thread. Session is the shared state: its tier decides ads, the bookmark cap and
 * the title, and its httpsOnly flag feeds allowed.
 */
package com.rentenor.scalerbrowser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserActivity extends AppCompatActivity {
    /**
     * Matched by blockedHost against request hosts, either as the exact host or as any subdomain
     * of one.
     */
    private static final String[] BLOCKED = {
            "doubleclick.net", "googlesyndication.com", "googleadservices.com",
            "facebook.net", "scorecardresearch.com", "adnxs.com", "adsrvr.org",
            "taboola.com", "outbrain.com", "criteo.com", "hotjar.com"
    };
    private Session session;
    private WebView web;
    private EditText address;
    private TextView adView;
    /**
     * Starts empty and is replaced on the UI thread once the feed arrives; adIndex points into it
     * and is reduced with a modulo wherever it is read.
     */
    private JSONArray ads = new JSONArray();
    private int adIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 90 seconds to advance the ad; onStop removes it and onRestart posts it
     * again, so rotation runs only while the activity shows, and onDestroy removes it as well.
     */
    private final Runnable rotate = new Runnable() {
        @Override public void run() {
            showAd(true);
            handler.postDelayed(this, 90000L);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new Session(this);
        // A missing or short token ends the activity without showing any screen.
        if (session.token() == null || session.token().length() < 16) { finish(); return; }
        setContentView(R.layout.activity_browser);
        web = findViewById(R.id.web);
        address = findViewById(R.id.address);
        adView = findViewById(R.id.ad);
        ProgressBar progress = findViewById(R.id.progress);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, false);

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView ignored, int value) { progress.setProgress(value); }
        });
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so non-http schemes never load, and plain
            // http links do not load while HTTPS-only is on.
            @Override public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                String target = request.getUrl().toString();
                if (!allowed(target)) {
                    Toast.makeText(BrowserActivity.this, "Blocked by ScalerBrowser policy.", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView ignored, WebResourceRequest request) {
                String host = request.getUrl().getHost();
                // A response with null data gives blocked hosts an empty reply instead of a
                // network request; URLs without a host, such as data: URIs, pass through.
                return host != null && blockedHost(host) ? new WebResourceResponse("text/plain", "utf-8", null) : super.shouldInterceptRequest(ignored, request);
            }
            @Override public void onPageFinished(WebView ignored, String url) {
                address.setText(url);
                setTitle("pro".equals(session.tier()) ? "ScalerBrowser Auto" : "ScalerBrowser Free");
            }
        });
        web.setDownloadListener((url, agent, disposition, mime, bytes) -> {
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mime);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is guessed from the URL, the Content-Disposition value and the MIME
            // type, and the file goes to the shared Downloads folder with a completion
            // notification.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, disposition, mime));
            manager.enqueue(request);
        });

        findViewById(R.id.back).setOnClickListener(v -> { if (web.canGoBack()) web.goBack(); });
        findViewById(R.id.forward).setOnClickListener(v -> { if (web.canGoForward()) web.goForward(); });
        findViewById(R.id.reload).setOnClickListener(v -> web.reload());
        findViewById(R.id.go).setOnClickListener(v -> openTyped());
        address.setOnEditorActionListener((view, action, event) -> { openTyped(); return true; });
        findViewById(R.id.bookmark).setOnClickListener(v -> bookmark());
        findViewById(R.id.ai).setOnClickListener(v -> askAi());
        findViewById(R.id.guide).setOnClickListener(v -> showGuide(false));
        findViewById(R.id.leads).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.SITE + "/lead_desk.php"))));
        Button https = findViewById(R.id.https);
        https.setText(session.httpsOnly() ? "HTTPS" : "HTTP");
        // Flips the stored flag; the new value applies from the next allowed check, not to the
        // page already shown.
        https.setOnClickListener(v -> { session.setHttpsOnly(!session.httpsOnly()); https.setText(session.httpsOnly() ? "HTTPS" : "HTTP"); });
        adView.setOnClickListener(v -> openAd());

        // A 401 from the status check clears the token and hands back to LoginActivity. A status
        // call that cannot complete (status 0) is not treated as signed out: the tier stays as
        // stored and, with an empty body, no ads are loaded.
        new Thread(() -> {
            Api.Result status = Api.call("GET", "/api/user_status.php", session.token(), null);
            if (status.status == 401) {
                runOnUiThread(() -> { session.clear(); startActivity(new Intent(this, LoginActivity.class)); finish(); });
                return;
            }
            JSONObject entitlement = status.json().optJSONObject("entitlement");
            // Only an entitlement object that carries a tier overwrites the stored one; the token
            // is rewritten unchanged.
            if (entitlement != null && entitlement.has("tier")) session.save(session.token(), entitlement.optString("tier", session.tier()));
            JSONArray loaded = Api.ads(Api.call("GET", "/api/ads_feed.php", session.token(), null).json());
            runOnUiThread(() -> { ads = loaded; showAd(false); web.loadUrl(Api.SITE); });
        }).start();
        handler.postDelayed(rotate, 90000L);
        showGuide(true);
    }

    /**
     * With once true the guide appears only until Got it is pressed, recorded as guide_seen in the
     * same preferences file Session uses; the toolbar button passes false so the guide always
     * shows.
     */
    private void showGuide(boolean once) {
        SharedPreferences prefs = getSharedPreferences("scalerbrowser", MODE_PRIVATE);
        if (once && prefs.getBoolean("guide_seen", false)) return;
        new AlertDialog.Builder(this)
            .setTitle("First time in ScalerBrowser")
            .setMessage("Sign in uses your portal.example account.\n\nType an address and press Go. Pages run in Chromium.\n\nHTTPS-only is on until you press HTTPS. A short tracker list is blocked.\n\nThe free plan keeps 15 bookmarks and shows ads.\n\nAsk AI uses the daily allowance on your account. Auto members are not capped.\n\nLeads opens the lead desk. People who asked to hear from you are saved. A published business address waits for approval. Nothing is sent automatically.")
            .setPositiveButton("Got it", (dialog, which) -> prefs.edit().putBoolean("guide_seen", true).apply())
            .show();
    }

    private void openTyped() {
        String value = address.getText().toString().trim();
        if (value.isEmpty()) return;
        if (!value.contains(" ") && (value.startsWith("http") || value.contains("."))) {
            if (!value.startsWith("http://") && !value.startsWith("https://")) value = "https://" + value;
        } else {
            value = "https://duckduckgo.com/?q=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
        if (allowed(value)) web.loadUrl(value);
        else Toast.makeText(this, "HTTPS-only is on. That address was not opened.", Toast.LENGTH_SHORT).show();
    }

    /**
     * about: pages always pass; otherwise only http and https URLs pass, and http only while
     * HTTPS-only is off.
     */
    private boolean allowed(String url) {
        if (url == null) return false;
        if (url.startsWith("about:")) return true;
        if (session.httpsOnly() && url.startsWith("http://")) return false;
        return url.startsWith("https://") || url.startsWith("http://");
    }

    private boolean blockedHost(String host) {
        String lower = host.toLowerCase(Locale.US);
        // The leading dot keeps lookalikes out: "ads.adnxs.com" matches, "myadnxs.com" does not.
        for (String blocked : BLOCKED) if (lower.equals(blocked) || lower.endsWith("." + blocked)) return true;
        return false;
    }

    private void showAd(boolean rotateAd) {
        // Pro accounts and an empty feed hide the ad view entirely.
        if ("pro".equals(session.tier()) || ads.length() == 0) { adView.setVisibility(TextView.GONE); return; }
        // Rotation advances before reading, so with three ads index 2 wraps to 0; the modulo on
        // the read keeps an old index in range when a shorter feed replaces the list.
        if (rotateAd) adIndex = (adIndex + 1) % ads.length();
        JSONObject ad = ads.optJSONObject(adIndex % ads.length());
        if (ad == null) return;
        String text = ad.optString("description", ad.optString("link_url"));
        adView.setText("Ad · " + text);
        adView.setVisibility(TextView.VISIBLE);
        int id = ad.optInt("id");
        // Each display, first or rotated, reports one impression on its own thread.
        new Thread(() -> Api.adEvent(session.token(), id, "impression")).start();
    }

    private void openAd() {
        // Math.max keeps the modulo off zero for an empty list, where optJSONObject returns null
        // and nothing happens.
        JSONObject ad = ads.optJSONObject(adIndex % Math.max(1, ads.length()));
        if (ad == null) return;
        int id = ad.optInt("id");
        String link = ad.optString("link_url");
        new Thread(() -> Api.adEvent(session.token(), id, "click")).start();
        // The click is reported whether or not the link opens; it opens only as an http or https
        // link that allowed passes, so plain http stays closed while HTTPS-only is on.
        if (link.startsWith("http") && allowed(link)) web.loadUrl(link);
    }

    private void bookmark() {
        String current = web.getUrl();
        if (current == null) return;
        File file = new File(getFilesDir(), "bookmarks.txt");
        String old = "";
        try {
            if (file.exists()) old = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
        // split drops the trailing empty string, so "a\nb\n" counts as 2 bookmarks; a file that
        // cannot be read counts as empty.
        int count = old.isEmpty() ? 0 : old.split("\n").length;
        if (!"pro".equals(session.tier()) && count >= 15) {
            Toast.makeText(this, "The free browser keeps 15 bookmarks. Auto removes that cap.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The whole file is rewritten with the new URL appended, and the same URL can be
            // stored more than once.
            Files.write(file.toPath(), (old + current + "\n").getBytes(StandardCharsets.UTF_8));
            Toast.makeText(this, "Bookmark saved.", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) { Toast.makeText(this, "Could not save that bookmark.", Toast.LENGTH_SHORT).show(); }
    }

    private void askAi() {
        EditText input = new EditText(this);
        input.setHint("Ask about this page");
        new AlertDialog.Builder(this).setTitle("Ask AI").setView(input)
            .setPositiveButton("Ask", (dialog, which) -> {
                String prompt = input.getText().toString().trim();
                if (prompt.isEmpty()) return;
                // The WebView may only be read on the UI thread, so the URL and title are taken here.
                String url = web.getUrl() == null ? "" : web.getUrl(), title = web.getTitle() == null ? "" : web.getTitle();
                new Thread(() -> {
                    try {
                        JSONObject body = new JSONObject();
                        JSONObject context = new JSONObject();
                        context.put("page_url", url);
                        context.put("page_title", title);
                        context.put("page_excerpt", "");
                        // Sends the prompt in chat mode along with the current page URL and title
                        // and an empty excerpt.
                        body.put("message", prompt); body.put("mode", "chat"); body.put("context", context);
                        Api.Result result = Api.call("POST", "/api/browser_ai_assistant.php", session.token(), body.toString());
                        // Shows the server's reply, else its error text, else a fixed fallback
                        // when neither field is present.
                        String answer = result.json().optString("reply", result.json().optString("error", "AI is unavailable."));
                        runOnUiThread(() -> {
                            new AlertDialog.Builder(this).setTitle("Ask AI").setMessage(answer).setPositiveButton("OK", null).show();
                            // Status 402 also opens the pricing page behind the answer dialog.
                            if (result.status == 402) web.loadUrl(Api.SITE + "/pricing.php");
                        });
                    } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Could not reach the AI service.", Toast.LENGTH_SHORT).show()); }
                }).start();
            }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Back walks WebView history first and leaves the activity only when there is none.
     */
    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override protected void onStop() { handler.removeCallbacks(rotate); super.onStop(); }
    @Override protected void onRestart() { super.onRestart(); handler.postDelayed(rotate, 90000L); }

    @Override protected void onDestroy() { handler.removeCallbacks(rotate); super.onDestroy(); }
}
