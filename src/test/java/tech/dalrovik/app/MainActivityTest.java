/*
 * MainActivity as the launcher starts it: the bridge, the plugin, the chrome client and the site.
 */
package tech.dalrovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void iniciaBridgeComPluginClienteESite() {
        MainActivity activity = Aparelho.iniciar().get();
        WebView webView = Aparelho.webView(activity);

        assertNotNull(activity.getBridge().getPlugin("Promote"));
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof FotoChromeClient);
        assertEquals("http://localhost:3000", activity.getBridge().getServerUrl());
        assertEquals("http://localhost:3000", shadowOf(webView).getLastLoadedUrl());
    }
}
