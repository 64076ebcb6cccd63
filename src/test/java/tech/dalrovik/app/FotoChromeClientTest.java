/*
 * FotoChromeClient as MainActivity installs it, driven as the page's file input and as the picker
 * and camera apps answer: clean-up at start, picking, the photo, and the rules they rest on.
 */
package tech.dalrovik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient.FileChooserParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test starts MainActivity from the launcher in iniciar and plays the page through escolher,
 * whose callback appends every answer to respostas, so respostas.get(0) is the first answer the
 * page got.
 */
@RunWith(RobolectricTestRunner.class)
public class FotoChromeClientTest {

    private MainActivity activity;
    /** O que a página recebeu, uma entrada por resposta. */
    private final List<Uri[]> respostas = new ArrayList<>();

    @Before
    public void iniciar() throws Exception {
        activity = Aparelho.iniciar().get();
    }

    @Test
    public void limpezaApagaSoOQueTemMaisDeUmDia() throws Exception {
        File envios = new File(RuntimeEnvironment.getApplication().getCacheDir(), "envios");
        File antigo = new File(envios, "1/velho.pdf");
        File novo = new File(envios, "2/novo.pdf");
        antigo.getParentFile().mkdirs();
        novo.getParentFile().mkdirs();
        // 25 hours is 90,000,000 ms back, an hour past the one-day bound in the test name; only
        // the folder's time is set, and the check is on folders.
        antigo.getParentFile().setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);

        // The start in iniciar ran before these folders existed, so a second start is the one that
        // must clean them.
        activity = Aparelho.iniciar().get();
        // Waits for the client's io queue and then the main looper, so clean-up queued at start is
        // done before the checks.
        Aparelho.esperarCopias(activity);

        assertFalse(antigo.getParentFile().exists());
        assertTrue(novo.getParentFile().exists());
    }

    @Test
    public void arquivosEscolhidosSaoCopiadosEEntregues() throws Exception {
        // One exact type with several files allowed should start a GET_CONTENT picker at once,
        // with that type and EXTRA_ALLOW_MULTIPLE, and no dialog.
        escolher(FileChooserParams.MODE_OPEN_MULTIPLE, "application/pdf");
        Intent galeria = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        assertTrue(galeria.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/pdf", galeria.getType());
        assertTrue(galeria.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        List<Uri> uris = OutroApp.compartilhar(
                OutroApp.arquivo("a.pdf", "um"), OutroApp.arquivo("b.pdf", "dois"));
        // A picker answers a multiple choice in ClipData, not in the intent's data.
        ClipData clip = ClipData.newRawUri("", uris.get(0));
        clip.addItem(new ClipData.Item(uris.get(1)));
        Intent escolhidos = new Intent();
        escolhidos.setClipData(clip);
        shadowOf(activity).receiveResult(galeria, Activity.RESULT_OK, escolhidos);
        // Copies are made off the main thread and post their answer back; without this wait
        // respostas would be empty.
        Aparelho.esperarCopias(activity);

        Uri[] entregues = respostas.get(0);
        assertEquals(2, entregues.length);
        assertTrue(entregues[0].toString().startsWith("content://tech.dalrovik.app.fileprovider/envios/"));
        assertEquals("um", ler(entregues[0]));
        assertEquals("dois", ler(entregues[1]));
    }

    @Test
    public void fotoDaCameraVaiParaAPagina() throws Exception {
        // Registering a handler for ACTION_IMAGE_CAPTURE is what makes a camera available; without
        // one, item 0 of the dialog opens the gallery instead.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Foto";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        escolher(FileChooserParams.MODE_OPEN, "image/*");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent foto = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
        Uri saida = foto.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = activity.getContentResolver().openOutputStream(saida)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // With no data in the result, the answer is the EXTRA_OUTPUT link itself, with no copy to
        // wait for.
        shadowOf(activity).receiveResult(foto, Activity.RESULT_OK, null);

        assertArrayEquals(new Uri[] { saida }, respostas.get(0));
    }

    @Test
    public void extensoesViramTiposESemTipoUtilAbreODialogoESemCameraAGaleria() {
        escolher(FileChooserParams.MODE_OPEN, ".pdf, .docx", ".naoexiste");
        Intent galeria = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", galeria.getType());
        assertArrayEquals(new String[] { "application/pdf",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
                galeria.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // With no entry mapping to a type, no picker starts and a dialog is shown first.
        escolher(FileChooserParams.MODE_OPEN, ".naoexiste");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        galeria = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        assertEquals("*/*", galeria.getType());
    }

    @Test
    public void nomesSaoLimposEOIlegivelFicaDeFora() throws Exception {
        // Traced names: spaces and parentheses become underscores, giving Minha_foto__1_.jpg; a
        // name without extension takes one from the tipo MIME type, image/png giving semponto.png;
        // an empty display name falls back to arquivo.
        List<Uri> uris = OutroApp.compartilhar(OutroApp.arquivo("Minha foto (1).jpg", "1"),
                OutroApp.arquivo("semponto", "2"), OutroApp.arquivo("sem nome.txt", "3"));
        uris.set(1, uris.get(1).buildUpon().appendQueryParameter("tipo", "image/png").build());
        uris.set(2, uris.get(2).buildUpon().appendQueryParameter("nome", "").build());
        // This link has no file behind it and is left out, so 3 of the 4 are counted.
        uris.add(Uri.parse("content://outro.app/nao/existe"));
        int[] copiados = { -1 };
        Aparelho.fotos(activity).receber(uris, quantidade -> copiados[0] = quantidade);
        Aparelho.esperarCopias(activity);

        assertEquals(3, copiados[0]);
        List<String> nomes = new ArrayList<>();
        for (File pasta : new File(activity.getCacheDir(), "envios").listFiles()) {
            nomes.addAll(Arrays.asList(pasta.list()));
        }
        // listFiles has no set order; in String order uppercase M sorts before lowercase a and s.
        nomes.sort(null);
        assertEquals(Arrays.asList("Minha_foto__1_.jpg", "arquivo", "semponto.png"), nomes);
    }

    @Test
    public void cancelarOuTrocarDeSeletorRespondeNullEResultadoTardioNaoFazNada() {
        escolher(FileChooserParams.MODE_OPEN, "application/pdf");
        Intent primeiro = shadowOf(activity).getNextStartedActivityForResult().intent;
        escolher(FileChooserParams.MODE_OPEN, "image/*");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Dialog.cancel sends its cancel as a message on the main looper, so the listener answers
        // only once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(primeiro, Activity.RESULT_CANCELED, null);
        escolher(FileChooserParams.MODE_OPEN, "application/pdf");
        Intent terceiro = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(terceiro, Activity.RESULT_CANCELED, null);

        // Three nulls, from the replaced request, the cancelled dialog and the third picker; the
        // late result adds none.
        assertEquals(Arrays.asList(null, null, null), respostas);
    }

    private void escolher(int modo, String... aceitos) {
        Aparelho.escolher(activity, respostas::add, modo, aceitos);
    }

    private String ler(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
