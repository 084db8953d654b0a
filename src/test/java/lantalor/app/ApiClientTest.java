/*
 * Exercises ApiClient against a local server reached through Servidor. It covers chat messages
 * sent before a session exists, session failure, cancellation, the voice, PIN and phone profile
 * calls, and reading entries. Each test fires asynchronous calls whose callbacks fill a list, then
 * waits with Servidor.esperar until the expected results arrive.
 */
package lantalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApiClient against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private ApiClient api;

    @Before
    public void apontar() throws Exception {
        // Points the app at the test server before ApiClient is built, so the client uses that
        // address.
        Servidor.apontar(Servidor.url());
        api = new ApiClient(RuntimeEnvironment.getApplication());
    }

    /** One call's outcome: "ok " and the body, or "erro " and the message. */
    private static String resultado(BiConsumer<ApiClient.Callback, ApiClient.ErrorCallback> chamada) throws Exception {
        List<String> r = new ArrayList<>();
        // Only the first outcome is returned; callers strip the three-character "ok " prefix with
        // substring(3) before parsing the body.
        chamada.accept(ok -> r.add("ok " + ok), erro -> r.add("erro " + erro));
        Servidor.esperar(() -> !r.isEmpty());
        return r.get(0);
    }

    @Test
    public void mensagensAntesDaSessaoSaemNumaSoSessao() throws Exception {
        // Synchronized because the callbacks add to it while the test thread checks it.
        List<String> respostas = Collections.synchronizedList(new ArrayList<>());
        api.send("um", respostas::add, respostas::add);
        api.send("dois", respostas::add, respostas::add);
        Servidor.esperar(() -> respostas.size() == 2);
        // Checks contents, not order, so the two replies may arrive either way round.
        assertTrue(respostas.contains("{\"text\":\"Você disse: um\"}"));
        assertTrue(respostas.contains("{\"text\":\"Você disse: dois\"}"));
    }

    @Test
    public void falhaAoCriarASessaoChegaACadaMensagem() throws Exception {
        // Points at a free port with nothing listening, so session creation fails; each later
        // message must then get its own error callback and never a reply.
        Servidor.apontar("http://127.0.0.1:" + Servidor.portaLivre());
        api = new ApiClient(RuntimeEnvironment.getApplication());
        List<String> erros = new ArrayList<>();
        api.ensureSession();
        api.send("um", r -> erros.add("resposta"), erros::add);
        Servidor.esperar(() -> erros.size() == 1);
        api.send("dois", r -> erros.add("resposta"), erros::add);
        Servidor.esperar(() -> erros.size() == 2);
        assertTrue(!erros.contains("resposta"));
    }

    @Test
    public void cancelarNaoPrendeAsMensagensSeguintes() throws Exception {
        List<String> respostas = Collections.synchronizedList(new ArrayList<>());
        api.send("um", respostas::add, respostas::add);
        api.cancelAll();
        api.send("dois", respostas::add, respostas::add);
        Servidor.esperar(() -> !respostas.isEmpty());
        // Equality with a one-element list means the cancelled first message produced neither a
        // reply nor an error by the time the second reply came.
        assertEquals(List.of("{\"text\":\"Você disse: dois\"}"), respostas);
    }

    @Test
    public void perfilPorVozPinETelefone() throws Exception {
        // nanoTime suffixes make the phone and PIN differ on each run, so server data from earlier
        // runs does not match.
        String telefone = "55119" + System.nanoTime() % 100000000;
        api.setUsuario(telefone, "Ana");
        JSONObject voz = new JSONObject(resultado((ok, e) -> api.sendVozCadastro(new byte[]{1, 2, 3}, "Ana", ok, e)).substring(3));
        assertEquals(telefone, voz.getString("usuario_id"));
        // The server reports three bytes for the three-byte recording and ties it to the phone
        // given to setUsuario.
        assertEquals(3, voz.getInt("bytes"));

        String pin = String.valueOf(System.nanoTime() % 1000000);
        assertEquals("ok {\"ok\":true}", resultado((ok, e) -> api.definirPin(pin, ok, e)));
        JSONObject perfil = new JSONObject(resultado((ok, e) -> api.recuperarPorPin(pin, ok, e)).substring(3));
        assertEquals(telefone, perfil.getString("usuario_id"));
        assertEquals("Ana", perfil.getString("nome"));

        // A phone with no profile must end in the error callback.
        assertTrue(resultado((ok, e) -> api.recuperarPorTelefone("5500000000000", ok, e)).startsWith("erro "));
    }

    @Test
    public void entradasTodasOuDepoisDeUmTexto() throws Exception {
        String a = "A " + System.nanoTime(), b = "B " + System.nanoTime();
        for (String t : new String[]{a, b}) {
            Servidor.pedir("POST", "/lantalor/entrada", new JSONObject().put("text", t).put("tipo", "entrada").toString());
        }
        String todas = resultado((ok, e) -> api.checkEntrada(null, ok, e));
        assertTrue(todas.contains(a) && todas.contains(b));
        // checkEntrada with null returns every entry; with a text, it returns only the entries
        // after that text, here just b.
        JSONArray depois = new JSONArray(resultado((ok, e) -> api.checkEntrada(a, ok, e)).substring(3));
        assertEquals(1, depois.length());
        assertEquals(b, depois.getJSONObject(0).getString("text"));
    }
}
