package com.quavoto.react;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SongsCollection extends ReactContextBaseJavaModule {
    /**
     * Directory where cover JPEGs are written. It stays null when no context was given or neither
     * cache directory exists, and then getAllWithCover writes no files and returns empty covers.
     */
    private String mImageDirectory = null;
    private ArrayList<HashMap<String, String>> songsList = new ArrayList<>();

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static SongsCollection instance = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private SongsCollection(ReactApplicationContext reactContext) {
        super(reactContext);
        if (reactContext != null) {
            // getExternalCacheDir returns null when shared storage is unavailable, so the internal
            // cache directory is the fallback.
            File path = reactContext.getExternalCacheDir();
            if(path == null)
                path = reactContext.getCacheDir();
            if(path != null)
                mImageDirectory = path.getPath();
        }
    }

    /**
     * Only the context from the first call is kept. Later calls ignore their argument, so a null
     * context on the first call leaves mImageDirectory null for the life of the instance.
     */
    public static SongsCollection getInstance(ReactApplicationContext reactContext) {
        if (instance == null) {
            instance = new SongsCollection(reactContext);
        }
        return instance;
    }

    /**
     * Runs on an AsyncTask so the query and the per-file metadata reads stay off the calling
     * thread. successCallback gets the array once, after every row is processed. Nothing is
     * invoked when there is no current activity, the query returns null or the cursor is empty.
     */
    @ReactMethod
    public void getAllWithoutCover(final Callback errorCallback, final Callback successCallback){
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The activity is used only for its ContentResolver. Returning null here ends the
                // task without calling either callback.
                final Activity activity = getCurrentActivity();
                if (activity == null) {
                    return null;
                }
                final ContentResolver contentResolver = activity.getContentResolver();
                final Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // A null projection, selection and sort order fetch every column of every external
                // audio row, in the provider's default order.
                final Cursor songCursor = contentResolver.query(songUri, null, null, null, null);

                // moveToFirst is false on an empty cursor, so the do-while below never runs on a
                // cursor with no rows.
                if (songCursor != null && songCursor.moveToFirst()) {
                    WritableArray list = new WritableNativeArray();
                    // One retriever is reused for all rows. setDataSource rebinds it to each file,
                    // and it is released once after the loop.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    WritableMap song = new WritableNativeMap();
                    // These indexes are looked up once because they are the same for every row.
                    // DATA and DURATION are looked up inside the loop instead.
                    final int titleColumn = songCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                    final int idColumn = songCursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                    final int artistColumn = songCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);

                    do {
                        // Each row has its own try, so an exception on one row is logged and the
                        // loop moves on instead of losing the whole list.
                        try {
                            song = new WritableNativeMap();
                            long thisId = songCursor.getLong(idColumn);
                            String path = songCursor.getString(songCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                            String thisTitle = songCursor.getString(titleColumn);
                            String thisArtist = songCursor.getString(artistColumn);
                            String thisDuration = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                            // These defaults are what the row gets when the file cannot be read or
                            // a tag is missing.
                            String album = "unknown";
                            String author = "unknown";
                            String genre = "";
                            String date = "";

                            // Only rows whose path is exactly "" are left out. A null path passes
                            // this test; setDataSource then throws, the catch restores the
                            // defaults and the row is still added.
                            if(!"".equals(path)) {
                                try {
                                    mmr.setDataSource(path);
                                    album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                    author = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                    String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                    genre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                                    date = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                                    // A missing tag falls back to the default, but the title works
                                    // the other way: the file's title tag replaces the MediaStore
                                    // title only when it exists. For example, a file with no title
                                    // tag keeps its MediaStore title.
                                    if (album == null) {
                                        album = "unknown";
                                    }
                                    if (author == null) {
                                        author = "unknown";
                                    }
                                    if (title != null) {
                                        thisTitle = title;
                                    }
                                    if (genre == null) {
                                        genre = "";
                                    }
                                    if (date == null) {
                                        date = "";
                                    }
                                } catch (RuntimeException ex) {
                                    Log.d("SongsCollection", ex.toString());
                                    album = "unknown";
                                    author = "unknown";
                                    genre = "";
                                    date = "";
                                }catch (Exception ex) {
                                    Log.d("SongsCollection", "JSON Error! " + ex.getMessage());
                                    album = "unknown";
                                    author = "unknown";
                                    genre = "";
                                    date = "";
                                }

                                song.putString("id", String.valueOf(thisId));
                                song.putString("album", album);
                                // album2 always carries the same value as album.
                                song.putString("album2", album);
                                song.putString("author", author);
                                song.putString("title", thisTitle);
                                song.putString("genre", genre);
                                // This variant never extracts artwork, so the cover is always
                                // empty.
                                song.putString("cover", "");
                                song.putString("duration", thisDuration);
                                song.putString("path", path);
                                song.putString("date", date);
                                list.pushMap(song);
                            }
                        }catch (RuntimeException ex) {
                            Log.d("SongsCollection", ex.toString());
                        }catch (Exception ex) {
                            Log.d("SongsCollection", "JSON Error! " + ex.getMessage());
                        }
                    } while (songCursor.moveToNext());

                    // The callback runs on the background thread, once, with the rows that
                    // succeeded.
                    successCallback.invoke(list);
                    try { mmr.release(); } catch (IOException ignored) { }
                }
                // The cursor is closed whether or not it had rows.
                if (songCursor != null) songCursor.close();
                return null;
            }
        }).execute();
    }
    /**
     * Same flow as getAllWithoutCover, plus artwork caching. The defaults differ: album and author
     * start as the MediaStore artist rather than "unknown". On a failed read, any tags already
     * copied are kept instead of being reset.
     */
    @ReactMethod
    public void getAllWithCover(final Callback errorCallback, final Callback successCallback){
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final Activity activity = getCurrentActivity();
                if (activity == null) {
                    return null;
                }
                final ContentResolver contentResolver = activity.getContentResolver();
                final Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                final Cursor songCursor = contentResolver.query(songUri, null, null, null, null);

                if (songCursor != null && songCursor.moveToFirst()) {
                    WritableArray list = new WritableNativeArray();
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    WritableMap song = new WritableNativeMap();
                    final int titleColumn = songCursor.getColumnIndex
                            (MediaStore.Audio.AudioColumns.TITLE);
                    final int idColumn = songCursor.getColumnIndex
                            (MediaStore.Audio.AudioColumns._ID);
                    final int artistColumn = songCursor.getColumnIndex
                            (MediaStore.Audio.AudioColumns.ARTIST);

                    do {
                        try {
                            song = new WritableNativeMap();
                            long thisId = songCursor.getLong(idColumn);
                            String path = songCursor.getString(songCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                            String thisTitle = songCursor.getString(titleColumn);
                            String thisArtist = songCursor.getString(artistColumn);
                            String thisDuration = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                            // Album falls back to the artist column, so a file with no album tag
                            // reports its artist as the album.
                            String album = thisArtist;
                            String author = thisArtist;
                            String genre = "";
                            String date = "";

                            if (!"".equals(path)) {
                                byte[] art = null;

                                try {
                                    mmr.setDataSource(path);
                                    String extractedAlbum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                    String extractedAuthor = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                    String extractedTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                    String extractedGenre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                                    String extractedDate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                                    // Each extracted value replaces the MediaStore-based default
                                    // only when the tag exists, so a null tag never overwrites
                                    // anything.
                                    if (extractedAlbum != null) {
                                        album = extractedAlbum;
                                    }
                                    if (extractedAuthor != null) {
                                        author = extractedAuthor;
                                    }
                                    if (extractedTitle != null) {
                                        thisTitle = extractedTitle;
                                    }
                                    if (extractedGenre != null) {
                                        genre = extractedGenre;
                                    }
                                    if (extractedDate != null) {
                                        date = extractedDate;
                                    }

                                    // getEmbeddedPicture returns null when the file has no
                                    // picture. art also stays null when any earlier call in this
                                    // try throws.
                                    art = mmr.getEmbeddedPicture();
                                } catch (RuntimeException ex) {
                                    Log.d("SongsCollection", ex.toString());
                                } catch (Exception ex) {
                                    Log.d("SongsCollection", "JSON Error! " + ex.getMessage());
                                }
                                // Cache the embedded artwork as a JPEG named after the song id
                                String outPutFileNameStr = "";
                                // No artwork, or no cache directory, leaves outPutFileNameStr as
                                // "", which becomes an empty cover.
                                if (art != null) {
                                    int bufferLen = art.length;
                                    if (mImageDirectory != null) {
                                        // The file name comes only from the song id, so the same
                                        // id always maps to the same file. For example, id 42
                                        // becomes <cache>/42.jpg.
                                        outPutFileNameStr = mImageDirectory + "/" + thisId + ".jpg";
                                        File file = new File(outPutFileNameStr);
                                        // An existing file is reused without decoding again, and
                                        // its path stays in outPutFileNameStr so the cover still
                                        // points to it. Changed artwork for the same id is
                                        // therefore not picked up.
                                        if (!file.exists()) {
                                            Bitmap songImage = BitmapFactory
                                                    .decodeByteArray(art, 0, bufferLen);
                                            // decodeByteArray returns null for bytes it cannot
                                            // decode. In that case no file is written and the
                                            // cover is empty.
                                            if (songImage != null) {
                                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                // The image is always re-encoded as JPEG at quality
                                                // 60, whatever format was embedded, so the content
                                                // matches the .jpg name.
                                                songImage.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                                                byte[] byteArray = stream.toByteArray();
                                                FileOutputStream fos = null;
                                                try {
                                                    // Append mode is used, but the file did not exist a
                                                    // moment ago, so it is created and written from
                                                    // offset zero.
                                                    fos = new FileOutputStream(file, true);
                                                    fos.write(byteArray);
                                                    fos.flush();
                                                    fos.close();
                                                } catch (FileNotFoundException e) {
                                                    Log.e("SongsCollection", "file write failed:" + outPutFileNameStr + "," + e.toString());
                                                    outPutFileNameStr = "";
                                                } catch (IOException e) {
                                                    Log.e("SongsCollection", "file write failed:" + outPutFileNameStr + "," + e.toString());
                                                    outPutFileNameStr = "";
                                                } finally {
                                                    if (fos != null) {
                                                        fos.close();
                                                    }
                                                }
                                            } else {
                                                outPutFileNameStr = "";
                                            }
                                        }
                                    }
                                }

                                song.putString("id", String.valueOf(thisId));
                                song.putString("album", album);
                                song.putString("album2", album);
                                song.putString("author", author);
                                song.putString("title", thisTitle);
                                song.putString("genre", genre);
                                if(outPutFileNameStr == "")
                                    song.putString("cover", "");
                                else
                                    song.putString("cover", "file://" + outPutFileNameStr);
                                song.putString("duration", thisDuration);
                                song.putString("path", path);
                                song.putString("date", date);
                                list.pushMap(song);
                            }
                        } catch (RuntimeException ex) {
                            Log.d("SongsCollection", ex.toString());
                        } catch (Exception ex) {
                            Log.d("SongsCollection", "JSON Error! " + ex.getMessage());
                        }
                    } while (songCursor.moveToNext());

                    // This is invoked once per call, from the background thread.
                    successCallback.invoke(list);
                    // The retriever is released only after every row has been processed, because
                    // one instance serves the whole loop.
                    try { mmr.release(); } catch (IOException ignored) { }
                }
                if (songCursor != null) songCursor.close();
                return null;
            }
        }).execute();
    }

    /**
     * JavaScript looks the module up in NativeModules under this string.
     */
    @Override
    public String getName() {
        return "SongsCollection";
    }
}
