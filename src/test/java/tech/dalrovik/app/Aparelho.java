/*
 * The host's part that a phone does for the app under Robolectric: a WebView package for
 * Capacitor's version check, the launcher's start of MainActivity, and waiting for what runs on
 * other threads and posts back to the main looper.
 */
package tech.dalrovik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class Aparelho {

    private Aparelho() {}

    /** Inicia a MainActivity como o lançador faz. */
    static ActivityController<MainActivity> iniciar() throws Exception {
        // Each test has a data folder of its own, as a new install would, but FileProvider keeps
        // the roots it resolved in a static cache that outlives the test.
        Field raizes = FileProvider.class.getDeclaredField("sCache");
        raizes.setAccessible(true);
        ((Map<?, ?>) raizes.get(null)).clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, lancador).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static FotoChromeClient fotos(MainActivity activity) {
        return (FotoChromeClient) shadowOf(webView(activity)).getWebChromeClient();
    }

    /** Faz o que o <input type="file"> da página faz. */
    static void escolher(MainActivity activity, ValueCallback<Uri[]> pagina, int modo, String... aceitos) {
        fotos(activity).onShowFileChooser(webView(activity), pagina, new FileChooserParams() {
            @Override public int getMode() { return modo; }
            @Override public String[] getAcceptTypes() { return aceitos; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    /** Compartilha os links com o app como outro app faz e espera as cópias. */
    static void compartilhar(ActivityController<MainActivity> app, ArrayList<Uri> uris) throws Exception {
        app.newIntent(uris.size() == 1
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, uris));
        esperarCopias(app.get());
    }

    /** Espera as cópias já pedidas ao FotoChromeClient e roda o que elas postaram. */
    static void esperarCopias(MainActivity activity) throws Exception {
        // io is single-threaded, so an empty task that has run means every earlier copy is done.
        Field io = FotoChromeClient.class.getDeclaredField("io");
        io.setAccessible(true);
        ((ExecutorService) io.get(fotos(activity))).submit(() -> {}).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Roda a fila da thread principal até a condição valer, por no máximo 10 s. */
    static void esperar(BooleanSupplier condicao) {
        // Robolectric's SystemClock stands still while the looper is paused, so the bound is real time.
        long limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condicao.getAsBoolean()) {
            if (System.nanoTime() > limite) throw new AssertionError("tempo esgotado");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
