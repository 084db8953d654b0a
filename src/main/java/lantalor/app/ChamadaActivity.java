/*
 * Shows a full-screen incoming call over the lock screen that rings, vibrates and raises alarm and
 * media volume until the user reacts, then reads its text aloud with text-to-speech. The intent's
 * "tipo" extra picks the mode. A plain call speaks its message, hands it to MainActivity's chat
 * and closes. The medicine mode opens a panel where a button or a recorded spoken reply either
 * marks the scheduled dose in BancoHelper or schedules a follow-up through AlarmeRemedio.
 * onDestroy stops ringing, restores the saved volumes, cancels the microphone timeout, releases
 * the recorder and shuts down text-to-speech.
 */
package lantalor.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/* ChamadaActivity:
 *   - Toque + vibracao enquanto a chamada nao e atendida
 *   - Volume do sistema sobe pro maximo durante a chamada e volta ao sair
 *   - Modo normal: "Atender" ou "Recusar"
 *   - Modo REMEDIO: "Tomei"/"Ainda nao" + microfone pra falar ("sim"/"nao")
 *   - Fica visivel em cima da tela de bloqueio
 */
public class ChamadaActivity extends Activity {

    /**
     * Created asynchronously in onCreate; falar speaks only after the init callback sets
     * ttsPronto, so text requested before that is silently dropped.
     */
    private TextToSpeech tts;
    private boolean ttsPronto = false;
    /**
     * Guards atender so repeated taps don't speak again or open the chat twice.
     */
    private boolean atendida = false;
    private String mensagem = "";

    private boolean modoRemedio = false;
    /**
     * -1 means no treatment; dose marking and follow-up scheduling run only when the id is greater
     * than 0.
     */
    private long tratamentoId = -1;
    private String horaProgramada = "";
    private String nomeRemedio = "";
    // true = esta chamada e o RETORNO agendado depois de "ainda nao".
    // Muda a fala de atender e o status.
    private boolean ehRetorno = false;
    private MediaRecorder recorder;
    private File audioFile;
    /**
     * True from a successful recorder start until the recording is stopped; voz uses it as a
     * toggle, and micTimeout acts only while it is set.
     */
    private boolean gravando = false;
    private final Handler micHandler = new Handler();
    /**
     * Posted when recording starts, so a forgotten recording is stopped and sent after 15 seconds.
     */
    private final Runnable micTimeout = () -> { if (gravando) pararGravacaoEEnviar(); };
    private BancoHelper banco;

    // Anelando + vibracao
    private Ringtone ringtone;
    private Vibrator vibrator;

    // Volume do sistema
    private AudioManager audioManager;
    /**
     * -1 means the volume was never saved; restaurarVolume skips any stream still at -1, for
     * example when audioManager was null.
     */
    private int volAlarmOriginal = -1;
    private int volMusicOriginal = -1;

    private LinearLayout controlesLayout;
    private LinearLayout remedioPainel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fecha a notificacao mestra - senao fica pendurada na barra.
        try {
            // Failures while cancelling are ignored so the call screen still opens.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancels the full-screen chamada notification that LantalorService posted.
            if (nm != null) nm.cancel(LantalorService.NOTIF_CHAMADA_ID);
        } catch (Exception e) { }
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Wakes the screen and shows the call over the keyguard; KEEP_SCREEN_ON holds the screen
        // on while the activity is visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_chamada);

        Intent intent = getIntent();
        String tipo = intent.getStringExtra("tipo");
        // Any other value, including a missing extra, gives the normal call mode.
        modoRemedio = "remedio".equals(tipo);

        mensagem = intent.getStringExtra("texto");
        if (mensagem == null) mensagem = "Oi, tudo bem? Quer conversar?";

        TextView status = findViewById(R.id.chamada_status);
        TextView msg    = findViewById(R.id.chamada_msg);
        controlesLayout = findViewById(R.id.chamada_controles);
        remedioPainel   = findViewById(R.id.remedio_painel);

        if (modoRemedio) {
            tratamentoId = intent.getLongExtra("tratamento_id", -1);
            // May be null; marcarTomada then skips marking the dose but still confirms to the
            // user.
            horaProgramada = intent.getStringExtra("hora");
            nomeRemedio = intent.getStringExtra("nome_remedio");
            // esta chamada e o retorno agendado?
            ehRetorno = intent.getBooleanExtra("retorno", false);
            // Fallback name used in the on-screen text, the speech and the chat message.
            if (nomeRemedio == null) nomeRemedio = "o remedio";
            banco = new BancoHelper(this);
            status.setText(ehRetorno ? "Lantalor voltando..." : "Hora do remedio");
            msg.setText(ehRetorno
                    ? "Lantalor: " + nomeRemedio + " - so pra saber como voce esta"
                    : "Tomei o " + nomeRemedio + "?");
        } else {
            status.setText("Lantalor chamando...");
            msg.setText(mensagem);
        }

        ImageButton btnAtender = findViewById(R.id.btn_atender);
        ImageButton btnRecusar = findViewById(R.id.btn_recusar);
        btnAtender.setOnClickListener(v -> atender());
        btnRecusar.setOnClickListener(v -> recusar());

        // modo remedio: botoes de resposta + MICROFONE pra responder por voz.
        if (modoRemedio) {
            Button btnTomei = findViewById(R.id.remedio_btn_tomei);
            Button btnNao = findViewById(R.id.remedio_btn_nao);
            ImageButton btnVoz = findViewById(R.id.remedio_btn_voz);
            btnTomei.setOnClickListener(v -> marcarTomada());
            btnNao.setOnClickListener(v -> aindaNaoTomou());
            btnVoz.setOnClickListener(v -> voz());
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Raised before tocarAnelando so the ringtone starts at full alarm volume.
        subirVolumeChamada();

        tocarAnelando();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= 26) {
                // Pattern: 0 ms delay, 800 on, 600 off, 800 on, 600 off; repeat index 0 loops the
                // whole pattern until vibrator.cancel in pararAnelando.
                vibrator.vibrate(VibrationEffect.createWaveform(
                        new long[] {0, 800, 600, 800, 600}, 0));
            } else {
                vibrator.vibrate(new long[] {0, 800, 600, 800, 600}, 0);
            }
        }

        // TTS em pt-BR; cai no idioma do aparelho se faltar o pacote.
        tts = new TextToSpeech(this, s -> {
            if (s == TextToSpeech.SUCCESS) {
                int r = tts.setLanguage(new Locale("pt", "BR"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(Locale.getDefault());
                }
                // Set even when the device-locale fallback is used; if init fails it stays false
                // and falar does nothing.
                ttsPronto = true;
            }
        });
    }

    // ===== TOCAR ANELANDO =====
    private void tocarAnelando() {
        try {
            // Prefers the default alarm sound and falls back to the ringtone URI when no alarm
            // sound is configured.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone != null) {
                // Looping keeps it ringing until pararAnelando stops it.
                ringtone.setLooping(true);
                ringtone.play();
            }
        } catch (Exception e) {}
    }

    /**
     * Runs from every button path and from onDestroy, so it may run more than once; the null and
     * isPlaying checks make repeats do nothing. Sound and vibration each have their own try so one
     * failing doesn't skip the other.
     */
    private void pararAnelando() {
        try {
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        } catch (Exception e) {}
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception e) {}
    }

    // ===== SOBE O VOLUME DO SISTEMA =====
    // Guarda os volumes originais de alarme e midia e sobe os dois pro maximo.
    private void subirVolumeChamada() {
        if (audioManager == null) return;
        try {
            // Originals are read before any change so restaurarVolume can put them back; flag 0
            // shows no volume UI.
            volAlarmOriginal = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            volMusicOriginal = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic, 0);
        } catch (Exception e) {}
    }

    private void restaurarVolume() {
        if (audioManager == null) return;
        try {
            if (volAlarmOriginal >= 0)
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volAlarmOriginal, 0);
            if (volMusicOriginal >= 0)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volMusicOriginal, 0);
        } catch (Exception e) {}
    }

    /**
     * In medicine mode answering only swaps the ringing controls for the answer panel and speaks;
     * the call stays open waiting for a button or a voice reply.
     */
    private void atender() {
        if (atendida) return;
        atendida = true;
        pararAnelando();

        if (modoRemedio) {
            controlesLayout.setVisibility(View.GONE);
            remedioPainel.setVisibility(View.VISIBLE);
            // fala diferente se for o retorno.
            String fala = ehRetorno
                    ? "Oi, de novo. Tudo bem? Só queria saber como você tá."
                    : "Oi, tudo bem? Só passando pra saber como você tá. " +
                      "Ah, o teu " + nomeRemedio + " tá quase na hora, viu.";
            falar(fala);
        } else {
            // fala a mensagem, entrega pro chat e fecha a tela.
            falar(mensagem);
            abrirChat(mensagem);
            finish();
        }
    }

    /**
     * Declining records nothing and opens no chat; the back button also ends up here.
     */
    private void recusar() {
        pararAnelando();
        finish();
    }

    private void marcarTomada() {
        pararAnelando();
        try {
            // Locale.US keeps ASCII digits in the date and time whatever the device locale is.
            String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // a dose e marcada pela hora programada; a hora real so entra na fala.
            String horaReal = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
            // Without a helper or a positive id nothing is stored, but the confirmation is still
            // spoken and sent to the chat.
            if (banco != null && tratamentoId > 0) {
                banco.garantirDosesDoDia(tratamentoId, hoje);
                if (horaProgramada != null && !horaProgramada.isEmpty()) {
                    banco.marcarDoseTomada(tratamentoId, hoje, horaProgramada);
                }
            }
            falar("Anotado, tomou às " + horaReal + ". E como você tá se sentindo?");
            abrirChat("Anotei que você tomou o " + nomeRemedio + " às " + horaReal + ". " +
                    "E aí, como você tá se sentindo?");
        } catch (Exception e) {
            // Any failure sends an error line to the chat; finish still runs afterwards.
            abrirChat("Ocorreu um erro ao registrar a dose.");
        }
        finish();
    }

    /**
     * Schedules the follow-up, tells the user, then closes the call. Exceptions are swallowed so
     * the screen always finishes.
     */
    private void aindaNaoTomou() {
        pararAnelando();
        try {
            // agenda UM retorno pra perguntar de novo.
            if (tratamentoId > 0) {
                // The chat text promises about 30 minutes; the real delay comes from
                // AlarmeRemedio.
                AlarmeRemedio.agendarRetorno(this, tratamentoId, horaProgramada, nomeRemedio);
            }
            falar("Tranquilo, sem pressa. Eu volto mais tarde pra saber como você tá.");
            abrirChat("Sem pressa. Eu volto em uns 30 minutos pra saber como você tá.");
        } catch (Exception e) {}
        finish();
    }

    // ===== resposta por VOZ: grava, manda pra transcricao e interpreta =====
    private void voz() {
        // A second tap while recording stops it and sends the audio.
        if (gravando) { pararGravacaoEEnviar(); return; }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 500 is matched in onRequestPermissionsResult, which starts recording
            // once permission is granted; if it is denied the panel just keeps waiting.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 500);
            return;
        }
        iniciarGravacao();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check covers an empty result from an interrupted request.
        if (requestCode == 500 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) iniciarGravacao();
    }

    private void iniciarGravacao() {
        try {
            File dir = getCacheDir();
            // A timestamp makes the name unique in the cache dir; the file is deleted once its
            // bytes are read.
            audioFile = new File(dir, "remedio_" + System.currentTimeMillis() + ".webm");
            // From Android 12 the recorder takes a context; older versions use the no-argument
            // constructor.
            recorder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? new MediaRecorder(this) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start; calling them out of order throws IllegalStateException.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            gravando = true;
            ((TextView) findViewById(R.id.chamada_status)).setText("fala a resposta...");
            // Removing before posting keeps at most one pending timeout.
            micHandler.removeCallbacks(micTimeout);
            micHandler.postDelayed(micTimeout, 15000);   // auto-encerra em 15s se o usuario esquecer
        } catch (Exception e) { gravando = false; releaseRecorder(); }
    }

    private void pararGravacaoEEnviar() {
        micHandler.removeCallbacks(micTimeout);
        // Stopping the recorder first finalizes the file before its size is checked and it is
        // read.
        releaseRecorder();
        // Under 100 bytes counts as no speech, e.g. a tap right after starting; the status goes
        // back to the prompt.
        if (!gravando || audioFile == null || !audioFile.exists() || audioFile.length() < 100) {
            gravando = false;
            ((TextView) findViewById(R.id.chamada_status)).setText("fala a resposta...");
            return;
        }
        gravando = false;
        ((TextView) findViewById(R.id.chamada_status)).setText("entendendo...");
        // The whole recording is loaded into memory, then the file is deleted before upload.
        byte[] audio = lerArquivo(audioFile);
        audioFile.delete();
        ApiClient api = new ApiClient(this);
        // Both callbacks are moved to the UI thread, because they touch views and may call finish.
        api.sendAudio(audio, json -> runOnUiThread(() -> {
            try {
                // Expects a JSON object with a "text" field; a missing field gives an empty string
                // and the not-understood message.
                String raw = new JSONObject(json).optString("text", "").trim();
                String t = raw.toLowerCase(Locale.US);
                TextView st = findViewById(R.id.chamada_status);
                st.setText("online");
                if (t.isEmpty()) { st.setText("não entendi, aperta um dos botões"); return; }
                // No-words are checked first, so "não tomei" or a reply with both "sim" and "não"
                // is not taken. Matching is by substring, not whole word.
                if (contem(t, "nao", "não")) {
                    aindaNaoTomou();
                } else if (contem(t, "sim", "tomei", "tome", "ja", "já")) {
                    marcarTomada();
                } else {
                    // nao entendeu claro -> entrega pro chat
                    abrirChat(raw);
                    finish();
                }
            } catch (Exception e) {
                TextView st = findViewById(R.id.chamada_status);
                st.setText("não entendi, aperta um dos botões");
            }
        }), err -> runOnUiThread(() -> {
            TextView st = findViewById(R.id.chamada_status);
            st.setText("não entendi, aperta um dos botões");
        }));
    }

    private boolean contem(String t, String... v) {
        // Returns on the first substring found; with no candidates it returns false.
        for (String x : v) if (t.contains(x)) return true;
        return false;
    }

    private byte[] lerArquivo(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            // The buffer is sized to the file length and filled with one read; an IOException
            // gives an empty array.
            byte[] b = new byte[(int) f.length()];
            fis.read(b); fis.close();
            return b;
        } catch (IOException e) { return new byte[0]; }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // stop throws if nothing was recorded; catching it lets release still run. Setting the
            // field to null makes later calls skip it.
            try { recorder.stop(); } catch (Exception e) {}
            try { recorder.release(); } catch (Exception e) {}
            recorder = null;
        }
    }

    // ===== TTS =====
    private void falar(String texto) {
        if (texto == null || texto.isEmpty()) return;
        // limpa markdown/simbolos/decoradores Unicode/emoji antes de ler
        texto = texto.replaceAll("[\\[\\]()*_>`#|]", "")
                .replaceAll("[\\u2190-\\u21FF\\u25A0-\\u25FF\\u2600-\\u27BF\\u2B00-\\u2BFF\\uFE0F]", "")
                .replaceAll("[\\uD800-\\uDBFF\\uDC00-\\uDFFF]", "")
                .replaceAll("\\s{2,}", " ").trim();
        // Text made only of symbols ends up empty and is not spoken.
        if (texto.isEmpty()) return;
        try {
            if (ttsPronto && tts != null) {
                // QUEUE_FLUSH cuts off any speech in progress; the timestamp gives each utterance
                // its own id.
                tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "chamada_" + System.currentTimeMillis());
            }
        } catch (Exception e) {}
    }

    // entrega a fala da chamada pro chat (MainActivity)
    private void abrirChat(String textoChamada) {
        try {
            // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward and clears the
            // activities above it; the text travels in the "lantalor_chamada" extra.
            Intent it = new Intent(this, MainActivity.class);
            it.putExtra("lantalor_chamada", textoChamada);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Exception e) {}
    }

    @Override
    public void onBackPressed() { recusar(); }

    @Override
    protected void onDestroy() {
        pararAnelando();
        // Volumes come back only here, so they stay raised while the call screen is open, even
        // after answering.
        restaurarVolume();
        micHandler.removeCallbacks(micTimeout);
        releaseRecorder();
        if (tts != null) {
            try { tts.stop(); tts.shutdown(); } catch (Exception e) {}
            // Nulling the engine makes later falar calls do nothing.
            tts = null;
        }
        super.onDestroy();
    }
}
