/*
 * Tests of SongsCollection's song listing through its JavaScript name, against a media provider
 * with four rows and with per-path tags, exceptions and embedded pictures. Each listing waits for
 * the promise, then for the background task to return, and compares ten string fields per song.
 * The expectations set out the rules: a row without a path is left out, tags override the store's
 * fields, untagged or unreadable files fall back, and with covers a decodable picture is cached
 * once as a JPEG file.
 */
package com.belvedex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.AsyncTask;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.quavoto.react.SongsCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * Native graphics lets the platform decode and encode real images, which the cover test needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongsCollectionTest {

    private LaunchedApp.MediaStore store;

    /** Tagged, no path, untagged, unreadable. */
    @Before
    public void mediaStore() {
        // The picture map is static, so it is emptied before each test.
        ShadowEmbeddedArtwork.clearEmbeddedPictures();
        store = LaunchedApp.songs(
                new Object[] {1, "Track 1", "Band", "/music/1.mp3", "1000"},
                new Object[] {2, "Track 2", "Band", "", "2000"},
                new Object[] {3, "Track 3", "Band", "/music/3.mp3", "3000"},
                new Object[] {4, "Track 4", "Band", "/music/4.mp3", "4000"});
        ShadowMediaMetadataRetriever.addMetadata("/music/1.mp3", METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/music/1.mp3", METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata("/music/1.mp3", METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/music/1.mp3", METADATA_KEY_GENRE, "Pop");
        ShadowMediaMetadataRetriever.addMetadata("/music/1.mp3", METADATA_KEY_DATE, "2019");
        ShadowMediaMetadataRetriever.addMetadata("/music/4.mp3", METADATA_KEY_ALBUM, "Lost");
        // Reading path 4 throws, so its album tag is never seen and its expected fields match
        // those of untagged path 3.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/4.mp3"),
                new IllegalArgumentException("unreadable"));
    }

    private static ReadableArray list(LaunchedApp app, boolean withCover) throws Exception {
        SongsCollection songs = app.module("SongsCollection");
        LaunchedApp.Calls ok = new LaunchedApp.Calls();
        if (withCover) {
            songs.getAllWithCover(new LaunchedApp.Calls(), ok);
        } else {
            songs.getAllWithoutCover(new LaunchedApp.Calls(), ok);
        }
        // Waits for the promise; the listing task may still be running after it resolves, which
        // the lines below wait out.
        List<Object> answer = ok.await();
        // Tasks run one after another, so this one runs once the listing task has returned.
        CountDownLatch returned = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(returned::countDown);
        returned.await();
        return (ReadableArray) answer.get(0);
    }

    private static List<String> fields(ReadableMap song) {
        String[] keys = {"id", "album", "album2", "author", "title", "genre", "cover", "duration", "path", "date"};
        // Every field is read as a string, in the order of the expected lists below.
        return Arrays.stream(keys).map(song::getString).toList();
    }

    @Test
    public void getAllWithoutCoverListsSongsWithPathsAndTheirTags() throws Exception {
        ReadableArray list = list(new LaunchedApp(true), false);

        // Four rows give three songs, because the row with an empty path is left out.
        assertEquals(3, list.size());
        // Tags win over the store: Song replaces Track 1 and the album tag fills both album
        // fields, while cover stays empty without covers.
        assertEquals(Arrays.asList("1", "Album", "Album", "Singer", "Song", "Pop", "", "1000", "/music/1.mp3", "2019"),
                fields(list.getMap(0)));
        // Untagged, album, album2 and author read unknown, while title and duration come from the
        // store.
        assertEquals(Arrays.asList("3", "unknown", "unknown", "unknown", "Track 3", "", "", "3000", "/music/3.mp3", ""),
                fields(list.getMap(1)));
        assertEquals(Arrays.asList("4", "unknown", "unknown", "unknown", "Track 4", "", "", "4000", "/music/4.mp3", ""),
                fields(list.getMap(2)));
        assertTrue(store.cursors.get(0).isClosed());
    }

    @Test
    public void getAllWithCoverCachesEmbeddedArtAsJpegOnce() throws Exception {
        // A real 4 by 4 PNG, so decoding succeeds and the cover is encoded again as a JPEG.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ShadowEmbeddedArtwork.addEmbeddedPicture("/music/1.mp3", png.toByteArray());
        // Three bytes that are no image, so this song gets an empty cover.
        ShadowEmbeddedArtwork.addEmbeddedPicture("/music/3.mp3", new byte[] {1, 2, 3});

        LaunchedApp app = new LaunchedApp(true);
        ReadableArray list = list(app, true);

        assertEquals(3, list.size());
        File jpeg = new File(app.activity.getExternalCacheDir(), "1.jpg");
        String cover = "file://" + jpeg.getPath();
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // JPEG files begin with FF D8. Bytes are signed, so each is masked first: 0xFF << 8 | 0xD8
        // gives 0xFFD8.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
        assertEquals(Arrays.asList("1", "Album", "Album", "Singer", "Song", "Pop", cover, "1000", "/music/1.mp3", "2019"),
                fields(list.getMap(0)));
        // With covers, the fallback is the store's artist, Band, instead of unknown.
        assertEquals(Arrays.asList("3", "Band", "Band", "Band", "Track 3", "", "", "3000", "/music/3.mp3", ""),
                fields(list.getMap(1)));
        assertEquals(Arrays.asList("4", "Band", "Band", "Band", "Track 4", "", "", "4000", "/music/4.mp3", ""),
                fields(list.getMap(2)));

        // Overwriting the file tests the second listing: it gives the same cover URI and leaves
        // the file as it is, so an existing file is not written again.
        Files.write(jpeg.toPath(), new byte[] {7});
        assertEquals(cover, list(app, true).getMap(0).getString("cover"));
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(jpeg.toPath()));
        assertTrue(store.cursors.stream().allMatch(Cursor::isClosed));
    }
}
