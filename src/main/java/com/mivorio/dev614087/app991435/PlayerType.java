/*
 * Holds a single constant, so a switch over it has only STREAM to handle.
 */
package com.mivorio.dev614087.app991435;

/**
 * How the pages' tracks are played: through the audio service as a stream.
 */
public enum PlayerType {
	STREAM
}
