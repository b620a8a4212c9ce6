package com.bratedex.wireboiler;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): mvn test -Dtest=Start [-Dseconds=N] [-Dkey=K -Dpassword=P].
 * Not a test: it runs the app under its host, then prints the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        host.launch();
        host.run(1000);
        String key = System.getProperty("key");
        if (key != null && host.top() instanceof ConnectionActivity) {
            ((EditText) host.top().findViewById(R.id.activity_setup_input_key)).setText(key);
            ((EditText) host.top().findViewById(R.id.activity_setup_input_password)).setText(System.getProperty("password", ""));
            host.tap(host.top().findViewById(R.id.activity_setup_input_ok));
        }
        host.run(Long.getLong("seconds", 10) * 1000);
        System.out.println("== " + host.top().getClass().getSimpleName());
        for (String text : host.visibleTexts()) {
            System.out.println(text);
        }
        host.screenshot("target/screen.png");
        System.out.println("== screenshot: target/screen.png");
        host.shutdown();
    }
}
