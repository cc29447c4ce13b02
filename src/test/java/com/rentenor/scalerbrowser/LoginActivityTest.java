/*
 * Sign-in and staying signed in, with LoginActivity started from the manifest's launcher intent and
 * the stand-in portal answering.
 */
package com.rentenor.scalerbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    /**
     * Builds whichever activity the manifest's launch intent names, so the tests check which class
     * is the launcher instead of assuming it.
     */
    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the class name of the next activity started, or null when none was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The email is padded with spaces, and Portal looks passwords up by exact email, so sign-in
     * succeeds only if the app trims it; the button is disabled while the request runs, and the
     * password field is cleared whatever the outcome.
     */
    private void submit(Activity activity, String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.email)).setText(" " + email + " ");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        Button button = activity.findViewById(R.id.signin);
        button.performClick();
        assertFalse(button.isEnabled());
        waitFor(button::isEnabled);
        assertEquals("", ((EditText) activity.findViewById(R.id.password)).getText().toString());
    }

    @Test public void launcherShowsTheSignInForm() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof LoginActivity);
        assertFalse(activity.isFinishing());
        EditText password = activity.findViewById(R.id.password);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals("Sign in", ((Button) activity.findViewById(R.id.signin)).getText().toString());
        assertTrue(activity.findViewById(R.id.email) instanceof EditText);
    }

    /**
     * A stored token makes the launcher finish at once and start BrowserActivity; waiting for the
     * home page lets that browser's background jobs end before the portal stops.
     */
    @Test public void storedTokenGoesStraightToTheBrowser() throws Exception {
        signIn();
        Activity activity = launch();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
        assertEquals("HTTPS", ((Button) browser.findViewById(R.id.https)).getText().toString());
        WebView web = browser.findViewById(R.id.web);
        waitFor(() -> Api.SITE.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test public void tokensOfSixteenOrFewerKeepTheForm() throws Exception {
        // Sixteen characters are not enough to skip the form, while Portal issues longer tokens.
        session.save("0123456789abcdef", "free");
        Activity activity = launch();
        assertFalse(activity.isFinishing());
        assertEquals(null, started(activity));
    }

    @Test public void signInSavesTokenAndTierAndOpensTheBrowser() throws Exception {
        Activity activity = launch();
        submit(activity, EMAIL, PASSWORD);
        // Portal's token is a UUID without its four dashes, so it has 36 − 4 = 32 characters, and
        // the tier is "free" because no tier is set.
        assertEquals(32, session.token().length());
        assertEquals("free", session.tier());
        assertTrue(activity.isFinishing());
        assertEquals(BrowserActivity.class.getName(), started(activity));
    }

    @Test public void failedSignInShowsTheServersTextThenTheNetworkMessage() throws Exception {
        Activity activity = launch();
        submit(activity, EMAIL, "wrong");
        // Portal's 401 error text is shown word for word, and nothing is stored.
        assertEquals("Incorrect email or password.", ShadowToast.getTextOfLatestToast());
        assertEquals("", session.token());
        // With the server stopped the request fails to connect, and the app shows its own network
        // message instead; the form stays and no activity starts.
        portal.stop();
        submit(activity, EMAIL, PASSWORD);
        assertEquals("Could not reach portal.example.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(null, started(activity));
    }
}
