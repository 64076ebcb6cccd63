/*
 * The host's part that a phone does for the app under Robolectric: a WebView package for
 * Capacitor's version check, the launcher's start of MainActivity, and waiting on the main looper
 * for what FotoChromeClient posts back from its io thread.
 */
package tech.dalrovik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

final class Aparelho {

    private Aparelho() {}

    /** Inicia a MainActivity como o lançador faz. */
    static ActivityController<MainActivity> iniciar() {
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

    /** Roda a fila da thread principal até a condição valer, por no máximo 10 s. */
    static void esperar(BooleanSupplier condicao) {
        long limite = SystemClock.uptimeMillis() + 10_000;
        // Copies run on FotoChromeClient's own thread, which posts its answer to the main looper.
        while (!condicao.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > limite) throw new AssertionError("tempo esgotado");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
