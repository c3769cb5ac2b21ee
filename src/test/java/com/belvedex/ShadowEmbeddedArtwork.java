package com.belvedex;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Device stand-in: the artwork embedded in the media files. Robolectric's own shadow has tags but
 * no embedded picture; this one gives the bytes added for a file's path.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowEmbeddedArtwork extends ShadowMediaMetadataRetriever {
    private static final Map<DataSource, byte[]> pictures = new HashMap<>();
    private DataSource source;

    public static void addEmbeddedPicture(String path, byte[] picture) {
        pictures.put(DataSource.toDataSource(path), picture);
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        super.setDataSource(dataSource);
        source = dataSource;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return pictures.get(source);
    }

    public static void clearEmbeddedPictures() {
        pictures.clear();
    }
}
