/*
 * Deletes a MediaStore image through a Storage Access Framework tree the user granted, whose URI
 * is stored in the "n" preferences under "shotTree". setTree takes persistable read/write
 * permission and saves the URI. clear releases it, and enabled only checks that a URI is stored.
 * delete reads the image's name and folder from MediaStore and first tries a document id built
 * from the tree's volume, relative path and name. Failing that, it searches the tree by file name
 * to a limited depth. Every failure is swallowed, so delete either removes one file or does
 * nothing.
 */
package by.obmedex.nomeronabor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

// Удаляет обработанный скриншот через дерево папок, выбранное пользователем в SAF.
final class ShotCleaner {
    private static final String PREF = "shotTree";

    static boolean enabled(Context c) {
        return !c.getSharedPreferences("n", Context.MODE_PRIVATE).getString(PREF, "").isEmpty();
    }

    static void setTree(Context c, Uri tree) {
        try {
            c.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {}
        c.getSharedPreferences("n", Context.MODE_PRIVATE).edit()
                .putString(PREF, tree.toString()).apply();
    }

    /**
     * Release errors are ignored and the key is removed regardless, so enabled returns false
     * afterwards.
     */
    static void clear(Context c) {
        String u = c.getSharedPreferences("n", Context.MODE_PRIVATE).getString(PREF, "");
        if (!u.isEmpty()) {
            try {
                c.getContentResolver().releasePersistableUriPermission(Uri.parse(u),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {}
        }
        c.getSharedPreferences("n", Context.MODE_PRIVATE).edit().remove(PREF).apply();
    }

    // Папка, которую пикер откроет первой: Pictures/Screenshots.
    static Uri initialUri() {
        return Uri.parse("content://com.android.externalstorage.documents"
                + "/document/primary%3APictures%2FScreenshots");
    }

    // По имени и пути из MediaStore находит документ в выбранном дереве и удаляет его.
    static void delete(Context c, long id) {
        String treeS = c.getSharedPreferences("n", Context.MODE_PRIVATE).getString(PREF, "");
        if (treeS.isEmpty()) return;
        ContentResolver cr = c.getContentResolver();
        String name = null, relPath = null;
        String[] proj = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}
                : new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        try (Cursor q = cr.query(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), proj, null, null, null)) {
            if (q != null && q.moveToFirst()) {
                name = q.getString(0);
                // Column 1 is RELATIVE_PATH such as "Pictures/Screenshots/", or the full file path
                // before API 29.
                if (q.getString(1) != null) {
                    String p = q.getString(1);
                    // Before API 29 the file name and a known storage root are stripped. For
                    // example, "/storage/emulated/0/Pictures/Screenshots/a.png" becomes
                    // "Pictures/Screenshots/". Other roots keep the absolute folder, which then
                    // fails the prefix check below.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        int s = p.lastIndexOf('/');
                        String d = s >= 0 ? p.substring(0, s + 1) : "";
                        for (String pre : new String[]{"/storage/emulated/0/", "/sdcard/", "/storage/self/primary/"})
                            if (d.startsWith(pre)) { d = d.substring(pre.length()); break; }
                        p = d;
                    }
                    relPath = p;
                }
            }
        } catch (Exception ignored) { return; }
        // With no MediaStore row or no name there is nothing to look for.
        if (name == null) return;

        Uri tree = Uri.parse(treeS);
        try {
            String treeDoc = DocumentsContract.getTreeDocumentId(tree);
            // Быстрый путь — построить document id напрямую и удалить.
            if (relPath != null) {
                // The volume comes from the tree's document id, so "primary:Pictures/Screenshots"
                // gives "primary". Without a colon it falls back to "primary".
                String vol = treeDoc.contains(":") ? treeDoc.substring(0, treeDoc.indexOf(':')) : "primary";
                // For example, "primary" + ":" + "Pictures/Screenshots/" + "a.png" gives
                // "primary:Pictures/Screenshots/a.png".
                String docId = vol + ":" + relPath + name;
                // The built id is used only if it lies under the granted tree's document id.
                if (docId.startsWith(treeDoc)) {
                    Uri direct = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
                    // If the direct delete returns false or throws, the search below runs instead.
                    if (tryDelete(cr, direct)) return;
                }
            }
            // Иначе ищем файл по имени в дереве с ограниченной глубиной.
            Uri f = find(cr, tree, treeDoc, name, 0);
            if (f != null) tryDelete(cr, f);
        } catch (Exception ignored) {}
    }

    private static boolean tryDelete(ContentResolver cr, Uri doc) {
        try { return DocumentsContract.deleteDocument(cr, doc); }
        catch (Exception e) { return false; }
    }

    /**
     * Depth-first search by display name. Files in the current folder are matched first while
     * subfolders are collected, and then each subfolder is searched in turn. Depths 0 to 3 cover
     * the tree root plus three levels below it. A folder whose query fails is treated as empty,
     * and the first match wins.
     */
    private static Uri find(ContentResolver cr, Uri tree, String parentDocId, String name, int depth) {
        if (depth > 3) return null;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId);
        List<String> dirs = new ArrayList<>();
        try (Cursor c = cr.query(children,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String mt = c.getString(2);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mt)) dirs.add(c.getString(0));
                else if (name.equals(c.getString(1)))
                    return DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
            }
        } catch (Exception ignored) {}
        for (String d : dirs) {
            Uri found = find(cr, tree, d, name, depth + 1);
            if (found != null) return found;
        }
        return null;
    }
}
