/*
 * Exercises the screens around the chat without a server: TermosActivity, OnboardingActivity,
 * AlarmeReceiver and ChamadaActivity. Each test checks the lantalor_user preferences, the next
 * activity Robolectric recorded as started, and whether the screen finished. Together they fix two
 * flows. One goes from terms to onboarding to the chat with primeiro_contato. The other goes from
 * a medicine alarm to the call screen, then to the chat with the call text.
 */
package lantalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Termos, onboarding, the alarm receiver and the call screen in normal mode: no server needed. */
@RunWith(RobolectricTestRunner.class)
public class TelasTest {

    /**
     * This is the same file and mode the app uses. Robolectric gives each test a fresh
     * application, so only what the test's own clicks wrote is seen.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lantalor_user", 0);
    }

    @Test
    public void termosAceitarGuardaEAbreOnboarding() {
        TermosActivity a = Robolectric.setupActivity(TermosActivity.class);
        a.findViewById(R.id.btn_aceitar_termos).performClick();
        assertTrue(prefs().getBoolean("termos_aceitos", false));
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void termosRecusarFechaSemGuardar() {
        TermosActivity a = Robolectric.setupActivity(TermosActivity.class);
        a.findViewById(R.id.btn_recusar_termos).performClick();
        assertTrue(a.isFinishing());
        // contains() is used instead of getBoolean so that even a stored false fails: refusing
        // must write nothing.
        assertFalse(prefs().contains("termos_aceitos"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void termosLinkAbreAPagina() {
        TermosActivity a = Robolectric.setupActivity(TermosActivity.class);
        a.findViewById(R.id.btn_termos_ver).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        // Only the path end is checked, so the test holds whatever base address the page comes
        // from.
        assertTrue(it.getDataString().endsWith("/termos"));
    }

    @Test
    public void onboardingComecarGuardaEAbreOChat() {
        OnboardingActivity a = Robolectric.setupActivity(OnboardingActivity.class);
        a.findViewById(R.id.btn_comecar).performClick();
        assertTrue(prefs().getBoolean("onboarding_visto", false));
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        // MainActivityTest feeds this same extra through onNewIntent to get the first-contact
        // reply.
        assertTrue(it.getBooleanExtra("primeiro_contato", false));
    }

    @Test
    public void alarmeDeRemedioAbreAChamada() {
        Intent alarme = new Intent("lantalor.app.ALARME_REMEDIO")
                .putExtra("tratamento_id", 7L).putExtra("hora", "08:00").putExtra("nome_remedio", "Losartana");
        // onReceive is called directly with the application as Context, so the started activity is
        // recorded on the application's shadow.
        new AlarmeReceiver().onReceive(RuntimeEnvironment.getApplication(), alarme);
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChamadaActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("remedio", it.getStringExtra("tipo"));
        assertEquals(7L, it.getLongExtra("tratamento_id", -1));
        assertEquals("08:00", it.getStringExtra("hora"));
        assertEquals("Losartana", it.getStringExtra("nome_remedio"));
        // The default is true, so this passes only if retorno is present and false.
        assertFalse(it.getBooleanExtra("retorno", true));
    }

    @Test
    public void alarmeDeOutraAcaoOuSemTratamentoNaoAbreNada() {
        // This makes two separate rejections: a wrong action with an id, then the right action
        // with no tratamento_id.
        new AlarmeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("outra.acao").putExtra("tratamento_id", 7L));
        new AlarmeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("lantalor.app.ALARME_REMEDIO"));
        // Null means neither call started anything.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void chamadaAtenderLevaOTextoAoChat() {
        ChamadaActivity a = Robolectric.buildActivity(ChamadaActivity.class,
                new Intent().putExtra("texto", "Bom dia! Dormiu bem?")).setup().get();
        a.findViewById(R.id.btn_atender).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        // The text moves from the texto extra to lantalor_chamada, which MainActivity shows as its
        // first bubble.
        assertEquals("Bom dia! Dormiu bem?", it.getStringExtra("lantalor_chamada"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void chamadaRecusarFecha() {
        ChamadaActivity a = Robolectric.buildActivity(ChamadaActivity.class,
                new Intent().putExtra("texto", "Oi")).setup().get();
        a.findViewById(R.id.btn_recusar).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
