/*
 * Holds one choice only, STREAM.
 */
package com.elravia.new_music_Lalgerino2019;

/**
 * How podcast episodes are played.
 */
public enum PlayerType {
    STREAM
}
