/*
 * Runs the app once and prints what it answers: the launch log, the scan's name list with the
 * paired speaker, and the song list, where only Morning has tags.
 */
package com.belvedex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import com.quavoto.react.SongsCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The app's start (mvn test -Dtest=StartApp): launches MainActivity on a device with one paired
 * speaker and two songs, then plays the JavaScript side once and prints what the modules answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Log output goes to the console only during launch, so ReactActivity's Running line shows
        // before logging is silenced again.
        ShadowLog.stream = System.out;
        LaunchedApp.songs(
                new Object[] {1, "Morning", "The Band", "/music/morning.mp3", "215000"},
                new Object[] {2, "Evening", "The Band", "/music/evening.mp3", "187000"});
        ShadowMediaMetadataRetriever.addMetadata("/music/morning.mp3", METADATA_KEY_ALBUM, "Daybreak");
        ShadowMediaMetadataRetriever.addMetadata("/music/morning.mp3", METADATA_KEY_ARTIST, "The Singer");
        LaunchedApp app = new LaunchedApp(true);
        app.device("00:11:22:33:44:55", "Living Room Speaker", true);
        ShadowLog.stream = null;

        A2dpConnector a2dp = app.module("A2dpConnector");
        // A lambda serves as the callback, and the scan answers when the finish broadcast below
        // arrives.
        a2dp.scanForDevices(args -> System.out.print("scanForDevices: " + args[0]));
        app.discoveryFinished();

        SongsCollection songs = app.module("SongsCollection");
        LaunchedApp.Calls ok = new LaunchedApp.Calls();
        songs.getAllWithoutCover(args -> System.out.println("error: " + args[0]), ok);
        // await is needed because the listing answers from a background task.
        System.out.println("getAllWithoutCover: " + ok.await().get(0));
    }
}
