/*
 * Holds one reading of a stream server's status as final values. none() always returns one shared
 * instance, so callers such as RemoteInfoTask can compare against it with ==.
 */
package com.elravia.new_music_Lalgerino2019;

/**
 * The status of a live stream's server: whether it is on the air, its listeners, bitrate and
 * the song it plays.
 */
public class Result {
    /**
     * Built once. A Result made with the same values is still a different object, so only none()
     * itself counts as no status.
     */
    private static final Result NONE = new Result(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int listenerLimit;
    public final int maxListeners;
    public final int bitrate;
    private final String title;

    public Result(int currentListeners, int online, int peakListeners, int listenerLimit,
                  int maxListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.listenerLimit = listenerLimit;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * No status: the track is no stream, or its server could not be read.
     */
    public static Result none() {
        return NONE;
    }

    public String getTitle() {
        return title;
    }
}
