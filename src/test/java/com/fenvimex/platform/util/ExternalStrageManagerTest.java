/*
 * Checks, under Robolectric, that ExternalStrageManager.WritePublicFile returns null while
 * external storage is unmounted and, once it is mounted, writes the given bytes to a file and has
 * the media scanner scan it. A media store provider registered under MediaStore.AUTHORITY records
 * each scan call. The scan and the release of its provider client finish after the write returns,
 * so the test polls that record and Robolectric's CloseGuard errors before it asserts.
 */
package com.fenvimex.platform.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalStrageManagerTest {

    /** The media store's scan call, as the framework's MediaScannerConnection makes it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A concurrent list, since the test thread reads it while the scan may record from another
         * thread.
         */
        static final List<String> sScanned = new CopyOnWriteArrayList<String>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            sScanned.add(method + " " + arg);
            Bundle out = new Bundle();
            // Every scan gets the same content Uri back under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        public boolean onCreate() { return true; }
        /**
         * Only call records anything; these answer null, zero or true.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void writePublicFileWritesTheFileAndHasItScanned() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The unmounted case is checked before any provider is registered, since it must return
        // null without scanning.
        assertNull(ExternalStrageManager.WritePublicFile(context, "Caesar", "a.png", new byte[1]));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before the mounted write, so the scan that write starts finds a provider for
        // the media authority.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File file = ExternalStrageManager.WritePublicFile(context, "Caesar", "shot.png",
                new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
        // Polls every 5 ms for at most 10000 ms, until the first scan is recorded.
        for (long end = System.currentTimeMillis() + 10000; MediaProvider.sScanned.isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        // The entry is the method, a space and the argument, so the argument must equal the file's
        // canonical path.
        assertEquals("scan_file " + file.getCanonicalPath(), MediaProvider.sScanned.get(0));
        // The media store client the scan acquired is given back once the scan completes.
        for (long end = System.currentTimeMillis() + 10000; !ShadowCloseGuard.getErrors().isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        // Comparing the string form to "[]" puts any remaining CloseGuard errors into the failure
        // message.
        assertEquals("[]", ShadowCloseGuard.getErrors().toString());
    }
}
