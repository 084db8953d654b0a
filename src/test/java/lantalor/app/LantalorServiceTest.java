/*
 * Starts LantalorService the way MainActivity does and checks its work against the test server.
 * The tests cover an alarm for each time of each active treatment, entries turned into
 * notifications and package-local broadcasts, calls turned into full-screen notifications, the
 * local database sent as sync state, and the Stop action in the foreground notification.
 * Preferences mark terms and onboarding as done, so MainActivity runs its full setup instead of
 * redirecting.
 */
package lantalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The service as MainActivity starts it, polling the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LantalorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The nanoTime suffix makes the name unique, so checks built from it match only this run's
     * data.
     */
    private final String remedio = "Losartana " + System.nanoTime();
    private ServiceController<LantalorService> servico;

    @Before
    public void preparar() throws Exception {
        app.getSharedPreferences("lantalor_user", 0).edit()
                .putBoolean("termos_aceitos", true).putBoolean("onboarding_visto", true).commit();
        Servidor.apontar(Servidor.url());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SQLiteDatabase db = new BancoHelper(app).getWritableDatabase();
        // Treatment 1 is active with two times, while treatment 2 is inactive, so its 12:00 time
        // must get no alarm.
        db.execSQL("INSERT INTO medicamento (id, nome) VALUES (1, ?), (2, 'Vitamina D')", new Object[]{remedio});
        db.execSQL("INSERT INTO tratamento (id, medicamento_id, ativo) VALUES (1, 1, 1), (2, 2, 0)");
        db.execSQL("INSERT INTO horario (tratamento_id, hora) VALUES (1, '08:00'), (1, '20:00'), (2, '12:00')");
    }

    @After
    public void parar() {
        // Destroys the service after each test so it does not keep running into the next one.
        if (servico != null) servico.destroy();
    }

    private LantalorService iniciar() {
        // Building MainActivity starts the service, and the recorded intent is reused so the
        // service gets exactly what MainActivity sent.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent comoAMainActivity = shadowOf(app).getNextStartedService();
        servico = Robolectric.buildService(LantalorService.class, comoAMainActivity).create().startCommand(0, 1);
        return servico.get();
    }

    private static void entrada(String texto, String tipo) throws Exception {
        Servidor.pedir("POST", "/lantalor/entrada", new JSONObject().put("text", texto).put("tipo", tipo).toString());
    }

    @Test
    public void alarmeParaCadaHorarioDosTratamentosAtivos() throws Exception {
        SQLiteDatabase db = new BancoHelper(app).getWritableDatabase();
        db.execSQL("INSERT INTO tratamento (id, medicamento_id, ativo) VALUES (11, 2, 1)");
        db.execSQL("INSERT INTO horario (tratamento_id, hora) VALUES (11, '07:00')");
        iniciar();
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        // Waits for at least three alarms, then half a second more, so any extra alarm would also
        // land in the set compared below.
        Servidor.esperar(() -> am.getScheduledAlarms().size() >= 3);
        Thread.sleep(500);
        Set<String> alarmes = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            Intent it = shadowOf(a.operation).getSavedIntent();
            alarmes.add(it.getStringExtra("hora") + " " + it.getStringExtra("nome_remedio"));
        }
        // Treatment 11 is active and uses medication 2, so Vitamina D appears at 07:00, while
        // inactive treatment 2 at 12:00 does not.
        assertEquals(Set.of("07:00 Vitamina D", "08:00 " + remedio, "20:00 " + remedio), alarmes);
    }

    @Test
    public void entradaViraNotificacaoEBroadcastEOProximoPollPedeSoAsNovas() throws Exception {
        List<String> recebidos = Collections.synchronizedList(new ArrayList<>());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { recebidos.add(i.getStringExtra("texto")); }
        }, new IntentFilter(LantalorService.BROADCAST_NEW), Context.RECEIVER_NOT_EXPORTED);
        String primeira = "Entrada " + System.nanoTime();
        entrada(primeira, "entrada");
        iniciar();
        Servidor.esperar(() -> recebidos.contains(primeira));
        // Entries of type "entrada" appear under notification id 2, with the entry text as
        // content.
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals(primeira, n.extras.getString(Notification.EXTRA_TEXT));

        String segunda = "Entrada " + System.nanoTime();
        entrada(segunda, "entrada");
        Servidor.esperar(() -> recebidos.contains(segunda));
        // Once the second entry has arrived, the first has still been broadcast only once, so the
        // later poll asked only for newer entries.
        assertEquals(1, Collections.frequency(recebidos, primeira));
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Every BROADCAST_NEW intent must be limited to the app's own package.
            if (LantalorService.BROADCAST_NEW.equals(i.getAction())) assertEquals(app.getPackageName(), i.getPackage());
        }
    }

    @Test
    public void chamadaAbreATelaCheia() throws Exception {
        String texto = "Chamada " + System.nanoTime();
        entrada(texto, "chamada");
        iniciar();
        Servidor.esperar(() -> {
            // Calls use notification id 100 with the text as big text; the check is repeated until
            // a poll has posted it.
            Notification n = shadowOf(nm).getNotification(100);
            return n != null && texto.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        });
        // The full-screen intent opens ChamadaActivity with the call text in "texto".
        Intent it = shadowOf(shadowOf(nm).getNotification(100).fullScreenIntent).getSavedIntent();
        assertEquals(ChamadaActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(texto, it.getStringExtra("texto"));
    }

    @Test
    public void syncEnviaOEstadoLocal() throws Exception {
        iniciar();
        // The local state is read after the service started, and the server's "dados" must equal
        // it as the same JSON string.
        String estado = new BancoHelper(app).estadoParaSync().toString();
        assertTrue(estado.contains(remedio));
        Servidor.esperar(() -> {
            try {
                return new JSONObject(Servidor.pedir("GET", "/lantalor/sync", null)).get("dados").toString().equals(estado);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void acaoPararDaNotificacaoParaOServico() {
        LantalorService s = iniciar();
        Notification.Action acao = shadowOf(s).getLastForegroundNotification().actions[0];
        assertEquals("Parar", acao.title.toString());
        // Sending the action's saved intent back as a start command must make the service stop
        // itself.
        servico.withIntent(shadowOf(acao.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
