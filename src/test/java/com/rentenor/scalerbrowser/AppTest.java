/*
 * What the tests share: the stand-in portal from stubs/ on the site's port for each test, the app's
 * Session, a signed-in listed account, and waits for the app's background threads that run the main
 * looper meanwhile, as the device would.
 */
package com.rentenor.scalerbrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String EMAIL = "ada@example.com", PASSWORD = "correct-horse";
    Portal portal;
    Application app;
    Session session;
    ActivityController<BrowserActivity> browser;

    @Before public void startPortal() throws Exception {
        portal = new Portal(URI.create(Api.SITE).getPort(), Paths.get("stubs"));
        app = RuntimeEnvironment.getApplication();
        session = new Session(app);
    }

    @After public void stopPortal() { portal.stop(); }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Signs the listed account in through Api and stores what LoginActivity stores. */
    void signIn() throws Exception {
        Api.Result result = Api.login(EMAIL, PASSWORD, session.deviceId());
        session.save(result.json().getString("token"), result.json().getString("tier"));
    }

    /** Starts BrowserActivity and waits until the status check and the ad feed are done and the home page loads. */
    BrowserActivity openBrowser() throws InterruptedException {
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = browser.get();
        WebView web = activity.findViewById(R.id.web);
        waitFor(() -> Api.SITE.equals(shadowOf(web).getLastLoadedUrl()));
        return activity;
    }
}
