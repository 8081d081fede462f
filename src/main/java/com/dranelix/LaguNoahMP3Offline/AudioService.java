package com.dranelix.LaguNoahMP3Offline;

/**
 * Stand-in: the app's player service is not part of this source. Only the two static hooks that
 * the playlist manager calls are here, and each just keeps the playlist it is handed.
 */
public class AudioService
{
    static volatile          Playlist        playlist              = null;

    static void onPlaylistLoaded(Playlist loadedPlaylist)
    {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist)
    {
        playlist = expandedPlaylist;
    }
}
