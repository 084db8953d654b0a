package lantalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Starts stubs/ServidorLantalor.java once for the test run and points the app at it. */
final class Servidor {
    private static String url;

    static synchronized String url() throws Exception {
        if (url == null) {
            int porta = portaLivre();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/ServidorLantalor.java", String.valueOf(porta)).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            url = "http://127.0.0.1:" + porta;
        }
        return url;
    }

    /** The setting "servidor" of the app, here on the stand-in. */
    static void apontar(String base) {
        RuntimeEnvironment.getApplication().getSharedPreferences("lantalor_user", 0).edit()
                .putString("servidor", base).commit();
    }

    static int portaLivre() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Sends a request to the stand-in as the server's other clients would, and returns its body. */
    static String pedir(String metodo, String rota, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + rota).openConnection();
        c.setRequestMethod(metodo);
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("lantalor:teste".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper, where Volley and broadcasts deliver, until the condition holds. */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long fim = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) throw new AssertionError("tempo esgotado");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
