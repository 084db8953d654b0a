package lantalor.app;

import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's microphone in tests: a recording holds the text set in fala, which the stand-in
 * "transcribes" as it is.
 */
@Implements(MediaRecorder.class)
public class Microfone extends ShadowMediaRecorder {
    static String fala = "";

    @Override
    @Implementation
    protected void start() {
        super.start();
        try {
            Files.write(Paths.get(getOutputPath()), fala.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
