/*
 * Runs the chat screen, but first sends the user to the terms or onboarding screen until both are
 * recorded in preferences. After that it wires the message list and the send, microphone, camera
 * and attach buttons, and starts LantalorService. Typed text, transcribed speech, photos and files
 * all go out through ApiClient, and each reply or error ends up as a bubble through mostrar.
 * Messages from the service arrive as a package-local broadcast, and intent extras can inject a
 * call's text or ask the assistant to open the conversation.
 */
package lantalor.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Chat com a Lantalor. É o launcher: antes passa pelos termos e pelo onboarding.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * This is the only request code that onRequestPermissionsResult acts on.
     */
    private static final int REQ_MIC = 600;
    private static final int REQ_FOTO = 601;
    private static final int REQ_ARQUIVO = 602;

    /**
     * This list backs MessageAdapter; mostrar appends to it and tells the adapter about the new
     * last position.
     */
    private final List<MessageItem> mensagens = new ArrayList<>();
    private MessageAdapter adapter;
    private RecyclerView chatList;
    private EditText input;
    private TextView status;
    private ApiClient api;

    /** Not null while recording. */
    private MediaRecorder recorder;
    private File audioFile;
    /**
     * Kept between tirarFoto and onActivityResult because the camera writes the picture to this
     * file instead of returning it in the result.
     */
    private File fotoFile;

    /**
     * Shows the "texto" extra of each BROADCAST_NEW intent as a Lantalor bubble.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) { mostrar(intent.getStringExtra("texto"), false); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("lantalor_user", MODE_PRIVATE);
        boolean termosAceitos = prefs.getBoolean("termos_aceitos", false);
        // Terms come first. If they are not accepted, the user goes to TermosActivity; if they are
        // accepted but onboarding was not seen, to OnboardingActivity. finish keeps this activity
        // off the back stack, and the early return skips all setup, so api stays null.
        if (!termosAceitos || !prefs.getBoolean("onboarding_visto", false)) {
            startActivity(new Intent(this, termosAceitos ? OnboardingActivity.class : TermosActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        chatList = findViewById(R.id.chat_list);
        input = findViewById(R.id.input_text);
        status = findViewById(R.id.status_text);
        adapter = new MessageAdapter(mensagens);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        chatList.setAdapter(adapter);

        ImageButton btnSend = findViewById(R.id.btn_send);
        ImageButton btnMic = findViewById(R.id.btn_mic);
        ImageButton btnCam = findViewById(R.id.btn_cam);
        ImageButton btnAttach = findViewById(R.id.btn_attach);
        btnSend.setOnClickListener(v -> {
            String texto = input.getText().toString().trim();
            if (texto.isEmpty()) return;
            input.setText("");
            enviar(texto);
        });
        btnMic.setOnClickListener(v -> microfone());
        btnCam.setOnClickListener(v -> tirarFoto());
        btnAttach.setOnClickListener(v -> escolherArquivo());

        api = new ApiClient(this);
        api.ensureSession();
        // The version check only drives the status line: "online" on success and "offline" on
        // failure.
        api.checkVersao(r -> status.setText("online"), e -> status.setText("offline"));

        // Canal com o servidor: entradas, chamadas, sync e alarmes dos remédios.
        ContextCompat.startForegroundService(this, new Intent(this, LantalorService.class));
        IntentFilter filtro = new IntentFilter(LantalorService.BROADCAST_NEW);
        // RECEIVER_NOT_EXPORTED and the POST_NOTIFICATIONS runtime permission both exist from API
        // 33, so older versions register without the flag and skip the request; request code 0 is
        // ignored by onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filtro, Context.RECEIVER_NOT_EXPORTED);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        } else {
            registerReceiver(receiver, filtro);
        }

        tratarExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the one that created
        // the activity.
        setIntent(intent);
        tratarExtras(intent);
    }

    private void tratarExtras(Intent intent) {
        String chamada = intent.getStringExtra("lantalor_chamada");
        if (chamada != null) mostrar(chamada, false);
        // Calls conversar rather than enviar, so the greeting reaches the server without showing
        // as a user bubble; only the reply appears.
        if (intent.getBooleanExtra("primeiro_contato", false)) {
            // Primeiro contato: a Lantalor puxa a conversa.
            conversar("Oi, Lantalor! Acabei de chegar, pode se apresentar?");
        }
    }

    // ===== Chat =====
    private void enviar(String texto) {
        mostrar(texto, true);
        conversar(texto);
    }

    private void conversar(String texto) {
        api.send(texto, this::mostrarResposta, this::mostrarErro);
    }

    private void mostrarResposta(String json) {
        mostrar(textoDe(json), false);
    }

    private void mostrarErro(String erro) {
        mostrar("Não consegui falar com o servidor: " + erro, false);
    }

    /** O campo "text" da resposta do servidor, ou a resposta inteira quando não é esse JSON. */
    private static String textoDe(String json) {
        try {
            // For example {"text":"Oi"} gives "Oi", {"erro":1} gives the whole JSON through the
            // optString fallback, and a non-JSON string comes back unchanged.
            return new JSONObject(json).optString("text", json);
        } catch (Exception e) {
            return json;
        }
    }

    private void mostrar(String texto, boolean isUser) {
        // Null text, such as a broadcast without its extra, adds nothing.
        if (texto == null) return;
        mensagens.add(new MessageItem(texto, isUser));
        adapter.notifyItemInserted(mensagens.size() - 1);
        chatList.scrollToPosition(mensagens.size() - 1);
    }

    /** O texto digitado vai como pergunta junto da foto ou do arquivo. */
    private String prompt() {
        // Reads and clears the field so the same text is not sent twice; an empty field becomes
        // null, meaning no question goes with the upload.
        String texto = input.getText().toString().trim();
        input.setText("");
        return texto.isEmpty() ? null : texto;
    }

    // ===== Microfone: o primeiro toque grava, o segundo manda pra transcrição =====
    private void microfone() {
        if (recorder != null) { pararGravacaoEEnviar(); return; }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        iniciarGravacao();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts recording only when the microphone request came back granted; a denial leaves
        // everything as it was.
        if (requestCode == REQ_MIC && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) iniciarGravacao();
    }

    private void iniciarGravacao() {
        try {
            audioFile = new File(getCacheDir(), "chat_" + System.currentTimeMillis() + ".webm");
            recorder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? new MediaRecorder(this) : new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. Any failure releases the recorder and leaves it null, so the next tap starts
            // over.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            status.setText("gravando...");
        } catch (Exception e) { releaseRecorder(); }
    }

    private void pararGravacaoEEnviar() {
        // Stopping first finalizes the file before it is read, and the file is deleted right after
        // reading.
        releaseRecorder();
        byte[] audio = ler(Uri.fromFile(audioFile));
        audioFile.delete();
        if (audio == null || audio.length == 0) { status.setText("online"); return; }
        status.setText("entendendo...");
        api.sendAudio(audio, json -> {
            status.setText("online");
            String texto = textoDe(json).trim();
            // The transcript goes through enviar, so it shows as the user's own message and is
            // then sent as chat text; an empty transcript is dropped.
            if (!texto.isEmpty()) enviar(texto);
        }, this::mostrarErro);
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // stop can throw, for example when nothing was recorded, and release is still tried
            // afterwards.
            try { recorder.stop(); } catch (Exception e) {}
            try { recorder.release(); } catch (Exception e) {}
            recorder = null;
        }
    }

    // ===== Foto e arquivo =====
    private void tirarFoto() {
        try {
            fotoFile = new File(getCacheDir(), "foto_" + System.currentTimeMillis() + ".jpg");
            // The authority must match the app's FileProvider, and the grant flags let the camera
            // app write to that URI.
            Uri uri = FileProvider.getUriForFile(this, "lantalor.app.fileprovider", fotoFile);
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(it, REQ_FOTO);
        } catch (Exception e) {
            mostrar("Não consegui abrir a câmera.", false);
        }
    }

    private void escolherArquivo() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("*/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(it, REQ_ARQUIVO);
        } catch (Exception e) {
            mostrar("Não consegui abrir os arquivos.", false);
        }
    }

    @Override
    protected void onActivityResult(int rc, int resultado, Intent data) {
        super.onActivityResult(rc, resultado, data);
        if (resultado != RESULT_OK) return;
        // The photo is read back from fotoFile and a picked file from the URI in data. prompt()
        // runs at this point, so text typed before opening the camera or picker goes along as the
        // question; NO_WRAP keeps the Base64 on one line.
        if (rc == REQ_FOTO && fotoFile != null) {
            byte[] foto = ler(Uri.fromFile(fotoFile));
            if (foto == null) return;
            api.sendImage(Base64.encodeToString(foto, Base64.NO_WRAP), prompt(), this::mostrarResposta, this::mostrarErro);
        } else if (rc == REQ_ARQUIVO && data != null && data.getData() != null) {
            Uri uri = data.getData();
            byte[] arquivo = ler(uri);
            if (arquivo == null) return;
            api.sendFile(Base64.encodeToString(arquivo, Base64.NO_WRAP), nomeDe(uri), prompt(),
                    this::mostrarResposta, this::mostrarErro);
        }
    }

    private String nomeDe(Uri uri) {
        // With no row or an error, the URI's last path segment serves as the name.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        return uri.getLastPathSegment();
    }

    private byte[] ler(Uri uri) {
        // Any failure to open or read gives null, which callers treat as nothing to send.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        releaseRecorder();
        // api is set only after the terms gate has passed, just before the receiver is registered,
        // so a null api marks the early-finish path with nothing to unregister.
        if (api != null) {
            api.cancelAll();
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
