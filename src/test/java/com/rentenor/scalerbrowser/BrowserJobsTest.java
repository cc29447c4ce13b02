/*
 * BrowserActivity's own jobs, with a signed-in free account: typed addresses, the HTTPS switch, link
 * policy, tracker blocking, navigation, page progress, downloads, bookmarks, the guide and leads.
 */
package com.rentenor.scalerbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test here runs against a signed-in free account whose browser has already loaded the home
 * page.
 */
public class BrowserJobsTest extends AppTest {
    private BrowserActivity activity;
    private WebView web;

    /**
     * Opening the browser here also shows the first-run guide, which
     * theGuideShowsOnceUntilGotItAndOnTheButton picks up as the latest dialog.
     */
    @Before public void open() throws Exception {
        signIn();
        activity = openBrowser();
        web = activity.findViewById(R.id.web);
    }

    /**
     * Returns the WebView's last loaded URL, so input that loads nothing returns the previous URL
     * unchanged; the tests use this to spot rejected input.
     */
    private String typed(String text) {
        ((EditText) activity.findViewById(R.id.address)).setText(text);
        activity.findViewById(R.id.go).performClick();
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * A main-frame GET with a user gesture and no headers, where only the URL varies between
     * calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void typedAddressesOpenOrSearch() {
        assertEquals("https://example.org", typed("example.org"));
        // Text with spaces becomes a DuckDuckGo search with the words joined by "+".
        assertEquals("https://duckduckgo.com/?q=cats+and+dogs", typed("cats and dogs"));
        // Blank input loads nothing, so the last URL is still the search above.
        assertEquals("https://duckduckgo.com/?q=cats+and+dogs", typed("  "));
        // HTTPS-only starts on, so an http address is refused with a toast and the search stays
        // loaded.
        assertEquals("https://duckduckgo.com/?q=cats+and+dogs", typed("http://example.org"));
        assertEquals("HTTPS-only is on. That address was not opened.", ShadowToast.getTextOfLatestToast());
        session.setHttpsOnly(false);
        assertEquals("http://example.org", typed("http://example.org"));
        EditText address = activity.findViewById(R.id.address);
        address.setText("example.net");
        // The keyboard's Go action takes the same path as the go button.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.net", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * HTTPS-only starts true, and each click flips the stored flag, with the label showing the new
     * state.
     */
    @Test public void httpsButtonFlipsTheStoredFlag() {
        Button https = activity.findViewById(R.id.https);
        https.performClick();
        assertEquals("HTTP", https.getText().toString());
        assertFalse(session.httpsOnly());
        https.performClick();
        assertEquals("HTTPS", https.getText().toString());
        assertTrue(session.httpsOnly());
    }

    /**
     * A true result cancels the load: intent: links are blocked with a policy toast, and http
     * links are blocked only while HTTPS-only is on.
     */
    @Test public void linksThatAreNotAllowedAreCancelled() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;end")));
        assertEquals("Blocked by ScalerBrowser policy.", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.org/")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/")));
        // The flag changes after the activity opened, so the client reads the Session on each call
        // rather than once at start.
        session.setHttpsOnly(false);
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://example.org/")));
    }

    @Test public void trackersGetAnEmptyAnswer() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A tracker host gets a response with no body; the match ignores case and covers
        // subdomains such as ads.AdNxs.com.
        assertNull(client.shouldInterceptRequest(web, request("https://ads.AdNxs.com/px")).getData());
        assertNotNull(client.shouldInterceptRequest(web, request("https://doubleclick.net/")));
        // A null result lets the request through, so a host that only ends in the same letters is
        // not matched, and neither is a data: URL without a host.
        assertNull(client.shouldInterceptRequest(web, request("https://myadnxs.com/")));
        assertNull(client.shouldInterceptRequest(web, request("data:text/plain,hi")));
    }

    @Test public void navigationButtonsAndSystemBackReachTheWebView() {
        activity.findViewById(R.id.back).performClick();
        // With no history, back does not call goBack.
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        activity.findViewById(R.id.reload).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Two entries leave the WebView on the second, so back goes to the first and forward
        // returns to the second.
        shadowOf(web).pushEntryToHistory("https://example.org/");
        shadowOf(web).pushEntryToHistory("https://example.org/next");
        activity.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        activity.findViewById(R.id.forward).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        // System back goes back while history allows it, and finishes the activity only when
        // nothing is left behind.
        activity.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test public void finishedPagesShowTheirUrlAndTheTierInTheTitle() {
        // The chrome client copies page progress straight to the progress bar.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.org/a");
        assertEquals("https://example.org/a", ((EditText) activity.findViewById(R.id.address)).getText().toString());
        // The title is built from the tier stored when each page finishes: "free" shows as Free,
        // and after "pro" is saved the next page shows Auto.
        assertEquals("ScalerBrowser Free", activity.getTitle().toString());
        session.save(session.token(), "pro");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.org/b");
        assertEquals("ScalerBrowser Auto", activity.getTitle().toString());
    }

    @Test public void downloadsGoToDownloadManager() {
        // The listener queues exactly one DownloadManager request, keeping the URL and MIME type,
        // and takes the file name from the Content-Disposition header.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.org/get?id=7", "agent",
                "attachment; filename=report.pdf", "application/pdf", 1024);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("https://example.org/get?id=7", shadowOf(request).getUri().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        String destination = shadowOf(request).getDestination().getPath();
        assertTrue(destination, destination.endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
    }

    /**
     * Bookmarks are lines in bookmarks.txt under filesDir, and each save appends the current URL,
     * here the home page.
     */
    @Test public void bookmarksAppendUntilTheFreeCap() throws Exception {
        File file = new File(activity.getFilesDir(), "bookmarks.txt");
        activity.findViewById(R.id.bookmark).performClick();
        assertEquals(Api.SITE + "\n", Files.readString(file.toPath()));
        assertEquals("Bookmark saved.", ShadowToast.getTextOfLatestToast());
        // With 15 lines already stored, a free account's save is refused with a toast and the file
        // stays as it was.
        Files.writeString(file.toPath(), "a\n".repeat(15));
        activity.findViewById(R.id.bookmark).performClick();
        assertEquals("a\n".repeat(15), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("The free browser keeps 15 bookmarks. Auto removes that cap.", ShadowToast.getTextOfLatestToast());
        // Under the "pro" tier the same file accepts a 16th line, so the cap applies only to free
        // accounts.
        session.save(session.token(), "pro");
        activity.findViewById(R.id.bookmark).performClick();
        assertEquals("a\n".repeat(15) + Api.SITE + "\n", Files.readString(file.toPath()));
    }

    /**
     * After "Got it", opening a second browser shows no new guide, but the guide button still
     * opens a fresh copy.
     */
    @Test public void theGuideShowsOnceUntilGotItAndOnTheButton() throws Exception {
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("First time in ScalerBrowser", shadowOf(guide).getTitle().toString());
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        openBrowser();
        assertEquals(guide, ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(R.id.guide).performClick();
        assertEquals("First time in ScalerBrowser", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(guide != ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The lead desk opens through an ACTION_VIEW intent to another app instead of loading in this
     * WebView.
     */
    @Test public void leadsOpensTheLeadDeskOutside() {
        activity.findViewById(R.id.leads).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Api.SITE + "/lead_desk.php", intent.getDataString());
    }
}
