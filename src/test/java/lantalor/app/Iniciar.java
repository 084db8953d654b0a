/*
 * Simulates a tap on the app icon and prints where the user lands. It stores the server URL and
 * the terms and onboarding flags in preferences, then follows each activity that finishes at once
 * to the next one it starts. After about two seconds of running the main looper, it prints the
 * final activity's class name and the text of each visible TextView.
 */
package lantalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the app as a tap on its icon would, on the server stand-in at -Dservidor, and prints the
 * screen that it reaches. -Daceito=true starts as a user who has been through terms and onboarding.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    @SuppressWarnings("unchecked")
    public void tocarNoIcone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when -Daceito is set to "true"; without -Dservidor the
        // default on port 8080 is used.
        app.getSharedPreferences("lantalor_user", 0).edit()
                .putString("servidor", System.getProperty("servidor", "http://127.0.0.1:8080"))
                .putBoolean("termos_aceitos", Boolean.getBoolean("aceito"))
                .putBoolean("onboarding_visto", Boolean.getBoolean("aceito")).commit();
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity tela = null;
        while (it != null) {
            tela = Robolectric.buildActivity((Class<Activity>) Class.forName(it.getComponent().getClassName()), it)
                    .setup().get();
            // An activity that finishes in onCreate, such as MainActivity before terms are
            // accepted, hands over to the activity it started; the loop stops at the first one
            // that stays open.
            it = tela.isFinishing() ? shadowOf(tela).getNextStartedActivity() : null;
        }
        // 100 rounds of 20 ms advance the main looper's clock and also give background threads
        // real time to post back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println(tela.getClass().getSimpleName());
        imprimir(tela.getWindow().getDecorView());
    }

    private static void imprimir(View v) {
        // Hidden views and everything under them are skipped.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty TextView shows its hint in square brackets instead.
            System.out.println("  " + (t.length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
        }
    }
}
