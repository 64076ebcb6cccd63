/*
 * Starts the app under Robolectric, as README's start command runs it (surefire's default run
 * skips this class). Files named in -Darquivos=a,b are then shared to it as another app would:
 * ACTION_SEND for one, ACTION_SEND_MULTIPLE for several. Prints the URL the WebView loaded and the
 * copies under cache/envios.
 */
package tech.dalrovik.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        ActivityController<MainActivity> app = Aparelho.iniciar();
        MainActivity activity = app.get();
        System.out.println("WebView carregou: "
                + shadowOf(Aparelho.webView(activity)).getLastLoadedUrl());

        String nomes = System.getProperty("arquivos", "");
        if (!nomes.isEmpty()) {
            File[] arquivos = Stream.of(nomes.split(",")).map(File::new).toArray(File[]::new);
            Aparelho.compartilhar(app, OutroApp.compartilhar(arquivos));
            System.out.println("WebView carregou: "
                    + shadowOf(Aparelho.webView(activity)).getLastLoadedUrl());
        }
        try (Stream<java.nio.file.Path> copias =
                Files.walk(new File(activity.getCacheDir(), "envios").toPath())) {
            copias.filter(Files::isRegularFile).forEach(c -> System.out.println("Cópia: " + c));
        }
    }
}
