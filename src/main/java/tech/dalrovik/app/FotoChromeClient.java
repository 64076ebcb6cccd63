/*
 * Connects the web page's file input to Android pickers and copies every chosen or shared file
 * into a private cache folder. The page gets FileProvider content URIs for those copies.
 * onShowFileChooser stores the WebView callback in pendente, then either hands over files queued
 * from other apps or launches a gallery or camera intent whose result arrives in onResultado.
 * Copies run on the single io thread and are posted back to the main thread, where entregar
 * answers the callback once. Files shared from outside are queued in static fields by receber and
 * are delivered only after armarRecebidos arms them.
 */
package tech.dalrovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Faz o seletor de arquivos do site abrir a galeria/câmera do aparelho. */
public class FotoChromeClient extends BridgeWebChromeClient {

    /**
     * Called on the main thread with how many shared files were copied successfully.
     */
    public interface AoReceber {
        void pronto(int quantidade);
    }

    private static final String PASTA = "envios";

    private final Context ctx;
    private final ActivityResultLauncher<Intent> launcher;
    /**
     * A single thread, so the startup cleanup runs before any copy queued later, and copies never
     * run at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * WebView callback still waiting for an answer; entregar clears it so it is answered at most
     * once.
     */
    private ValueCallback<Uri[]> pendente;
    /**
     * File the camera was asked to write into; onResultado checks it when the camera returns no
     * URIs.
     */
    private File fotoCamera;

    public FotoChromeClient(Bridge bridge) {
        super(bridge);
        ctx = bridge.getContext();
        // Results of every intent launched through this launcher come back to onResultado.
        launcher = bridge.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onResultado);
        // Cleanup runs off the UI thread as the first task on io.
        io.execute(this::limparAntigos);
    }

    /**
     * O <input type="file"> do site. Se houver compartilhados esperando, entrega-os de pronto;
     * senão abre a galeria, ou o diálogo Câmera/Galeria quando o campo aceita imagem.
     */
    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            FileChooserParams params) {
        // A chooser still waiting is answered with null before being replaced, so it is not left
        // without a reply.
        if (pendente != null) pendente.onReceiveValue(null);
        pendente = filePathCallback;
        // Forgets any photo path from an earlier chooser so its file is not delivered by this one.
        fotoCamera = null;

        // Armed shared files take priority over any picker and are delivered without showing UI,
        // whatever types the input accepts.
        Uri[] recebidos = pegarRecebidos();
        if (recebidos != null) {
            entregar(recebidos);
            return true;
        }

        String[] tipos = tiposAceitos(params.getAcceptTypes());
        boolean multiplo = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        Intent galeria = new Intent(Intent.ACTION_GET_CONTENT);
        galeria.addCategory(Intent.CATEGORY_OPENABLE);
        galeria.setType(tipos.length == 1 ? tipos[0] : "*/*");
        if (tipos.length > 1) galeria.putExtra(Intent.EXTRA_MIME_TYPES, tipos);
        if (multiplo) galeria.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // sem imagem no aceito (vídeo, documento, planilha…) não tem câmera possível: galeria direto
        if (!aceitaImagem(tipos)) {
            abrir(galeria);
            return true;
        }

        // Item order matters: index 0 in the listener below means camera.
        String[] opcoes = { "Tirar foto", "Escolher da galeria" };
        new AlertDialog.Builder(webView.getContext())
                .setTitle("Enviar")
                .setItems(opcoes, (dialog, which) -> {
                    if (which == 0) {
                        Intent camera = intentCamera();
                        // Falls back to the gallery when no camera app resolves or the photo file
                        // could not be set up.
                        abrir(camera != null ? camera : galeria);
                    } else {
                        abrir(galeria);
                    }
                })
                .setOnCancelListener(dialog -> entregar(null))
                .show();
        return true;
    }

    // --- compartilhados pendentes (arquivos recebidos de outro app) ---

    private static final List<Uri> recebidos = new ArrayList<>();
    /**
     * Shared by all instances and guarded by the class lock, which both the static synchronized
     * methods and the block in receber take.
     */
    private static boolean armado = false;

    /** Marca que o próximo onShowFileChooser deve anexar o que chegou de outro app. */
    public static synchronized void armarRecebidos() {
        // Arms only when something is waiting, so arming an empty queue leaves the next chooser
        // unaffected.
        armado = !recebidos.isEmpty();
    }

    public static synchronized void descartarRecebidos() {
        recebidos.clear();
        armado = false;
    }

    /**
     * Takes and empties the queue in one locked step, so the same files reach one chooser only.
     */
    private static synchronized Uri[] pegarRecebidos() {
        if (!armado || recebidos.isEmpty()) return null;
        Uri[] uris = recebidos.toArray(new Uri[0]);
        recebidos.clear();
        armado = false;
        return uris;
    }

    /** Copia para a pasta do app fora da UI thread e guarda os links até o site pedir. */
    public void receber(List<Uri> uris, AoReceber aoConcluir) {
        // URIs are copied in order; failed copies are dropped, so the reported count can be
        // smaller than the list.
        io.execute(() -> {
            List<Uri> prontos = new ArrayList<>();
            for (Uri uri : uris) {
                File copia = copiar(uri);
                if (copia != null) prontos.add(linkDoApp(copia));
            }
            synchronized (FotoChromeClient.class) {
                // A new share replaces whatever was waiting and stays disarmed until
                // armarRecebidos is called again.
                recebidos.clear();
                recebidos.addAll(prontos);
                armado = false;
            }
            // Posted to the main thread so the callback runs on the UI thread, where MainActivity
            // loads a page from it.
            main.post(() -> aoConcluir.pronto(prontos.size()));
        });
    }

    private void abrir(Intent intent) {
        try {
            launcher.launch(intent);
        } catch (Exception e) {
            entregar(null);
        }
    }

    private void onResultado(ActivityResult result) {
        // Cancel or any other non-OK result answers null.
        if (result.getResultCode() != Activity.RESULT_OK) {
            entregar(null);
            return;
        }
        Intent data = result.getData();
        List<Uri> externos = new ArrayList<>();
        // ClipData is read first because multiple selection returns its items there; a single pick
        // may set only getData.
        if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) externos.add(clip.getItemAt(i).getUri());
        } else if (data != null && data.getData() != null) {
            externos.add(data.getData());
        }

        // Camera case: no URIs came back, but the EXTRA_OUTPUT file has content, so it already
        // sits in the private folder and needs no copy.
        if (externos.isEmpty() && fotoCamera != null && fotoCamera.length() > 0) {
            entregar(new Uri[] { linkDoApp(fotoCamera) });
            return;
        }
        if (externos.isEmpty()) {
            entregar(null);
            return;
        }
        // External URIs are copied to private files before delivery; if every copy fails, the page
        // gets null.
        io.execute(() -> {
            List<Uri> prontos = new ArrayList<>();
            for (Uri ext : externos) {
                File copia = copiar(ext);
                if (copia != null) prontos.add(linkDoApp(copia));
            }
            main.post(() -> entregar(prontos.isEmpty() ? null : prontos.toArray(new Uri[0])));
        });
    }

    private void entregar(Uri[] uris) {
        // Clearing pendente before calling means a later entregar, such as one from a late result,
        // does nothing.
        ValueCallback<Uri[]> cb = pendente;
        pendente = null;
        if (cb != null) cb.onReceiveValue(uris);
    }

    private Intent intentCamera() {
        try {
            File dir = pasta();
            // Locale.US keeps the digits ASCII; names have one-second resolution.
            fotoCamera = new File(dir, "foto-" + new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US)
                    .format(new Date()) + ".jpg");
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes straight into this FileProvider URI, and the grant flags let
            // it read and write it.
            cam.putExtra(MediaStore.EXTRA_OUTPUT, linkDoApp(fotoCamera));
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Returns null when no app handles image capture, and the caller then opens the
            // gallery instead.
            return cam.resolveActivity(ctx.getPackageManager()) != null ? cam : null;
        } catch (Exception e) {
            // Clears the path so onResultado never treats a file that was not set up as a photo.
            fotoCamera = null;
            return null;
        }
    }

    /** Copia do provedor externo para a pasta privada. Roda fora da UI thread. */
    private File copiar(Uri uri) {
        String nome = nomeDe(uri);
        // Each copy gets its own nanoTime subfolder, so two files with the same name do not
        // overwrite each other.
        File destino = new File(pasta(), System.nanoTime() + "/" + nome);
        destino.getParentFile().mkdirs();
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(destino)) {
            // With no stream, no file is reported for this URI.
            if (in == null) return null;
            byte[] buffer = new byte[65536];
            int lido;
            while ((lido = in.read(buffer)) > 0) out.write(buffer, 0, lido);
            return destino;
        } catch (Exception e) {
            // A failed copy deletes its partial file so only complete copies get linked.
            destino.delete();
            return null;
        }
    }

    private String nomeDe(Uri uri) {
        String nome = null;
        try (Cursor cursor = ctx.getContentResolver().query(
                uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // Uses the provider's display name when one is supplied; query errors are ignored and
            // handled by the fallback below.
            if (cursor != null && cursor.moveToFirst()) nome = cursor.getString(0);
        } catch (Exception ignored) {}
        if (nome == null || nome.isEmpty()) nome = "arquivo";
        // Example: "Minha foto (1).jpg" becomes "Minha_foto__1_.jpg"; any character that is not a
        // letter, digit, dot, underscore or hyphen turns into an underscore.
        nome = nome.replaceAll("[^A-Za-z0-9._-]", "_");
        // A name without a dot gets an extension from the URI's MIME type, so "arquivo" with
        // image/png becomes "arquivo.png".
        if (!nome.contains(".")) {
            String ext = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(ctx.getContentResolver().getType(uri));
            if (ext != null) nome += "." + ext;
        }
        return nome;
    }

    private Uri linkDoApp(File file) {
        // The authority must match the FileProvider the app declares, and the file must lie in a
        // path it exposes, or getUriForFile throws.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
    }

    private File pasta() {
        // mkdirs runs on every call so callers can assume the folder exists.
        File dir = new File(ctx.getCacheDir(), PASTA);
        dir.mkdirs();
        return dir;
    }

    /** Apaga sobras com mais de um dia. */
    private void limparAntigos() {
        File[] itens = pasta().listFiles();
        if (itens == null) return;
        long limite = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        // Only top-level entries are checked, meaning each copy's nanoTime folder and each camera
        // photo, judged by its own modification time.
        for (File item : itens) if (item.lastModified() < limite) apagar(item);
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    private static void apagar(File f) {
        File[] filhos = f.listFiles();
        if (filhos != null) for (File filho : filhos) apagar(filho);
        f.delete();
    }

    /**
     * Splits each accept entry on commas and turns extensions into MIME types: ".pdf" becomes
     * "application/pdf", and an extension MimeTypeMap does not know is dropped.
     */
    private static String[] tiposAceitos(String[] accept) {
        List<String> tipos = new ArrayList<>();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        if (accept != null) {
            for (String linha : accept) {
                for (String tipo : linha.split(",")) {
                    tipo = tipo.trim();
                    if (tipo.isEmpty()) continue;
                    if (tipo.startsWith(".")) {
                        String m = mime.getMimeTypeFromExtension(tipo.substring(1));
                        if (m != null) tipos.add(m);
                    } else {
                        tipos.add(tipo);
                    }
                }
            }
        }
        // With no usable type, anything is accepted.
        if (tipos.isEmpty()) tipos.add("*/*");
        return tipos.toArray(new String[0]);
    }

    private static boolean aceitaImagem(String[] tipos) {
        for (String tipo : tipos) {
            if (tipo.startsWith("image/") || tipo.equals("*/*")) return true;
        }
        return false;
    }
}
