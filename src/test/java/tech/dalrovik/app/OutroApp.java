/*
 * Another app's content provider for tests and the start example: content://outro.app/<path> serves
 * the file at that path with its name as display name, as a sharing app would. The query
 * parameters nome and tipo, when given, stand for the display name and the MIME type.
 */
package tech.dalrovik.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class OutroApp extends ContentProvider {

    /** Grava um arquivo na pasta do outro app. */
    static File arquivo(String nome, String conteudo) throws IOException {
        File arquivo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "outro/" + nome);
        arquivo.getParentFile().mkdirs();
        Files.write(arquivo.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
        return arquivo;
    }

    /** Registra o provedor e devolve o link de cada arquivo. */
    static ArrayList<Uri> compartilhar(File... arquivos) {
        Robolectric.setupContentProvider(OutroApp.class, "outro.app");
        ArrayList<Uri> uris = new ArrayList<>();
        for (File arquivo : arquivos) {
            uris.add(new Uri.Builder().scheme("content").authority("outro.app")
                    .path(arquivo.getAbsolutePath()).build());
        }
        return uris;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] colunas, String s, String[] a, String o) {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
        String nome = uri.getQueryParameter("nome");
        cursor.addRow(new Object[] { nome != null ? nome : uri.getLastPathSegment() });
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return uri.getQueryParameter("tipo"); }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
