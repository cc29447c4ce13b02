/*
 * Shows the sign-in form unless a stored token is longer than 16 characters, in which case it goes
 * straight to BrowserActivity. Sign-in posts the credentials with Session's device id on a
 * background thread. Back on the UI thread, a 200 response carrying a token saves the token and
 * tier and opens the browser; anything else shows the server's error text, then the network
 * message, then a default. The button stays disabled while a request is in flight, and the
 * password field is cleared after every attempt.
 */
package com.rentenor.scalerbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Session session = new Session(this);
        if (session.token() != null && session.token().length() > 16) {
            startActivity(new Intent(this, BrowserActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        EditText email = findViewById(R.id.email);
        EditText password = findViewById(R.id.password);
        Button button = findViewById(R.id.signin);
        button.setOnClickListener(v -> {
            button.setEnabled(false);
            String userEmail = email.getText().toString().trim();
            String secret = password.getText().toString();
            new Thread(() -> {
                Api.Result result;
                // call already reports network failure through Result; this catch covers
                // exceptions raised while building the request body.
                try { result = Api.login(userEmail, secret, session.deviceId()); }
                catch (Exception e) { result = new Api.Result(0, "", "Could not sign in."); }
                final Api.Result response = result;
                runOnUiThread(() -> {
                    button.setEnabled(true);
                    password.setText("");
                    JSONObject data = response.json();
                    if (response.status == 200 && data.has("token")) {
                        session.save(data.optString("token"), data.optString("tier", "free"));
                        startActivity(new Intent(this, BrowserActivity.class));
                        finish();
                    } else {
                        Toast.makeText(this, data.optString("error", response.error == null ? "Incorrect email or password." : response.error), Toast.LENGTH_LONG).show();
                    }
                });
            }).start();
        });
    }
}
