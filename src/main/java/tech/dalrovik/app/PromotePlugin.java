/*
 * Exposes to the web page, as plugin "Promote", switches for files shared from other apps and a
 * check for whether Firebase is set up. Arming or discarding only changes FotoChromeClient's
 * static queue; neither opens a chooser.
 */
package tech.dalrovik.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;

/**
 * The web side reaches these methods under this name.
 */
@CapacitorPlugin(name = "Promote")
public class PromotePlugin extends Plugin {

    /** A partir daí o próximo seletor de arquivos anexa o que chegou de outros apps. */
    @PluginMethod
    public void armarCompartilhados(PluginCall call) {
        FotoChromeClient.armarRecebidos();
        call.resolve();
    }

    /** Descarta os compartilhados que estão esperando. */
    @PluginMethod
    public void descartarCompartilhados(PluginCall call) {
        FotoChromeClient.descartarRecebidos();
        call.resolve();
    }

    /** Diz à web se este build tem algum FirebaseApp inicializado. */
    @PluginMethod
    public void avisosDisponiveis(PluginCall call) {
        boolean ok;
        try {
            // Any Throwable, including a missing Firebase class, reports false instead of failing
            // the call.
            ok = !FirebaseApp.getApps(getContext()).isEmpty();
        } catch (Throwable t) {
            ok = false;
        }
        JSObject resposta = new JSObject();
        resposta.put("ok", ok);
        call.resolve(resposta);
    }
}
