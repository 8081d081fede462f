package com.dranelix.LaguNoahMP3Offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and name, the four strings the player keeps with it, and its tracks.
 * PlaylistStore reads and writes one as an app-private file; PlaylistExpander builds one from the
 * bundled track arrays.
 */
public class Playlist
{

    public static class Track
    {
        public final             String          file;
        public final             String          title;
        public final             String          description;
        public final             String          trackType;

        public Track(String file, String title, String description, String trackType)
        {
            this.file        = file;
            this.title       = title;
            this.description = description;
            this.trackType   = trackType;
        }
    }

    public final                 String          id;
    public final                 String          name;
    public final                 String          settings;
    public final                 String          metadata;
    public final                 String          options;
    public final                 String          attributes;
    public final                 List<Track>     tracks;

    private Playlist(String id, String name, String settings, String metadata, String options, String attributes, List<Track> tracks)
    {
        this.id         = id;
        this.name       = name;
        this.settings   = settings;
        this.metadata   = metadata;
        this.options    = options;
        this.attributes = attributes;
        this.tracks     = Collections.unmodifiableList(new ArrayList<Track>(tracks));
    }

    /**
     * Builds the playlist that the store has loaded. The context and flags are not needed for
     * that.
     */
    public Playlist(PlaylistStore store, Context context, byte flags)
    {
        this(store.playlist.id, store.playlist.name, store.playlist.settings, store.playlist.metadata,
             store.playlist.options, store.playlist.attributes, store.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a given name, together with
     * the time it was saved.
     */
    public static class PlaylistStore
    {
        public enum LoadStatus
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        // The manager sets CANCELLED from the main thread while load runs on its worker thread.
        volatile                 LoadStatus      status                = LoadStatus.PENDING;
        // When the loaded file was saved, in milliseconds since the epoch.
                                 long            timestamp             = 0L;
        private                  Playlist        playlist              = null;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return LoadStatus.CANCELLED == status;
        }

        /**
         * Throws FileNotFoundException when the file is missing. A file that is not a playlist
         * leaves the status FAILED without throwing.
         */
        void load(Context context, String filename) throws IOException
        {
            setStatus(LoadStatus.RUNNING);
            File            file       = context.getFileStreamPath(filename);
            byte[]          data       = new byte[(int) file.length()];
            DataInputStream in         = new DataInputStream(new FileInputStream(file));
            try
            {
                in.readFully(data);
            }
            finally
            {
                in.close();
            }
            try
            {
                JSONObject  object     = new JSONObject(new String(data, "UTF-8"));
                JSONArray   array      = object.getJSONArray("tracks");
                List<Track> tracks     = new ArrayList<Track>();
                for (int i = 0; i < array.length(); ++i)
                {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                                         track.optString("description", null), track.optString("trackType", null)));
                }
                playlist  = new Playlist(object.optString("id", null), object.optString("name", null),
                                         object.optString("settings", null), object.optString("metadata", null),
                                         object.optString("options", null), object.optString("attributes", null), tracks);
                timestamp = object.getLong("timestamp");
                setStatus(LoadStatus.FINISHED);
            }
            catch (JSONException ex)
            {
                setStatus(LoadStatus.FAILED);
            }
        }

        /**
         * Writes the playlist this store was made with, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException
        {
            setStatus(LoadStatus.RUNNING);
            timestamp = System.currentTimeMillis();
            JSONObject  object     = new JSONObject();
            try
            {
                JSONArray  array    = new JSONArray();
                for (Track track : playlist.tracks)
                {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                                              .put("description", track.description).put("trackType", track.trackType));
                }
                object.put("id", playlist.id).put("name", playlist.name).put("settings", playlist.settings)
                      .put("metadata", playlist.metadata).put("options", playlist.options)
                      .put("attributes", playlist.attributes).put("timestamp", timestamp).put("tracks", array);
            }
            catch (JSONException ex)
            {
                throw new IOException(ex);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(object.toString().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
            setStatus(LoadStatus.FINISHED);
        }

        // A cancel is never overwritten.
        private synchronized void setStatus(LoadStatus newStatus)
        {
            if (!isCancelled())
            {
                status = newStatus;
            }
        }
    }

    /**
     * Builds a playlist with a given id and name from track arrays, one track an index.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderStatus
        {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        volatile                 ExpanderStatus  status                = ExpanderStatus.PENDING;
                                 String          settings              = null;
                                 String          metadata              = null;
                                 String          options               = null;
                                 String          attributes            = null;
        private final            String          id;
        private final            String          name;
        private final            List<Track>     tracks                = new ArrayList<Track>();

        public PlaylistExpander(String id, String name)
        {
            this.id   = id;
            this.name = name;
        }

        synchronized void cancel()
        {
            status = ExpanderStatus.CANCELLED;
        }

        boolean isCancelled()
        {
            return ExpanderStatus.CANCELLED == status;
        }

        /**
         * Adds one track for each index of files; it stops adding once cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            setStatus(ExpanderStatus.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); ++i)
            {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build()
        {
            setStatus(ExpanderStatus.FINISHED);
            return new Playlist(id, name, settings, metadata, options, attributes, tracks);
        }

        private synchronized void setStatus(ExpanderStatus newStatus)
        {
            if (!isCancelled())
            {
                status = newStatus;
            }
        }
    }
}
