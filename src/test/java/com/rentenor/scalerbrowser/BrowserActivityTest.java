/*
 * BrowserActivity's jobs that talk to the stand-in portal: the token check, the status check, the ads
 * for free accounts and Ask AI.
 */
package com.rentenor.scalerbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import portal.Portal;

/**
 * Each test inherits a fresh portal and Session from AppTest, and only tests that call signIn
 * start with a stored token.
 */
public class BrowserActivityTest extends AppTest {
    /**
     * No signIn runs, so the Session holds no token, and the test expects setup alone to leave the
     * activity finishing, with no wait for background work.
     */
    @Test public void withoutATokenItEndsAtOnce() {
        assertTrue(Robolectric.buildActivity(BrowserActivity.class).setup().get().isFinishing());
    }

    @Test public void statusRejectingTheTokenSignsOutToLogin() throws Exception {
        // Portal never issued this token, so its tokens map has no entry and user_status.php
        // answers 401 with "Please sign in again."
        session.save("0123456789abcdef0123456789abcdef", "free");
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The status check runs off the main thread, so waitFor keeps idling the main looper until
        // the activity reacts by finishing.
        waitFor(activity::isFinishing);
        assertEquals("", session.token());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void statusRefreshesTheTierAndAPaidAccountSeesNoAd() throws Exception {
        signIn();
        // Portal's tier lookup defaults to "free", so login already returned "free" and only the
        // status call reports "pro"; the assertion below proves the stored tier comes from the
        // status check.
        portal.tiers.put(EMAIL, "pro");
        BrowserActivity activity = openBrowser();
        assertEquals("pro", session.tier());
        assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
        // No impression event reached the portal, so a paid account's ad feed is neither shown nor
        // reported.
        assertTrue(portal.events.isEmpty());
    }

    @Test public void freeAccountsSeeRotatingAdsThatReportImpressionsAndClicks() throws Exception {
        signIn();
        BrowserActivity activity = openBrowser();
        JSONArray ads = portal.ads;
        TextView ad = activity.findViewById(R.id.ad);
        // The test relies on the feed's first three entries carrying ad_ids 1, 2 and 3, because
        // events are recorded as "email ad_id event_type platform".
        assertEquals("Ad · " + ads.getJSONObject(0).getString("description"), ad.getText().toString());
        waitFor(() -> portal.events.contains(EMAIL + " 1 impression android"));
        // Advancing the main looper's clock by 90 seconds runs any rotation posted within that
        // span, moving the text to the second feed entry.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals("Ad · " + ads.getJSONObject(1).getString("description"), ad.getText().toString());
        waitFor(() -> portal.events.contains(EMAIL + " 2 impression android"));
        // While stopped, another 90 seconds must leave the second ad in place, so rotation is
        // expected to halt between onStop and onRestart.
        browser.pause().stop();
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals("Ad · " + ads.getJSONObject(1).getString("description"), ad.getText().toString());
        browser.restart().resume();
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        waitFor(() -> portal.events.contains(EMAIL + " 3 impression android"));
        // Clicking reports a click for the ad on screen (ad_id 3) and loads its link_url in the
        // WebView.
        ad.performClick();
        waitFor(() -> portal.events.contains(EMAIL + " 3 click android"));
        assertEquals(ads.getJSONObject(2).getString("link_url"), shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test public void anEmptyFeedShowsNoAd() throws Exception {
        signIn();
        // The feed is replaced before the browser opens, so ads_feed.php answers with an empty
        // list.
        portal.ads = new JSONArray();
        assertEquals(View.GONE, openBrowser().findViewById(R.id.ad).getVisibility());
    }

    /**
     * Types a question into the Ask AI dialog and presses its positive button; blank questions
     * return null at once because no second dialog is expected, otherwise it waits for a new
     * dialog and returns its message, either the reply or the error.
     */
    private static String ask(BrowserActivity activity, String question) throws Exception {
        activity.findViewById(R.id.ai).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(question);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (question.trim().isEmpty()) return null;
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void askAiSendsThePageAndShowsTheReply() throws Exception {
        signIn();
        BrowserActivity activity = openBrowser();
        String reply = ask(activity, "What is this page?");
        // Portal builds the reply as "You asked: " + message + " (about \"title\" at url)", so the
        // prefix proves the message arrived unchanged.
        assertTrue(reply, reply.startsWith("You asked: What is this page?"));
        JSONObject sent = portal.questions.get(0);
        assertEquals("chat", sent.getString("mode"));
        assertEquals(Api.SITE, sent.getJSONObject("context").getString("page_url"));
        assertTrue(sent.getJSONObject("context").has("page_title"));
        // Three spaces trim to empty, and the unchanged question count shows a blank question is
        // never sent.
        assertEquals(null, ask(activity, "   "));
        assertEquals(1, portal.questions.size());
    }

    @Test public void pastTheFreeAllowanceTheErrorShowsAndPricingOpens() throws Exception {
        signIn();
        BrowserActivity activity = openBrowser();
        // Portal counts questions per date and email; calls one to three get replies, and the
        // fourth pushes the count to 4, above FREE_QUESTIONS_A_DAY, so it answers 402 with an
        // error.
        for (int i = 0; i < Portal.FREE_QUESTIONS_A_DAY; i++) ask(activity, "Question " + i);
        String error = ask(activity, "One more");
        assertTrue(error, error.startsWith("Today's free questions are used up."));
        // After that error the activity is expected to load the pricing page in the WebView.
        assertEquals(Api.SITE + "/pricing.php", shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
