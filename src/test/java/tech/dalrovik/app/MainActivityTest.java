/*
 * MainActivity as the launcher starts it: the bridge, the plugin, the chrome client and the site;
 * shares from another app; Back.
 */
package tech.dalrovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

/**
 * Each test starts its own MainActivity through Aparelho.iniciar.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void iniciaBridgeComPluginClienteESite() throws Exception {
        MainActivity activity = Aparelho.iniciar().get();
        WebView webView = Aparelho.webView(activity);

        // Promote is the plugin id that PromotePluginTest puts in its bridge messages.
        assertNotNull(activity.getBridge().getPlugin("Promote"));
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof FotoChromeClient);
        assertEquals("http://localhost:3000", activity.getBridge().getServerUrl());
        // The first page loaded is the server URL itself, with no path added.
        assertEquals("http://localhost:3000", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void compartilhamentoCopiaEVaiParaMidias() throws Exception {
        ActivityController<MainActivity> app = Aparelho.iniciar();
        Aparelho.compartilhar(app,
                OutroApp.compartilhar(OutroApp.arquivo("a.pdf", "a"), OutroApp.arquivo("b.jpg", "b")));

        // Two files shared and copied give compartilhado=2 on the midias page.
        assertEquals("http://localhost:3000/midias?compartilhado=2",
                shadowOf(Aparelho.webView(app.get())).getLastLoadedUrl());
        // Each shared file leaves one entry under envios.
        assertEquals(2, new File(app.get().getCacheDir(), "envios").list().length);
    }

    @Test
    public void compartilhamentoIlegivelNaoNavega() throws Exception {
        ActivityController<MainActivity> app = Aparelho.iniciar();
        // With no files, OutroApp.compartilhar only registers the provider; the one link added has
        // no file behind it, so it goes as ACTION_SEND and nothing is copied.
        ArrayList<Uri> ilegivel = OutroApp.compartilhar();
        ilegivel.add(Uri.parse("content://outro.app/nao/existe"));
        Aparelho.compartilhar(app, ilegivel);

        // Nothing copied means no navigation: the URL stays at the start page.
        assertEquals("http://localhost:3000", shadowOf(Aparelho.webView(app.get())).getLastLoadedUrl());
    }

    @Test
    public void voltarNavegaNoHistoricoOuVaiParaOFundo() throws Exception {
        MainActivity activity = Aparelho.iniciar().get();
        WebView webView = Aparelho.webView(activity);
        shadowOf(webView).setCanGoBack(true);

        // While the WebView can go back, Back calls goBack once and keeps the task in front.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(webView).setCanGoBack(false);
        // Once it cannot, the goBack count stays at 1 and Back moves the task to the back instead.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
