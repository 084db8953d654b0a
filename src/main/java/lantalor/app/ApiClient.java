/*
 * Talks to the assistant server over HTTP through a Volley queue, wrapping every call in
 * AuthRequest, which adds the Basic authorization header, sends a raw byte body and hands the
 * response, decoded as UTF-8, to a Callback. Chat messages need a server session: send parks a
 * message in waitingForSession while sessionId is empty, ensureSession starts one creation at a
 * time, and its result either flushes the parked messages or fails each of them with the same
 * error. The other calls (version, inbox, voice, PIN, recovery, image, file) are single requests
 * with their own timeout and no retry. usuarioId and nomeUsuario, set through setUsuario, are
 * attached to chat, voice and PIN requests.
 */
package lantalor.app;

import android.content.Context;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    public static final String HOST     = "assistente.example";
    public static final int    PORT     = 443;
    public static final boolean SSL     = true;
    private static final String PASSWORD = "CHANGE_ME";

    private RequestQueue queue;
    private String baseUrl;
    /**
     * Null or empty means no session; it is written only in createSession's success handler.
     */
    private String sessionId;
    private String authHeader;
    /**
     * True while a session POST is in flight; cleared by that request's result or by cancelAll.
     */
    private boolean creatingSession = false;
    /**
     * Each entry is {message, Callback, ErrorCallback} in that order; flushWaiting and
     * ensureSession cast by position.
     */
    private final java.util.List<Object[]> waitingForSession = new java.util.ArrayList<>();

    public interface Callback { void onResult(String resposta); }
    public interface ErrorCallback { void onError(String mensagem); }

    public ApiClient(Context ctx) {
        queue = Volley.newRequestQueue(ctx);
        // The setting "servidor" (a base URL) points the app at another server.
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("lantalor_user", Context.MODE_PRIVATE);
        // Without the setting, the base URL is built from SSL, HOST and PORT.
        baseUrl = prefs.getString("servidor", (SSL ? "https" : "http") + "://" + HOST + ":" + PORT);
        // The password comes from the setting "senha", so a build need not carry the real one.
        String credentials = "lantalor:" + prefs.getString("senha", PASSWORD);
        // NO_WRAP keeps the encoded credentials on one line, as a header value needs; the user
        // name is fixed as "lantalor".
        authHeader = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    public String getAuthHeader() { return authHeader; }

    /**
     * Volley request that carries the given body and content type, adds Authorization when auth is
     * non-null, and reports failures through the error listener built in the constructor.
     */
    private static class AuthRequest extends Request<String> {
        private final Callback listener;
        private final ErrorCallback errListener;
        private final byte[] body;
        private final String contentType;
        private final String authHeader;

        AuthRequest(int method, String url, byte[] body, String ctType, String auth, Callback ok, ErrorCallback err) {
            // Volley errors reach err with their message, or "Erro" when the message is null; a
            // null err makes them silent.
            super(method, url, e -> {
                if (err != null) err.onError(e.getMessage() != null ? e.getMessage() : "Erro");
            });
            this.listener = ok;
            this.errListener = err;
            this.body = body;
            this.contentType = ctType;
            this.authHeader = auth;
        }

        @Override public byte[] getBody() { return body; }
        /**
         * Volley sends this only along with a body; a null ctType falls back to JSON.
         */
        @Override public String getBodyContentType() { return contentType != null ? contentType : "application/json; charset=utf-8"; }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            if (authHeader != null) headers.put("Authorization", authHeader);
            return headers;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse r) {
            try {
                // Decoded as UTF-8 whatever charset the response headers name.
                String parsed = new String(r.data, "UTF-8");
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(r));
            } catch (UnsupportedEncodingException e) {
                return Response.success(new String(r.data), HttpHeaderParser.parseCacheHeaders(r));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            if (listener != null) listener.onResult(response);
        }
    }

    public void checkVersao(Callback ok, ErrorCallback err) {
        try {
            AuthRequest r = new AuthRequest(Request.Method.GET,
                baseUrl + "/lantalor/oc/versao", null, null, authHeader, ok, err);
            r.setTag("versao");
            // 15 s timeout, zero retries and no backoff: one attempt only.
            r.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0f));
            queue.add(r);
        } catch (Exception e) {
            if (err != null) err.onError(e.getMessage());
        }
    }

    /**
     * Posts {"message":""}; on success, sessionId is taken from data.id, then data.sessionID, or
     * from the same keys at the top level when "data" is absent, and is "" when neither key
     * exists, so later sends still treat the session as missing.
     */
    public void createSession(Callback ok, ErrorCallback err) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("message", "");
            String json = payload.toString();
            byte[] body = json.getBytes("UTF-8");

            AuthRequest r = new AuthRequest(Request.Method.POST,
                baseUrl + "/lantalor/oc/api/session", body, "application/json; charset=utf-8", authHeader,
                resp -> {
                    try {
                        // A body that is not JSON reaches err, with sessionId left unchanged.
                        JSONObject data = new JSONObject(resp);
                        JSONObject d = data.optJSONObject("data");
                        if (d != null) {
                            sessionId = d.optString("id", d.optString("sessionID", ""));
                        } else {
                            sessionId = data.optString("id", data.optString("sessionID", ""));
                        }
                        ok.onResult(resp);
                    } catch (Exception e) { err.onError(e.getMessage()); }
                }, err);
            r.setTag("session");
            // Up to six minutes for a single attempt.
            r.setRetryPolicy(new DefaultRetryPolicy(360000, 0, 0f));
            queue.add(r);
        } catch (Exception e) { err.onError(e.getMessage()); }
    }

    /**
     * With no session the message is only queued; it goes out once ensureSession's creation
     * succeeds.
     */
    public void send(String message, Callback ok, ErrorCallback err) {
        if (sessionId == null || sessionId.isEmpty()) {
            waitingForSession.add(new Object[]{message, ok, err});
            ensureSession();
            return;
        }
        sendMessage(message, ok, err);
    }

    /** Pré-cria a sessão sem enviar mensagem. */
    public void ensureSession() {
        if (sessionId != null && !sessionId.isEmpty()) return;
        // A creation already in flight will flush this message too, so a second session POST is
        // not started.
        if (creatingSession) return;
        creatingSession = true;
        createSession(resp -> {
            creatingSession = false;
            flushWaiting();
        }, e -> {
            creatingSession = false;
            // Loops over a copy, so the callbacks can change the list without breaking the loop.
            for (Object[] pend : new java.util.ArrayList<>(waitingForSession)) {
                ErrorCallback pe = (ErrorCallback) pend[2];
                if (pe != null) pe.onError(e);
            }
            waitingForSession.clear();
        });
    }

    private void flushWaiting() {
        if (waitingForSession.isEmpty()) return;
        // Sends from a copy and clears the list first, so each parked message is sent once.
        java.util.List<Object[]> pend = new java.util.ArrayList<>(waitingForSession);
        waitingForSession.clear();
        for (Object[] p : pend) sendMessage((String) p[0], (Callback) p[1], (ErrorCallback) p[2]);
    }

    private void sendMessage(String message, Callback ok, ErrorCallback err) {
        try {
            JSONObject part = new JSONObject();
            part.put("type", "text");
            // A null message is sent as empty text.
            part.put("text", message != null ? message : "");
            JSONObject payload = new JSONObject();
            // Body shape: {"parts":[{"type":"text","text":...}],"agent":"lantalor"}, plus
            // "usuario":{"id","nome"} when a user is set.
            payload.put("parts", new JSONArray().put(part));
            payload.put("agent", "lantalor");
            // Identidade do usuário atual, quando definida
            if (usuarioId != null && !usuarioId.isEmpty()) {
                JSONObject usuario = new JSONObject();
                usuario.put("id", usuarioId);
                usuario.put("nome", nomeUsuario != null ? nomeUsuario : "");
                payload.put("usuario", usuario);
            }
            String json = payload.toString();
            byte[] body = json.getBytes("UTF-8");

            // sessionId is placed into the path exactly as the server returned it.
            AuthRequest r = new AuthRequest(Request.Method.POST,
                baseUrl + "/lantalor/oc/session/" + sessionId + "/message",
                body, "application/json; charset=utf-8", authHeader, ok, err);
            r.setTag("chat");
            r.setRetryPolicy(new DefaultRetryPolicy(360000, 0, 0f));
            queue.add(r);
        } catch (Exception e) { err.onError(e.getMessage()); }
    }

    public void cancelAll() {
        // Cancels every queued request regardless of tag; Volley delivers no callback for a
        // cancelled request. Messages waiting for a session are dropped too, and the next send
        // opens a new one.
        queue.cancelAll(request -> true);
        // A session creation cancelled here delivers no callback, so without this reset
        // ensureSession would never start another.
        creatingSession = false;
        waitingForSession.clear();
    }

    public void checkEntrada(String ultimaTexto, Callback ok, ErrorCallback err) {
        try {
            String url = baseUrl + "/lantalor/entrada";
            if (ultimaTexto != null && !ultimaTexto.isEmpty()) {
                // The text goes in the apos parameter, URL-encoded with spaces as "+": "olá mundo"
                // becomes "ol%C3%A1+mundo".
                url += "?apos=" + java.net.URLEncoder.encode(ultimaTexto, "UTF-8");
            }
            AuthRequest r = new AuthRequest(Request.Method.GET, url, null, null, authHeader, ok, err);
            r.setTag("entrada");
            r.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0f));
            queue.add(r);
        } catch (Exception e) {
            if (err != null) err.onError(e.getMessage());
        }
    }

    /** Identidade do usuário ativo (anexada às mensagens e áudios enviados). */
    private String usuarioId = "";
    private String nomeUsuario = "";

    /**
     * Nulls become "", which drops the usuario block from chat messages and sends an empty
     * usuario_id with the voice and PIN calls.
     */
    public void setUsuario(String id, String nome) {
        this.usuarioId = id != null ? id : "";
        this.nomeUsuario = nome != null ? nome : "";
    }

    /** Envia áudio gravado pelo usuário para a rota /lantalor/oc/voz do servidor. */
    public void sendAudio(byte[] audio, Callback ok, ErrorCallback err) {
        try {
            String url = baseUrl + "/lantalor/oc/voz?usuario_id="
                + java.net.URLEncoder.encode(usuarioId, "UTF-8");
            // The audio bytes are the whole body, labelled audio/webm, with two minutes for one
            // attempt.
            AuthRequest r = new AuthRequest(Request.Method.POST, url, audio, "audio/webm", authHeader, ok, err);
            r.setTag("voz");
            r.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 0f));
            queue.add(r);
        } catch (Exception e) {
            if (err != null) err.onError(e.getMessage());
        }
    }

    /** Envia um áudio atrelado ao usuário para cadastro da voz. */
    public void sendVozCadastro(byte[] audio, String nome, Callback ok, ErrorCallback err) {
        try {
            // A null nome is sent as an empty parameter.
            String url = baseUrl + "/lantalor/oc/voz/cadastrar?usuario_id="
                + java.net.URLEncoder.encode(usuarioId, "UTF-8")
                + "&nome=" + java.net.URLEncoder.encode(nome != null ? nome : "", "UTF-8");
            AuthRequest r = new AuthRequest(Request.Method.POST, url, audio, "audio/webm", authHeader, ok, err);
            r.setTag("voz_cadastro");
            r.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 0f));
            queue.add(r);
        } catch (Exception e) {
            if (err != null) err.onError(e.getMessage());
        }
    }

    public void definirPin(String pin, Callback ok, ErrorCallback err) {
        try {
            // A null pin makes URLEncoder.encode throw, and the catch hands that to err; the PIN
            // travels in the query string with no body.
            String url = baseUrl + "/lantalor/oc/perfil/pin?usuario_id="
                + java.net.URLEncoder.encode(usuarioId, "UTF-8")
                + "&pin=" + java.net.URLEncoder.encode(pin, "UTF-8");
            AuthRequest r = new AuthRequest(Request.Method.POST, url, null, null, authHeader, ok, err);
            r.setTag("pin");
            r.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            queue.add(r);
        } catch (Exception e) { if (err != null) err.onError(e.getMessage()); }
    }

    public void recuperarPorPin(String pin, Callback ok, ErrorCallback err) {
        try {
            String url = baseUrl + "/lantalor/oc/perfil/recuperar?pin="
                + java.net.URLEncoder.encode(pin, "UTF-8");
            // Recovery by PIN alone, without the current usuarioId; 30 s and one attempt.
            AuthRequest r = new AuthRequest(Request.Method.POST, url, null, null, authHeader, ok, err);
            r.setTag("recuperar");
            r.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            queue.add(r);
        } catch (Exception e) { if (err != null) err.onError(e.getMessage()); }
    }

    public void recuperarPorTelefone(String telefone, Callback ok, ErrorCallback err) {
        try {
            // Like recuperarPorPin, but keyed by the phone number.
            String url = baseUrl + "/lantalor/oc/perfil/recuperar?telefone="
                + java.net.URLEncoder.encode(telefone, "UTF-8");
            AuthRequest r = new AuthRequest(Request.Method.POST, url, null, null, authHeader, ok, err);
            r.setTag("recuperar_tel");
            r.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            queue.add(r);
        } catch (Exception e) { if (err != null) err.onError(e.getMessage()); }
    }

    /** Envia uma imagem em base64 para a rota /visao do servidor. */
    public void sendImage(String base64, String prompt, Callback ok, ErrorCallback err) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("imagem_base64", base64);
            // prompt is left out of the JSON when null.
            if (prompt != null) payload.put("prompt", prompt);
            byte[] body = payload.toString().getBytes("UTF-8");

            AuthRequest r = new AuthRequest(Request.Method.POST,
                baseUrl + "/visao", body, "application/json; charset=utf-8", authHeader, ok, err);
            r.setTag("visao");
            r.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 0f));
            queue.add(r);
        } catch (Exception e) {
            if (err != null) err.onError(e.getMessage());
        }
    }

    /** Envia um arquivo em base64 para a rota /arquivo do servidor. */
    public void sendFile(String base64, String nome, String prompt, Callback ok, ErrorCallback err) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("arquivo_base64", base64);
            payload.put("nome", nome);
            if (prompt != null) payload.put("prompt", prompt);
            byte[] body = payload.toString().getBytes("UTF-8");

            AuthRequest r = new AuthRequest(Request.Method.POST,
                baseUrl + "/arquivo", body, "application/json; charset=utf-8", authHeader, ok, err);
            r.setTag("arquivo");
            // Files get three minutes, a minute more than images.
            r.setRetryPolicy(new DefaultRetryPolicy(180000, 0, 0f));
            queue.add(r);
        } catch (Exception e) {
            if (err != null) err.onError(e.getMessage());
        }
    }
}
