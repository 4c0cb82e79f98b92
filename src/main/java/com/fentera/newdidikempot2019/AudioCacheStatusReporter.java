package com.fentera.newdidikempot2019;

/**
 * The type under which the screens know AudioCacheService: the service that reports the state of
 * the audio cache through its broadcasts.
 */
public interface AudioCacheStatusReporter {
}
