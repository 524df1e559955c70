package com.jalnezo.kidskaraokelib.engine.song;

/**
 * A song of the player; the import app only holds them (see Songs).
 */
public class Song {
}
