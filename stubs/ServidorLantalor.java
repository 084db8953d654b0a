// Stand-in for the Lantalor assistant server (the routes of shared/servidor.md), for tries and tests on
// this machine: the assistant, speech recognition and user profiles are not rebuilt; each answer is made
// from the request. Run it as it is: java stubs/ServidorLantalor.java PORT (listens on 127.0.0.1).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class ServidorLantalor {
    static final Set<String> sessoes = new HashSet<>();
    static final Map<String, Map<String, String>> perfis = new HashMap<>();
    static final List<Map<String, Object>> entradas = new ArrayList<>();
    static Object dadosSync = null;

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", ex -> {
            try {
                Object[] r = autorizado(ex) ? responder(ex) : new Object[]{401, Map.of("erro", "sem autorização")};
                byte[] corpo = json(r[1]).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders((Integer) r[0], corpo.length);
                ex.getResponseBody().write(corpo);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        http.start();
        System.out.println("ServidorLantalor em http://127.0.0.1:" + args[0]);
    }

    static boolean autorizado(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return false;
        try {
            return new String(Base64.getDecoder().decode(h.substring(6)), StandardCharsets.UTF_8).startsWith("lantalor:");
        } catch (IllegalArgumentException e) { return false; }
    }

    static synchronized Object[] responder(HttpExchange ex) throws Exception {
        String metodo = ex.getRequestMethod(), rota = ex.getRequestURI().getPath();
        Map<String, String> q = parametros(ex.getRequestURI().getRawQuery());
        byte[] corpo = ex.getRequestBody().readAllBytes();
        if (metodo.equals("GET") && rota.equals("/lantalor/oc/versao")) return ok(Map.of("versao", "stand-in 1.0"));
        if (metodo.equals("GET") && rota.equals("/lantalor/entrada")) {
            int depois = -1;
            for (int i = 0; i < entradas.size(); i++) if (entradas.get(i).get("text").equals(q.get("apos"))) depois = i;
            return ok(new ArrayList<>(entradas.subList(depois + 1, entradas.size())));
        }
        if (metodo.equals("GET") && rota.equals("/lantalor/sync")) return ok(mapa("dados", dadosSync));
        if (!metodo.equals("POST")) return new Object[]{404, Map.of("erro", "rota desconhecida")};
        switch (rota) {
            case "/lantalor/oc/api/session": {
                String id = UUID.randomUUID().toString();
                sessoes.add(id);
                return ok(Map.of("data", Map.of("id", id)));
            }
            case "/lantalor/oc/voz": {
                try {
                    String texto = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(corpo)).toString();
                    return ok(Map.of("text", texto.chars().anyMatch(c -> c < 32 && !Character.isWhitespace(c)) ? "" : texto.trim()));
                } catch (CharacterCodingException e) { return ok(Map.of("text", "")); }
            }
            case "/lantalor/oc/voz/cadastrar":
                perfil(q.get("usuario_id")).put("nome", q.get("nome"));
                return ok(mapa("ok", true, "usuario_id", q.get("usuario_id"), "nome", q.get("nome"), "bytes", corpo.length));
            case "/lantalor/oc/perfil/pin":
                perfil(q.get("usuario_id")).put("pin", q.get("pin"));
                return ok(Map.of("ok", true));
            case "/lantalor/oc/perfil/recuperar":
                for (Map.Entry<String, Map<String, String>> p : perfis.entrySet()) {
                    if (q.containsKey("pin") ? q.get("pin").equals(p.getValue().get("pin")) : p.getKey().equals(q.get("telefone")))
                        return ok(mapa("usuario_id", p.getKey(), "nome", p.getValue().getOrDefault("nome", "")));
                }
                return new Object[]{404, Map.of("erro", "perfil não encontrado")};
            case "/lantalor/entrada": {
                Map<String, Object> e = objeto(corpo);
                entradas.add(mapa("text", e.get("text"), "tipo", e.getOrDefault("tipo", "entrada")));
                return ok(Map.of("ok", true));
            }
            case "/lantalor/sync":
                dadosSync = objeto(corpo).get("dados");
                return ok(Map.of("ok", true));
            case "/visao": {
                Map<String, Object> p = objeto(corpo);
                BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(
                        Base64.getDecoder().decode((String) p.get("imagem_base64"))));
                if (img == null) return new Object[]{400, Map.of("erro", "imagem ilegível")};
                return ok(Map.of("text", "Recebi uma imagem de " + img.getWidth() + "x" + img.getHeight() + " pixels" + pergunta(p)));
            }
            case "/arquivo": {
                Map<String, Object> p = objeto(corpo);
                int bytes = Base64.getDecoder().decode((String) p.get("arquivo_base64")).length;
                return ok(Map.of("text", "Recebi o arquivo " + p.get("nome") + " com " + bytes + " bytes" + pergunta(p)));
            }
        }
        String[] partes = rota.split("/");
        if (partes.length == 6 && rota.startsWith("/lantalor/oc/session/") && partes[5].equals("message")) {
            if (!sessoes.contains(partes[4])) return new Object[]{404, Map.of("erro", "sessão desconhecida")};
            Map<String, Object> p = objeto(corpo);
            StringBuilder texto = new StringBuilder();
            for (Object parte : (List<?>) p.get("parts")) texto.append(((Map<?, ?>) parte).get("text"));
            String nome = "";
            if (p.get("usuario") instanceof Map) {
                Map<?, ?> u = (Map<?, ?>) p.get("usuario");
                nome = String.valueOf(u.get("nome"));
                if (!nome.isEmpty()) perfil(String.valueOf(u.get("id"))).put("nome", nome);
            }
            return ok(Map.of("text", (nome.isEmpty() ? "Você" : nome + ", você") + " disse: " + texto));
        }
        return new Object[]{404, Map.of("erro", "rota desconhecida")};
    }

    static Object[] ok(Object corpo) { return new Object[]{200, corpo}; }

    static String pergunta(Map<String, Object> p) { return p.get("prompt") != null ? ". Pergunta: " + p.get("prompt") : "."; }

    static Map<String, String> perfil(String usuarioId) { return perfis.computeIfAbsent(usuarioId, k -> new HashMap<>()); }

    static Map<String, Object> mapa(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> parametros(String query) {
        Map<String, String> m = new HashMap<>();
        if (query != null) for (String par : query.split("&")) {
            String[] kv = par.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    // ── JSON: just enough to read the app's requests and write the answers ──
    @SuppressWarnings("unchecked")
    static Map<String, Object> objeto(byte[] corpo) { return (Map<String, Object>) new Leitor(new String(corpo, StandardCharsets.UTF_8)).valor(); }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Map) {
            StringJoiner s = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) v).forEach((k, x) -> s.add(json(String.valueOf(k)) + ":" + json(x)));
            return s.toString();
        }
        if (v instanceof List) {
            StringJoiner s = new StringJoiner(",", "[", "]");
            for (Object x : (List<?>) v) s.add(json(x));
            return s.toString();
        }
        if (!(v instanceof String)) return String.valueOf(v);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) v).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static class Leitor {
        final String s;
        int i = 0;

        Leitor(String s) { this.s = s; }

        Object valor() {
            char c = proximo();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (proximo() == '}') { i++; return m; }
                while (true) {
                    String k = (String) valor();
                    proximo();
                    i++;
                    m.put(k, valor());
                    if (proximo() == '}') { i++; return m; }
                    i++;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (proximo() == ']') { i++; return l; }
                while (true) {
                    l.add(valor());
                    if (proximo() == ']') { i++; return l; }
                    i++;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char x = s.charAt(i);
                    if (x != '\\') { b.append(x); continue; }
                    x = s.charAt(++i);
                    if (x == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    else b.append(x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x == 'b' ? '\b' : x == 'f' ? '\f' : x);
                }
                i++;
                return b.toString();
            }
            int ini = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(ini, i);
            if (t.equals("null")) return null;
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            return t.contains(".") || t.contains("e") || t.contains("E") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
        }

        char proximo() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
