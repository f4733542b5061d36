package com.jalrivel.app043;

/**
 * What Play does with a remote episode that is not downloaded yet: stream it, or download it and
 * play it when the download ends. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
  STREAM,
  DOWNLOAD
}
