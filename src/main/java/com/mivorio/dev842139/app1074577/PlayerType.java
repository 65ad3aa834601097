package com.mivorio.dev842139.app1074577;

/**
 * How the pages play their tracks: through the streaming AudioService.
 */
public enum PlayerType {
    STREAM
}
