/*
 * Drives ChamadaActivity for a medication call and checks its effects on the local dose table and
 * on AlarmManager. Each test starts from one active treatment taken at 08:00 and 20:00, opens the
 * call for the 08:00 dose and taps answer. It then presses "Tomei", "Ainda não" or the voice
 * button. Voice tests pass the spoken text through the Microfone shadow and the test server, and
 * wait until the activity finishes.
 */
package lantalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The medication call: "Tomei", "Ainda não" and the answer by voice, on the local store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microfone.class)
public class ChamadaRemedioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same "yyyy-MM-dd" form as the dia column, so doses() counts only today's rows.
     */
    private final String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private SQLiteDatabase db;
    private long tratamento;

    @Before
    public void tratamentoDuasVezesAoDia() {
        db = new BancoHelper(app).getWritableDatabase();
        db.execSQL("INSERT INTO medicamento (nome) VALUES ('Losartana')");
        db.execSQL("INSERT INTO tratamento (medicamento_id, ativo) VALUES (1, 1)");
        tratamento = DatabaseUtils.longForQuery(db, "SELECT max(id) FROM tratamento", null);
        db.execSQL("INSERT INTO horario (tratamento_id, hora) VALUES (?, '08:00'), (?, '20:00')",
                new Object[]{tratamento, tratamento});
    }

    private ChamadaActivity atender() {
        Intent it = new Intent().putExtra("tipo", "remedio").putExtra("tratamento_id", tratamento)
                .putExtra("hora", "08:00").putExtra("nome_remedio", "Losartana");
        ChamadaActivity a = Robolectric.buildActivity(ChamadaActivity.class, it).setup().get();
        a.findViewById(R.id.btn_atender).performClick();
        return a;
    }

    private long doses(String where) {
        // where is appended after the day filter, so it must start with AND, or be empty to count
        // all of today's rows.
        return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM dose WHERE dia = ? " + where, new String[]{hoje});
    }

    @Test
    public void tomeiMarcaADoseDaHoraUmaVezSo() {
        ChamadaActivity a = atender();
        a.findViewById(R.id.remedio_btn_tomei).performClick();
        assertTrue(a.isFinishing());
        // Both times got a row for today: only 08:00 is taken, while 20:00 exists untaken.
        assertEquals(1, doses("AND hora = '08:00' AND tomada = 1"));
        assertEquals(1, doses("AND hora = '20:00' AND tomada = 0"));
        atender().findViewById(R.id.remedio_btn_tomei).performClick();
        // A second answer for the same hour keeps the total at two, matching the dose table's
        // unique key on treatment, day and hour.
        assertEquals(2, doses(""));
    }

    @Test
    public void aindaNaoAgendaORetornoEm30Minutos() {
        long antes = System.currentTimeMillis();
        atender().findViewById(R.id.remedio_btn_nao).performClick();
        ShadowAlarmManager.ScheduledAlarm alarme =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        long meiaHora = 30 * 60 * 1000;
        // The trigger must fall 1,800,000 ms (30 * 60 * 1000) after some moment between just
        // before the tap and just after it.
        assertTrue(alarme.getTriggerAtMs() >= antes + meiaHora && alarme.getTriggerAtMs() <= System.currentTimeMillis() + meiaHora);
        Intent it = shadowOf(alarme.operation).getSavedIntent();
        assertTrue(it.getBooleanExtra("retorno", false));
        assertEquals(tratamento, it.getLongExtra("tratamento_id", -1));
        // Declining creates no dose rows at all.
        assertEquals(0, doses(""));
    }

    /** Answers by voice: the recording holds the text, which the stand-in "transcribes". */
    private ChamadaActivity responderFalando(String fala) throws Exception {
        Servidor.apontar(Servidor.url());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChamadaActivity a = atender();
        // The recording content is set before the two taps: the first starts recording, and the
        // second ends it and sends it.
        Microfone.fala = fala + " ".repeat(100);
        a.findViewById(R.id.remedio_btn_voz).performClick();
        a.findViewById(R.id.remedio_btn_voz).performClick();
        Servidor.esperar(a::isFinishing);
        return a;
    }

    @Test
    public void vozSimTomeiMarcaADose() throws Exception {
        responderFalando("sim, tomei");
        assertEquals(1, doses("AND hora = '08:00' AND tomada = 1"));
    }

    @Test
    public void vozNaoAgendaORetorno() throws Exception {
        responderFalando("não, ainda não tomei");
        // A spoken no schedules exactly one alarm and records no dose.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(0, doses(""));
    }

    @Test
    public void vozQualquerOutraCoisaVaiProChat() throws Exception {
        ChamadaActivity a = responderFalando("Estou com dor de cabeça");
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        // Speech that is neither yes nor no opens MainActivity with the text in lantalor_chamada,
        // which MainActivity shows as a Lantalor bubble.
        assertEquals("Estou com dor de cabeça", it.getStringExtra("lantalor_chamada"));
        assertEquals(0, doses(""));
    }
}
