/*
 * The plugin "Promote" called as the page calls it, through the bridge's message handler.
 */
package tech.dalrovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebChromeClient.FileChooserParams;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test starts its own MainActivity and sends plugin calls as JSON to the androidBridge
 * interface, reading the answer from the JavaScript the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotePluginTest {

    /**
     * Numbers each call so its callbackId differs from earlier ones and the wait matches only this
     * call's answer.
     */
    private int chamadas;

    @Test
    public void armadosVaoAoSeletorEDescartadosNao() throws Exception {
        ActivityController<MainActivity> app = Aparelho.iniciar();
        MainActivity activity = app.get();
        compartilhar(app);
        // Once the shared copies are armed, a pdf chooser is answered at once with both of them
        // and no picker starts.
        chamar(activity, "armarCompartilhados");
        List<Uri[]> respostas = new ArrayList<>();
        Aparelho.escolher(activity, respostas::add, FileChooserParams.MODE_OPEN, "application/pdf");
        assertEquals(2, respostas.get(0).length);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        compartilhar(app);
        chamar(activity, "armarCompartilhados");
        // Discarding after arming leaves the chooser unanswered, so respostas keeps its single
        // entry, and a picker starts as usual.
        chamar(activity, "descartarCompartilhados");
        Aparelho.escolher(activity, respostas::add, FileChooserParams.MODE_OPEN, "application/pdf");
        assertEquals(1, respostas.size());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void avisosDisponiveisDizSeHaFirebase() throws Exception {
        MainActivity activity = Aparelho.iniciar().get();
        // With no FirebaseApp set up, the answer's data is ok false.
        assertTrue(chamar(activity, "avisosDisponiveis").contains("\"data\":{\"ok\":false}"));

        // FirebaseApp keeps its apps in a static registry, so the app made here is deleted in
        // finally for other tests in the same JVM.
        FirebaseApp firebase = FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("chave").setProjectId("dalrovik").build());
        try {
            assertTrue(chamar(activity, "avisosDisponiveis").contains("\"data\":{\"ok\":true}"));
        } finally {
            firebase.delete();
        }
    }

    private void compartilhar(ActivityController<MainActivity> app) throws Exception {
        Aparelho.compartilhar(app,
                OutroApp.compartilhar(OutroApp.arquivo("a.pdf", "a"), OutroApp.arquivo("b.pdf", "b")));
    }

    /** Chama o método como a página e devolve o JavaScript com que o bridge responde. */
    private String chamar(MainActivity activity, String metodo) {
        // Pre-increment makes the first id chamada1.
        String id = "chamada" + ++chamadas;
        MessageHandler bridge = (MessageHandler)
                shadowOf(Aparelho.webView(activity)).getJavascriptInterface("androidBridge");
        // The message carries callbackId, pluginId, methodName and options, with callbackId the
        // key the answer is matched on.
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Promote\",\"methodName\":\""
                + metodo + "\",\"options\":{}}");
        // Plugin methods run on the bridge's own thread, which posts the answer to the main looper.
        Aparelho.esperar(() -> {
            // Matched on this call's id, since the last evaluated JavaScript may still be an
            // answer to an earlier call.
            String js = shadowOf(Aparelho.webView(activity)).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + id + "\"");
        });
        return shadowOf(Aparelho.webView(activity)).getLastEvaluatedJavascript();
    }
}
