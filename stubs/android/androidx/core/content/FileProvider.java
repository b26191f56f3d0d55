// Stand-in for androidx.core:core's FileProvider (Google's Maven repository is unreachable
// here). Only what the app needs to hand the downloaded update APK to the installer:
// getUriForFile() and a read-only provider. The paths come, as in androidx, from the XML
// resource named by the provider's "android.support.FILE_PROVIDER_PATHS" meta-data; of its
// elements only <cache-path> and <files-path> are understood (the app has one <cache-path>).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /** content://authority/name/relative-path for a file under one of the provider's roots. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        // This stub returns the first matching root in XML order; androidx picks the matching root
        // whose path is longest.
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String rootPath = canonical(root.getValue());
            String rel;
            if (path.equals(rootPath)) {
                rel = "";
            } else if (path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")) {
                rel = path.substring(rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1);
            } else {
                continue;
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(root.getKey()) + "/" + Uri.encode(rel, "/")).build();
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This stub gives null; androidx returns a cursor with the file's display name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        String p = uri.getPath();
        // Only .apk gets a type of its own here; androidx looks up the type from any file
        // extension and falls back to application/octet-stream.
        return p != null && p.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This stub deletes nothing and gives 0; androidx deletes the file and gives 1 when that
        // succeeds.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    /** Opens the file the URI maps to, read-only. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // This stub always opens the file read-only, whatever mode is passed; androidx opens it in
        // the requested mode.
        return ParcelFileDescriptor.open(fileForUri(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static File fileForUri(Context context, Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) throw new FileNotFoundException("No path in " + uri);
        File root = roots(context, uri.getAuthority()).get(segments.get(0));
        if (root == null) throw new FileNotFoundException("Unable to find configured root for " + uri);
        File file = new File(root, String.join("/", segments.subList(1, segments.size())));
        if (!canonical(file).startsWith(canonical(root))) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    /** name → root folder, read from the provider's paths XML. */
    private static Map<String, File> roots(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS)) {
            if (xml == null) {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }
            for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                File base;
                if ("cache-path".equals(xml.getName())) {
                    base = context.getCacheDir();
                } else if ("files-path".equals(xml.getName())) {
                    base = context.getFilesDir();
                } else {
                    continue;
                }
                String name = xml.getAttributeValue(null, "name");
                String path = xml.getAttributeValue(null, "path");
                if (name != null) roots.put(name, path == null ? base : new File(base, path));
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        }
        return roots;
    }

    private static String canonical(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }
}
