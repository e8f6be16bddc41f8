// Stand-in for the support library's FileProvider (android.support.v4.content.FileProvider, the
// name the manifest gives the provider). a(context, authority) reads the roots named in the
// provider's android.support.FILE_PROVIDER_PATHS meta-data; its b(file) gives the content Uri
// content://<authority>/<root name>/<path under the root>, which the provider then serves read by
// read: name and size through query, the bytes through openFile.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    public a_2 strategy;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The support FileProvider throws SecurityException here when the provider is exported or
        // does not grant Uri permissions; this stub checks neither.
        super.attachInfo(context, info);
        strategy = a(context, info.authority);
    }

    /**
     * getPathStrategy: the roots of the provider with this authority, from its paths meta-data.
     * The app's paths file has only external-files-path roots (under getExternalFilesDir(null)).
     */
    public static a_2 a(Context context, String authority) {
        // A new strategy is parsed on every call, where the support FileProvider caches one per
        // authority.
        a_2 strategy = new a_2(authority);
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null)
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        XmlResourceParser in = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        if (in == null)
            throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
        try {
            for (int type = in.next(); type != XmlPullParser.END_DOCUMENT; type = in.next()) {
                if (type == XmlPullParser.START_TAG && "external-files-path".equals(in.getName())) {
                    // A missing or empty name is kept as a root key here, where the support
                    // FileProvider throws IllegalArgumentException.
                    String name = in.getAttributeValue(null, "name");
                    String path = in.getAttributeValue(null, "path");
                    File root = new File(context.getExternalFilesDir(null), path == null ? "" : path);
                    strategy.roots.put(name, root.getCanonicalFile());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        } finally {
            in.close();
        }
        return strategy;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = strategy.file(uri);
        if (projection == null)
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int n = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[n] = column;
                values[n++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[n] = column;
                values[n++] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(columns, n), 1);
        cursor.addRow(Arrays.copyOf(values, n));
        return cursor;
    }

    /** The type by the file's extension, application/octet-stream when it is unknown. */
    @Override
    public String getType(Uri uri) {
        File file = strategy.file(uri);
        int dot = file.getName().lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(dot + 1));
            if (type != null)
                return type;
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(strategy.file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The support FileProvider deletes the file here and returns 1, or 0 if the delete fails;
        // this stub always throws.
        throw new UnsupportedOperationException("No external deletes");
    }

    /** PathStrategy: maps files under the named roots to content Uris and back. */
    public static final class a_2 {
        public final String authority;
        public final Map<String, File> roots = new HashMap<>();

        public a_2(String authority) {
            this.authority = authority;
        }

        /** getUriForFile: the file must lie under one of the roots; the longest such root wins. */
        public Uri b(File file) {
            String path;
            try {
                path = file.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            Map.Entry<String, File> best = null;
            for (Map.Entry<String, File> root : roots.entrySet()) {
                String rootPath = root.getValue().getPath();
                if ((path.equals(rootPath) || path.startsWith(rootPath + File.separator))
                        && (best == null || rootPath.length() > best.getValue().getPath().length()))
                    best = root;
            }
            if (best == null)
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            String rest = path.substring(Math.min(path.length(), best.getValue().getPath().length() + 1));
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(rest, "/")).build();
        }

        /** getFileForUri: the file a Uri of b names; a path leading out of its root is refused. */
        public File file(Uri uri) {
            String path = uri.getEncodedPath();
            int split = path.indexOf('/', 1);
            File root = split < 0 ? null : roots.get(Uri.decode(path.substring(1, split)));
            if (root == null)
                throw new IllegalArgumentException("Unable to find configured root for " + uri);
            File file;
            try {
                file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
            }
            // The root itself and a sibling that shares its prefix (root /x/ab, file /x/abc) are
            // refused here; the support FileProvider checks only that the path starts with the
            // root's.
            if (!file.getPath().startsWith(root.getPath() + File.separator))
                throw new SecurityException("Resolved path jumped beyond configured root");
            return file;
        }
    }
}
