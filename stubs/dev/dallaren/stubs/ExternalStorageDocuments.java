// Stand-in for the device's external-storage documents provider (authority
// com.android.externalstorage.documents), whose documents and trees the system pickers hand out.
// Documents are real files under the device's external storage directory: the document id
// "primary:" + a relative path names the file at that path. Only the calls the app makes work
// (a document's display name and size, opening it, and DocumentsContract's create and delete);
// a test registers the provider as the device has it installed.
package dev.dallaren.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith("primary:")) throw new FileNotFoundException(documentId);
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(8));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            if (!file.exists()) return null;
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[] {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE});
            // Only display name and size are filled; other requested columns stay null, whereas
            // the device's provider also fills id, MIME type and flags.
            cursor.newRow().add(Document.COLUMN_DISPLAY_NAME, file.getName()).add(Document.COLUMN_SIZE, file.length());
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument (an empty file; an existing name is refused) and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String documentId = DocumentsContract.getDocumentId(uri);
        try {
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                String child = documentId + (documentId.endsWith(":") ? "" : "/")
                    + extras.getString(Document.COLUMN_DISPLAY_NAME);
                // Always an empty file, whatever MIME type is asked for, and a taken name throws;
                // the device's provider makes a directory for the directory type and picks a free
                // name instead.
                if (!file(child).createNewFile()) throw new IOException("exists: " + child);
                Bundle out = new Bundle();
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                    ? DocumentsContract.buildDocumentUriUsingTree(uri, child)
                    : DocumentsContract.buildDocumentUri(AUTHORITY, child));
                return out;
            }
            if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                if (!file(documentId).delete()) throw new IOException("not deleted: " + documentId);
                return null;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return super.call(method, arg, extras);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every document, whereas the device's provider reports the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }
}
