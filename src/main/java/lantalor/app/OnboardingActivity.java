/*
 * Shows the onboarding screen. Its start button records "onboarding_visto" in the "lantalor_user"
 * preferences, opens MainActivity with the "primeiro_contato" flag and finishes.
 */
package lantalor.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        Button btn = findViewById(R.id.btn_comecar);
        btn.setOnClickListener(v -> {
            // Marcar onboarding visto
            getSharedPreferences("lantalor_user", MODE_PRIVATE).edit()
                .putBoolean("onboarding_visto", true)
                .apply();

            // Primeiro contato → sinaliza à MainActivity
            Intent it = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of
            // stacking another; finish removes onboarding so Back cannot return to it.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            it.putExtra("primeiro_contato", true);
            startActivity(it);
            finish();
        });
    }
}
