/*
 * Hosts the Capacitor bridge, installs FotoChromeClient as the WebView's chrome client and turns
 * share intents from other apps into queued files. Shared URIs go to FotoChromeClient.receber, and
 * once they are copied the page is sent to its media route with the count. Back presses walk the
 * WebView history before sending the app to the background.
 */
package tech.dalrovik.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

/** Encaixa o nosso WebChromeClient no bridge, para o seletor de arquivos do site abrir o do Android. */
public class MainActivity extends BridgeActivity {

    private FotoChromeClient fotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, since the bridge is built there and picks up the
        // plugins registered by then.
        registerPlugin(PromotePlugin.class);
        super.onCreate(savedInstanceState);
        // Without a bridge nothing below can attach, so fotos stays null and shares are ignored.
        if (bridge == null) return;

        fotos = new FotoChromeClient(bridge);
        bridge.getWebView().setWebChromeClient(fotos);

        // Voltar navega no histórico da WebView; sem histórico, manda o app para o fundo
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = bridge.getWebView();
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });

        // Only on a fresh start, so a recreated activity does not handle the launching share
        // again.
        if (savedInstanceState == null) receberCompartilhado(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Shares that arrive while the activity already exists come through here.
        receberCompartilhado(intent);
    }

    @SuppressWarnings("deprecation")
    private void receberCompartilhado(Intent intent) {
        if (intent == null || fotos == null) return;
        String acao = intent.getAction();
        if (!Intent.ACTION_SEND.equals(acao) && !Intent.ACTION_SEND_MULTIPLE.equals(acao)) return;

        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(acao)) {
            Uri uri = extraUri(intent);
            if (uri != null) uris.add(uri);
        } else {
            // API 33 added the typed overloads; older versions use the deprecated untyped call.
            ArrayList<Uri> lista = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (lista != null) for (Parcelable parcelable : lista) {
                if (parcelable instanceof Uri) uris.add((Uri) parcelable);
            }
        }

        // Consome a intenção para não reprocessar o mesmo compartilhamento
        setIntent(new Intent(Intent.ACTION_MAIN));
        if (uris.isEmpty()) return;

        fotos.receber(uris, qtd -> {
            // If nothing was copied, there is no navigation.
            if (qtd == 0) return;
            String servidor = bridge.getServerUrl();
            if (servidor == null) return;
            // A server URL ending in "/" loses it, so the result ends in "/midias?compartilhado=2"
            // rather than "//midias?compartilhado=2".
            if (servidor.endsWith("/")) servidor = servidor.substring(0, servidor.length() - 1);
            bridge.getWebView().loadUrl(servidor + "/midias?compartilhado=" + qtd);
        });
    }

    @SuppressWarnings("deprecation")
    private static Uri extraUri(Intent intent) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }
}
