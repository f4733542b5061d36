package com.jalrivel.app043;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the /7.html page on the stream's host
 * and port holds one line "current listeners,status,peak,max,unique listeners,bitrate,song
 * title". A server that can't be reached or gives another page yields onBadHtml with the
 * stream's uri.
 */
class StreamMetadataTask extends MetadataTask<String> {
  StreamMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected StreamInfo doInBackground(String... uris) {
    String uri = uris[0];
    try {
      URL streamUrl = new URL(uri);
      URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
      // SHOUTcast servers send the status line only to a browser's user agent.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      String page;
      try {
        page = read(connection.getInputStream());
      } finally {
        connection.disconnect();
      }
      String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
      if (fields.length == 7) {
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = Html.fromHtml(fields[6].trim()).toString();
        return info;
      }
    } catch (IOException | NumberFormatException e) {
      // read as a page that isn't a status line
    }
    badHtml = uri;
    return null;
  }

  /** The page as text, up to 16 KB (the status line is far shorter). */
  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while (out.size() < 16384 && (n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toString("ISO-8859-1");
    } finally {
      in.close();
    }
  }
}
