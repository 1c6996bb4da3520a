package ro.renrerex.fmmobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Shown over MenuActivity at a cold start: the app's name, then it closes itself.
 */
public class SplashActivity extends Activity {
    private static final long SPLASH_TIME_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, SPLASH_TIME_MS);
    }
}
