/*
 * Drives MainActivity under Robolectric against the HTTP server that Servidor launches, then
 * checks what lands in the chat list. Before each test, setup marks terms and onboarding as done
 * and points the app's servidor setting at that server, so the activity opens the chat instead of
 * redirecting. Replies arrive asynchronously, so each test idles the main looper through
 * Servidor.esperar until a bubble count or status text appears. It then reads the bound bubbles
 * through bolhas. The Microfone shadow makes every recording contain the text in Microfone.fala.
 */
package lantalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The chat screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microfone.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void usuarioQueJaPassouPelosTermos() throws Exception {
        // Without both flags MainActivity finishes and starts the terms or onboarding screen, as
        // the first test shows, so every other test relies on this.
        app.getSharedPreferences("lantalor_user", 0).edit()
                .putBoolean("termos_aceitos", true).putBoolean("onboarding_visto", true).commit();
        // Servidor.url() starts the server process on first use and waits for its first output
        // line; later calls reuse the same URL, so one process serves the whole run.
        Servidor.apontar(Servidor.url());
    }

    private MainActivity abrir(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are bound before the test touches them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The bubbles as they are bound, the user's marked "eu: ". */
    private static List<String> bolhas(MainActivity a) {
        RecyclerView lista = a.findViewById(R.id.chat_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) lista.getAdapter();
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position instead of reading laid-out
            // children, so every item is seen even when nothing has been laid out; view type 0 is
            // used for all items.
            RecyclerView.ViewHolder h = adapter.createViewHolder(lista, 0);
            adapter.bindViewHolder(h, i);
            // Masking keeps only the horizontal part, so END|CENTER_VERTICAL still equals END; a
            // bubble aligned with plain RIGHT would not count as the user's.
            int lado = ((LinearLayout) h.itemView).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            boolean doUsuario = lado == Gravity.END;
            textos.add((doUsuario ? "eu: " : "") + ((TextView) h.itemView.findViewById(R.id.msg_text)).getText());
        }
        return textos;
    }

    private static void digitar(MainActivity a, String texto) {
        ((EditText) a.findViewById(R.id.input_text)).setText(texto);
    }

    @Test
    public void primeiraAberturaPassaPelosTermosEDepoisPeloOnboarding() {
        // Clearing removes the flags written in setup, so this first launch must redirect to the
        // terms.
        app.getSharedPreferences("lantalor_user", 0).edit().clear().commit();
        Activity a = abrir(new Intent());
        assertTrue(a.isFinishing());
        assertEquals(TermosActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // With only termos_aceitos set, the next launch goes to onboarding: terms are checked
        // before onboarding.
        app.getSharedPreferences("lantalor_user", 0).edit().putBoolean("termos_aceitos", true).commit();
        a = abrir(new Intent());
        assertTrue(a.isFinishing());
        assertEquals(OnboardingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mensagemEnviadaERespostaAparecem() throws Exception {
        MainActivity a = abrir(new Intent());
        // A whitespace-only message is clicked first; the exact two-item list asserted below shows
        // it added no bubble.
        digitar(a, "   ");
        a.findViewById(R.id.btn_send).performClick();
        digitar(a, "Bom dia");
        a.findViewById(R.id.btn_send).performClick();
        // The server's message route answers "Você disse: " plus the joined text parts when the
        // request carries no usuario name.
        Servidor.esperar(() -> bolhas(a).size() == 2);
        assertEquals(List.of("eu: Bom dia", "Você disse: Bom dia"), bolhas(a));
    }

    @Test
    public void statusOnlineEOfflineQuandoOServidorCai() throws Exception {
        MainActivity a = abrir(new Intent());
        TextView status = a.findViewById(R.id.status_text);
        Servidor.esperar(() -> status.getText().toString().equals("online"));

        // Nothing listens on a port that portaLivre has just released, so a newly opened activity
        // must end up showing offline.
        Servidor.apontar("http://127.0.0.1:" + Servidor.portaLivre());
        TextView status2 = abrir(new Intent()).findViewById(R.id.status_text);
        Servidor.esperar(() -> status2.getText().toString().equals("offline"));
    }

    @Test
    public void microfoneGravaETranscricaoViraMensagem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Microfone writes this text into the recorder's output file on start, and the server's
        // voz route returns the decoded body, trimmed, as the transcription.
        Microfone.fala = "que horas são";
        MainActivity a = abrir(new Intent());
        // The first click starts recording and the second stops it; the result must give the same
        // two bubbles as typing would.
        a.findViewById(R.id.btn_mic).performClick();
        a.findViewById(R.id.btn_mic).performClick();
        Servidor.esperar(() -> bolhas(a).size() == 2);
        assertEquals(List.of("eu: que horas são", "Você disse: que horas são"), bolhas(a));
    }

    @Test
    public void fotoDaCameraVaiComOTextoComoPergunta() throws Exception {
        MainActivity a = abrir(new Intent());
        digitar(a, "o que é isto?");
        a.findViewById(R.id.btn_cam).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.getAction());
        // The test writes the picture where a camera app would, finding the file in the cache dir
        // by the Uri's last path segment.
        Uri saida = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File foto = new File(a.getCacheDir(), saida.getLastPathSegment());
        // The server reads the PNG back with ImageIO and reports width x height, which gives "4x3"
        // in the expected text.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", foto);
        // The result has no data intent, so the app must read the photo from the Uri it passed as
        // EXTRA_OUTPUT.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        Servidor.esperar(() -> bolhas(a).size() == 1);
        assertEquals("Recebi uma imagem de 4x3 pixels. Pergunta: o que é isto?", bolhas(a).get(0));
    }

    @Test
    public void arquivoEscolhidoVaiComONome() throws Exception {
        MainActivity a = abrir(new Intent());
        a.findViewById(R.id.btn_attach).performClick();
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.getAction());
        // "dipirona 500mg" is 14 ASCII characters, so 14 bytes in UTF-8; the server counts the
        // decoded base64 bytes.
        File arquivo = new File(a.getCacheDir(), "receita.txt");
        Files.writeString(arquivo.toPath(), "dipirona 500mg");
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(arquivo)));
        Servidor.esperar(() -> bolhas(a).size() == 1);
        // The text ends in "." because the server adds ". Pergunta: " only when a prompt is
        // present and nothing was typed here.
        assertEquals("Recebi o arquivo receita.txt com 14 bytes.", bolhas(a).get(0));
    }

    @Test
    public void entradaDoServicoChamadaEPrimeiroContatoAparecem() throws Exception {
        // The lantalor_chamada extra, which ChamadaActivity passes on when a call is answered,
        // must become the first bubble, not on the user's side.
        MainActivity a = abrir(new Intent().putExtra("lantalor_chamada", "Lembrei de você!"));
        app.sendBroadcast(new Intent(LantalorService.BROADCAST_NEW).putExtra("texto", "Chegou uma entrada"));
        Servidor.esperar(() -> bolhas(a).size() == 2);
        // primeiro_contato, set by OnboardingActivity, arrives here through onNewIntent and must
        // produce a server reply as the third bubble, with no user bubble before it.
        a.onNewIntent(new Intent().putExtra("primeiro_contato", true));
        Servidor.esperar(() -> bolhas(a).size() == 3);
        assertEquals("Lembrei de você!", bolhas(a).get(0));
        assertEquals("Chegou uma entrada", bolhas(a).get(1));
        // Only the prefix is checked, since the reply echoes whatever text the app sends on first
        // contact.
        assertTrue(bolhas(a).get(2).startsWith("Você disse: "));
    }
}
