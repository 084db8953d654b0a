/*
 * Shows the terms screen with four buttons. Two open the terms and privacy pages in an external
 * viewer. Accepting records the choice and moves on to onboarding. Refusing closes the app's
 * activities.
 */
package lantalor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Termos de uso.
 * Depois de aceitar, abre o Onboarding.
 */
public class TermosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termos);

        Button btnTermos     = findViewById(R.id.btn_termos_ver);
        Button btnPriv       = findViewById(R.id.btn_privacidade_ver);
        Button btnAceitar    = findViewById(R.id.btn_aceitar_termos);
        Button btnRecusar    = findViewById(R.id.btn_recusar_termos);

        // A fixed base here; unlike the service, this screen does not read the "servidor"
        // preference.
        String base = "https://app.example";

        btnTermos.setOnClickListener(v -> {
            // startActivity throws when no app can open the link; the exception is ignored, so the
            // button then does nothing.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/termos")));
            } catch (Exception ignored) {}
        });

        btnPriv.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/privacidade")));
            } catch (Exception ignored) {}
        });

        // ACEITAR — marcar no SharedPrefs e ir pro Onboarding
        btnAceitar.setOnClickListener(v -> {
            // Stores the acceptance flag and its time in epoch milliseconds; apply writes
            // asynchronously.
            getSharedPreferences("lantalor_user", Context.MODE_PRIVATE).edit()
                .putBoolean("termos_aceitos", true)
                .putLong("termos_aceitos_em", System.currentTimeMillis())
                .apply();

            Intent it = new Intent(this, OnboardingActivity.class);
            // The terms screen finishes after this start, so Back does not return to it.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(it);
            finish();
        });

        btnRecusar.setOnClickListener(v -> {
            // finishAffinity closes this activity and those below it with the same affinity,
            // leaving "termos_aceitos" unset.
            finishAffinity();
        });
    }
}
