/*
 * Lets other apps read APK files from the Installer.dir() folder, and nothing else. Every entry
 * point goes through file(), which maps the URI's last segment to a canonical file directly inside
 * that folder and turns any mismatch into FileNotFoundException. openFile() then opens that file
 * read-only, and query() reports its name and size. insert throws, and update and delete change
 * nothing.
 */
package fr.ixtedor.coffre;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Sert en lecture seule les APK du dossier privé des mises à jour, pour
 * l'installateur de paquets. Seuls les fichiers .apk situés directement dans
 * ce dossier sont accessibles ; la création est refusée.
 */
public final class ApkProvider extends ContentProvider {

    /**
     * For example a URI ending in "a.apk" maps to root/a.apk, while a name without the .apk suffix
     * or containing "/" is rejected before touching the disk.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // parentFile backstop also rejects ".." names and subdirectories.
        if (name == null || name.contains("/") || !name.endsWith(".apk"))
            throw new FileNotFoundException();
        try {
            File root = Installer.dir(getContext()).getCanonicalFile();
            File f = new File(root, name).getCanonicalFile();
            // Both paths are canonical, so a link that resolves outside the folder fails the
            // parent check, and a directory fails isFile().
            if (!f.getParentFile().equals(root) || !f.isFile())
                throw new FileNotFoundException();
            return f;
        } catch (IOException e) { throw new FileNotFoundException(); }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw" or "rt" throw SecurityException.
        if (!"r".equals(mode)) throw new SecurityException("lecture seule");
        return ParcelFileDescriptor.open(file(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel,
                        String[] selArgs, String sort) {
        File f;
        try { f = file(uri); }
        catch (FileNotFoundException e) { return null; }
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(cols);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Every column other than SIZE, including unknown ones in a caller's projection,
            // receives the file name.
            row[i] = OpenableColumns.SIZE.equals(cols[i])
                    ? f.length() : f.getName();
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, even one that file() would reject.
        return "application/vnd.android.package-archive";
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    /**
     * update and delete report zero rows affected and touch no file.
     */
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
