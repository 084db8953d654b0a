/*
 * Keeps a foreground notification up while a background thread polls the server every 10 seconds
 * for new entries, sending Basic credentials built from the stored password. An entry of type
 * "chamada" raises a full-screen call notification. Every other entry is posted as a notification,
 * spoken through text-to-speech and broadcast inside the app. The same loop pushes local state to
 * the server at most once per 30 minutes and reschedules medicine alarms from the local database
 * on every pass. onStartCommand starts the loop once; the stop action or onDestroy clears the
 * running flag, interrupts the thread and shuts speech down.
 */
package lantalor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LantalorService — canal persistente entre o APK e o servidor da Lantalor.
 *
 * Foreground service com notificação fixa. Responsabilidades:
 *   1. Polling do GET /lantalor/entrada a cada 10s
 *   2. Broadcast quando chega mensagem nova
 *   3. TTS do texto recebido
 *   4. Chamada em tela cheia quando a entrada é do tipo "chamada"
 *   5. Sincronização com o servidor a cada 30 min e agendamento dos alarmes de remédio
 */
public class LantalorService extends Service {

    /**
     * ACTION_STOP stops the service. Receivers of BROADCAST_NEW, in this app only, read the
     * message from the "texto" extra.
     */
    public static final String ACTION_EXIT  = "lantalor.app.exit";
    public static final String ACTION_STOP  = "lantalor.app.stopsvc";
    public static final String BROADCAST_NEW = "lantalor.app.NEW_ENTRADA";

    /**
     * Notification ID of the foreground notification; startForeground requires a non-zero ID.
     */
    private static final int NOTIF_RUNNING_ID = 1;
    /**
     * New-message notifications all share this ID, so each one replaces the previous one instead
     * of stacking.
     */
    private static final int NOTIF_NEW_ID     = 2;
    /**
     * Used both for message notifications and for the ongoing foreground notification.
     */
    private static final String CHANNEL_ID      = "lantalor_entrada";
    private static final String CHANNEL_CHAMADA_ID = "lantalor_chamada";
    /**
     * Package-visible; also used as the request code of the full-screen PendingIntent.
     */
    static final int NOTIF_CHAMADA_ID           = 100;

    // ── Sincronização periódica com o servidor (30 min) ────────────────────
    private static final long SYNC_INTERVALO_MS = 30 * 60 * 1000; // 30 min
    /**
     * Starts at 0, so the first pass of the loop syncs at once: now minus 0 is far above 1,800,000
     * ms. It is only read and written on the poll thread.
     */
    private long ultimoSync = 0;
    /**
     * Created at the end of onCreate; the sync and alarm methods return early while it is null.
     */
    private BancoHelper banco;

    private Thread pollThread;
    /**
     * Volatile because parar writes it on the main thread while the poll thread reads it in its
     * loop condition.
     */
    private volatile boolean running = false;

    private TextToSpeech tts;
    /**
     * Set from the TextToSpeech init callback; until then falar drops text instead of queueing it.
     */
    private volatile boolean ttsReady = false;
    /**
     * Last non-empty text delivered. It is sent as the "apos" query parameter so the server can
     * return only later entries. It is null in each new service instance, so the first request
     * carries no parameter.
     */
    private String ultimaTexto = null;

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        // The channels must exist before startForeground below, because on API 26+ the
        // notification names a channel.
        createChannel();

        // TTS — voz da Lantalor
        tts = new TextToSpeech(this, status -> {
            // If init fails, ttsReady stays false and nothing is spoken for the life of this
            // instance.
            if (status == TextToSpeech.SUCCESS) {
                // Tries Brazilian Portuguese and falls back to the device locale when voice data
                // is missing or the language is unsupported.
                int r = tts.setLanguage(new Locale("pt", "BR"));
                if (r == TextToSpeech.LANG_MISSING_DATA
                    || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(Locale.getDefault());
                }
                ttsReady = true;
            }
        });

        // Called in onCreate so it happens once per instance, promptly after the service is
        // started.
        startForeground(NOTIF_RUNNING_ID, buildRunningNotification());
        banco = new BancoHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates a sticky service; that case falls through
        // to a normal start.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Stops the poll thread and speech before the service removes its notification and
            // stops itself.
            parar();
            stopForeground(true);
            stopSelf();
            // NOT_STICKY so the system does not recreate a service the user stopped.
            return START_NOT_STICKY;
        }

        // Guards against repeated start commands spawning more than one poll thread.
        if (!running) {
            running = true;
            pollThread = new Thread(this::pollLoop);
            pollThread.start();
        }
        // STICKY: if the process is killed, the system recreates the service with a null intent,
        // which resumes polling.
        return START_STICKY;
    }

    // ─── Loop de polling ──────────────────────────────────────────────────────

    private void pollLoop() {
        // Each pass runs an optional sync, alarm scheduling and one GET, then sleeps 10 s. Any
        // exception in a pass is swallowed so the loop keeps going.
        while (running) {
            try {
                // Sincronização periódica com o servidor (30 min)
                long agoraMs = System.currentTimeMillis();
                if (agoraMs - ultimoSync >= SYNC_INTERVALO_MS) {
                    // The timestamp is updated before the call, so a failing sync still waits 30
                    // minutes before the next attempt.
                    ultimoSync = agoraMs;
                    try { sincronizarComServidor(); } catch (Exception ignored) {}
                }

                // Agenda alarmes de remédio conforme necessário
                try { agendarAlarmesRemedio(); } catch (Exception ignored) {}

                String urlStr = base() + "/lantalor/entrada";
                // The cursor is URL-encoded, so the text "Oi tudo bem" is sent as
                // "?apos=Oi+tudo+bem".
                if (ultimaTexto != null && !ultimaTexto.isEmpty()) {
                    String enc = java.net.URLEncoder.encode(ultimaTexto, "UTF-8");
                    urlStr += "?apos=" + enc;
                }
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                // The connect and read timeouts of 10 s each bound how long one pass can block
                // before the sleep.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Authorization", basicAuth());
                conn.setRequestProperty("Accept", "application/json");

                // A status other than 200 is ignored without reading the body; the pass then
                // disconnects and sleeps.
                int code = conn.getResponseCode();
                if (code == 200) {
                    java.io.InputStream in = conn.getInputStream();
                    java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) bout.write(buf, 0, n);
                    in.close();
                    // The whole body is buffered first and then decoded as UTF-8.
                    String json = bout.toString("UTF-8");

                    // The body must be a JSON array; anything else throws and the whole pass is
                    // skipped.
                    JSONArray arr = new JSONArray(json);
                    for (int i = 0; i < arr.length(); i++) {
                        String texto;
                        String tipo = "entrada";
                        // Elements may be objects with "text" and an optional "tipo", or plain
                        // strings. getJSONObject throws on a string, so the catch reads it with
                        // getString and keeps tipo "entrada".
                        try {
                            JSONObject obj = arr.getJSONObject(i);
                            texto = obj.optString("text", "");
                            tipo = obj.optString("tipo", "entrada");
                        } catch (Exception e) {
                            texto = arr.getString(i);
                        }
                        // Empty texts are skipped without moving the cursor.
                        if (texto == null || texto.isEmpty()) continue;
                        // The cursor advances with each delivered element, so after the array it
                        // holds the last one.
                        ultimaTexto = texto;

                        // Only the exact tipo "chamada" opens a call; any other or unknown tipo is
                        // handled as a normal message.
                        if ("chamada".equals(tipo)) {
                            abrirChamada(texto);
                        } else {
                            // Mensagem normal: notifica + fala + broadcast
                            notificarNova(texto);
                            falar(texto);
                            broadcastNova(texto);
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception ignored) {}

            // An interrupt from parar ends the loop here even before the running flag is checked
            // again.
            try { Thread.sleep(10000); } catch (InterruptedException e) { break; }
        }
    }

    /** https://app.example, or the base URL of the setting "servidor" when it is set. */
    private String base() {
        // Reads the "lantalor_user" preferences on every call, so a changed server setting takes
        // effect on the next request.
        return getSharedPreferences("lantalor_user", MODE_PRIVATE).getString("servidor", "https://app.example");
    }

    /**
     * The user name is fixed and the password comes from the "senha" preference. "user:password"
     * is Base64-encoded with NO_WRAP so the header contains no line breaks. getBytes uses the
     * platform default charset.
     */
    private String basicAuth() {
        String auth = "lantalor:" + getSharedPreferences("lantalor_user", MODE_PRIVATE).getString("senha", "YOUR_PASSWORD");
        return "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
    }

    // ─── Sincronização periódica com o servidor ─────────────────────────────

    private void sincronizarComServidor() {
        // Uploads first and then downloads from the same endpoint, each with 10 s timeouts. Any
        // failure aborts the rest silently.
        try {
            if (banco == null) return;
            // Envia o estado local pro servidor
            String estado = banco.estadoParaSync().toString();
            // The state JSON is inserted verbatim as {"dados": ...}, so estadoParaSync must
            // produce valid JSON.
            String body = "{\"dados\":" + estado + "}";
            HttpURLConnection up = (HttpURLConnection) new URL(base() + "/lantalor/sync").openConnection();
            up.setRequestMethod("POST");
            up.setConnectTimeout(10000);
            up.setReadTimeout(10000);
            up.setRequestProperty("Authorization", basicAuth());
            up.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            up.setDoOutput(true);
            up.getOutputStream().write(body.getBytes("UTF-8"));
            // getResponseCode sends the request and waits for the reply. getInputStream throws on
            // an error status, which skips the download step.
            up.getResponseCode();
            up.getInputStream().close(); up.disconnect();

            // Puxa dados do servidor
            HttpURLConnection down = (HttpURLConnection) new URL(base() + "/lantalor/sync").openConnection();
            down.setRequestMethod("GET");
            down.setConnectTimeout(10000);
            down.setReadTimeout(10000);
            down.setRequestProperty("Authorization", basicAuth());
            int code = down.getResponseCode();
            if (code == 200) {
                java.io.InputStream in = down.getInputStream();
                java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) bout.write(buf, 0, n);
                in.close();
                // Conteúdo recebido é lido mas ainda não aplicado ao banco local
            }
            down.disconnect();
        } catch (Exception ignored) {}
    }

    // ─── Alarmes de remédio ──────────────────────────────────────────────────

    private void agendarAlarmesRemedio() {
        // Runs on every poll pass, about every 10 s.
        if (banco == null) return;
        try {
            // Busca tratamentos ativos
            android.database.Cursor c = banco.listarTratamentosAtivos();
            // For each active treatment row, it reads the treatment and medication IDs, looks up
            // the name and schedules one alarm per time returned for that treatment.
            while (c != null && c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow("id"));
                long medId = c.getLong(c.getColumnIndexOrThrow("medicamento_id"));
                String nome = nomeMedicamento(medId);
                for (String hora : banco.horariosDeTratamento(id)) {
                    if (hora == null || hora.isEmpty()) continue;
                    // Agenda alarme para o horário
                    AlarmeRemedio.agendar(this, id, hora, nome);
                }
            }
            if (c != null) c.close();
        } catch (Exception ignored) {}
    }

    /**
     * Returns the medication's name. The fallback "o remedio" is used when no row matches, the
     * name is null or empty, or the query throws.
     */
    private String nomeMedicamento(long medId) {
        try {
            android.database.Cursor c = getReadableBanco().query("medicamento",
                new String[]{"nome"}, "id=?",
                new String[]{String.valueOf(medId)}, null, null, null);
            // Only the first matching row is used.
            if (c.moveToFirst()) {
                String n = c.getString(0);
                c.close();
                return (n != null && !n.isEmpty()) ? n : "o remedio";
            }
            c.close();
        } catch (Exception ignored) {}
        return "o remedio";
    }

    /**
     * Opens the readable database through the helper on every call.
     */
    private android.database.sqlite.SQLiteDatabase getReadableBanco() {
        return banco.getReadableDatabase();
    }

    // ─── Broadcast — avisa de nova mensagem ──────────────────────────────────

    private void broadcastNova(String texto) {
        Intent i = new Intent(BROADCAST_NEW);
        // Only this app's receivers get the message text.
        i.setPackage(getPackageName());
        i.putExtra("texto", texto);
        sendBroadcast(i);
    }

    // ─── Chamada — overlay por cima da tela bloqueada ────────────────────────

    private void abrirChamada(String texto) {
        // Registering an existing channel ID again is allowed by the platform and keeps the user's
        // settings for that channel.
        try {
            // Garante canal de chamada com prioridade alta
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_CHAMADA_ID, "Chamadas da Lantalor",
                    NotificationManager.IMPORTANCE_HIGH
                );
                ch.setDescription("Chamadas de voz da Lantalor");
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.enableVibration(true);
                // Pattern: wait 0 ms, vibrate 500 ms, pause 300 ms, vibrate 500 ms.
                ch.setVibrationPattern(new long[]{0, 500, 300, 500});
                // Som de chamada
                android.media.AudioAttributes attr = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                ch.setSound(android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_RINGTONE), attr);
                nm.createNotificationChannel(ch);
            }

            // Intent pra ChamadaActivity (tela cheia)
            Intent i = new Intent(this, ChamadaActivity.class);
            i.putExtra("texto", texto);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses a
            // call screen already on top.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Uses the fixed request code with UPDATE_CURRENT, so a later call replaces the
            // "texto" extra in the same pending intent. IMMUTABLE supplies the mutability flag
            // that newer API levels require.
            PendingIntent piFull = PendingIntent.getActivity(this, NOTIF_CHAMADA_ID, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notif = new NotificationCompat.Builder(this, CHANNEL_CHAMADA_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Lantalor")
                .setContentText("Chamando...")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(piFull, true)   // ← faz aparecer por cima da lock screen
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

            // The fixed ID 100 makes a new call replace the previous call notification.
            if (nm != null) nm.notify(NOTIF_CHAMADA_ID, notif);

        } catch (Exception ignored) {}
    }

    // ─── TTS — voz da Lantalor ───────────────────────────────────────────────────

    private void falar(String texto) {
        if (texto == null || texto.isEmpty()) return;
        // Remove marcação, símbolos e emojis antes de falar
        String limpo = texto.replaceAll("[\\[\\]()*_>`#|]", "")
                           .replaceAll("[\\u2190-\\u21FF\\u25A0-\\u25FF\\u2600-\\u27BF\\u2B00-\\u2BFF\\uFE0F]", "")
                           .replaceAll("[\\uD800-\\uDBFF\\uDC00-\\uDFFF]", "")
                           .replaceAll("\\s{2,}", " ")
                           .trim();
        // Cleaning strips markup characters, arrow, shape and symbol ranges and the emoji
        // variation selector. It drops every surrogate, so all non-BMP characters go, then
        // collapses whitespace runs and trims. For example, "**Oi** (teste) ☀️" becomes "Oi
        // teste". Text made only of symbols ends here with nothing spoken.
        if (limpo.isEmpty()) return;
        try {
            // Text that arrives before init finishes is dropped, not queued.
            if (!ttsReady || tts == null) return;
            // QUEUE_FLUSH cuts off anything still being spoken; the timestamp gives each utterance
            // its own ID.
            tts.speak(limpo, TextToSpeech.QUEUE_FLUSH, null, "lantalor_" + System.currentTimeMillis());
        } catch (Exception ignored) {}
    }

    // ─── Notificação de nova mensagem ────────────────────────────────────────

    private void notificarNova(String texto) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // On API 33+ without POST_NOTIFICATIONS it returns silently; the caller still speaks and
        // broadcasts the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
        }

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP brings an existing MainActivity forward when the notification is tapped.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Lantalor")
            .setContentText(texto != null ? texto : "Nova mensagem")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build();

        nm.notify(NOTIF_NEW_ID, n);
    }

    // ─── Notificação persistente (foreground) ───────────────────────────────

    private Notification buildRunningNotification() {
        // The "Parar" action sends ACTION_STOP back to this service through getService;
        // onStartCommand handles it.
        Intent stop = new Intent(this, LantalorService.class);
        stop.setAction(ACTION_STOP);
        PendingIntent piStop = PendingIntent.getService(this, 0, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setOngoing keeps the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Lantalor")
            .setContentText("Canal aberto com a Lantalor")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Parar", piStop)
            .build();
    }

    private void createChannel() {
        // Channels exist only on API 26+; on older versions the builders ignore the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Canal de mensagens
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Entradas da Lantalor", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Avisos da Lantalor");
            ch.enableLights(true);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);

            // Canal de chamadas — prioridade alta
            NotificationChannel chCall = new NotificationChannel(
                CHANNEL_CHAMADA_ID, "Chamadas da Lantalor", NotificationManager.IMPORTANCE_HIGH);
            chCall.setDescription("Chamadas de voz da Lantalor");
            chCall.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            chCall.enableVibration(true);
            chCall.setVibrationPattern(new long[]{0, 500, 300, 500});
            android.media.AudioAttributes attr = new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            chCall.setSound(android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_RINGTONE), attr);
            nm.createNotificationChannel(chCall);
        }
    }

    /**
     * Can run twice, after the stop action and again in onDestroy: the second call finds tts null,
     * and interrupting a finished thread does nothing.
     */
    private void parar() {
        running = false;
        // The interrupt wakes the thread from its 10 s sleep so the loop ends without waiting it
        // out.
        if (pollThread != null) pollThread.interrupt();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            // Clearing the field makes falar return early afterwards.
            tts = null;
        }
    }

    @Override
    public void onDestroy() {
        parar();
        super.onDestroy();
    }

    /**
     * Returns null, so the service cannot be bound and only works through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
