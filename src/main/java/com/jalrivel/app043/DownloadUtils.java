package com.jalrivel.app043;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader: open a connection that follows redirects and fails on an
 * error status, check its content type, and stream its body to a file with progress reports.
 */
public final class DownloadUtils {

  private static final int MAX_REDIRECTS = 5;

  private DownloadUtils() {
  }

  /** Told of a transfer's size and progress; onProgress returns true to cancel it. */
  public interface ProgressCallback {
    /** How many bytes to read between progress reports. */
    int getBufferSize();

    void setTotalBytes(long total);

    boolean onProgress(long bytesRead);
  }

  /**
   * Connects to url, following up to MAX_REDIRECTS redirects, also between http and https, which
   * HttpURLConnection does not follow by itself. Sends accept (if not null) and the extra
   * headers (may be null). Throws an IOException for any final status other than 2xx.
   */
  public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
      int connectTimeoutMs, int readTimeoutMs) throws IOException {
    URL location = new URL(url);
    for (int redirects = 0; ; redirects++) {
      URLConnection opened = location.openConnection();
      if (!(opened instanceof HttpURLConnection)) {
        throw new IOException("Not an HTTP address: " + location);
      }
      HttpURLConnection connection = (HttpURLConnection) opened;
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(connectTimeoutMs);
      connection.setReadTimeout(readTimeoutMs);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
      }
      int status = connection.getResponseCode();
      if (status >= 200 && status < 300) {
        return connection;
      }
      String message = "HTTP " + status + " " + connection.getResponseMessage() + ": " + location;
      String next = connection.getHeaderField("Location");
      connection.disconnect();
      if (status < 300 || status >= 400 || next == null) {
        throw new FileNotFoundException(message);
      }
      if (redirects == MAX_REDIRECTS) {
        throw new IOException("Too many redirects: " + url);
      }
      location = new URL(location, next);
    }
  }

  /** True when the response's media type (Content-Type without its parameters) is one of types. */
  public static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
    String type = connection.getContentType();
    if (type == null) {
      return false;
    }
    type = type.split(";", 2)[0].trim();
    for (String t : types) {
      if (type.equalsIgnoreCase(t.trim())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Streams the body to dest + ".part" and renames it to dest when complete, reporting the total
   * bytes read about every callback.getBufferSize() bytes and at the end. A cancel (onProgress
   * returning true) returns normally; on cancel or error the part file is deleted, so dest never
   * holds a partial download. Disconnects when done.
   */
  public static void downloadToFile(HttpURLConnection connection, File dest, ProgressCallback callback)
      throws IOException {
    File part = new File(dest.getPath() + ".part");
    InputStream in = null;
    OutputStream out = null;
    boolean complete = false;
    try {
      callback.setTotalBytes(connection.getContentLength());
      File dir = dest.getAbsoluteFile().getParentFile();
      if (dir != null) {
        dir.mkdirs();
      }
      in = connection.getInputStream();
      out = new FileOutputStream(part);
      byte[] buffer = new byte[8192];
      long total = 0;
      long nextReport = callback.getBufferSize();
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        total += read;
        if (total >= nextReport) {
          if (callback.onProgress(total)) {
            return;
          }
          nextReport = total + callback.getBufferSize();
        }
      }
      out.close();
      out = null;
      if (callback.onProgress(total)) {
        return;
      }
      if (!part.renameTo(dest) && !(dest.delete() && part.renameTo(dest))) {
        throw new IOException("Unable to write " + dest);
      }
      complete = true;
    } finally {
      close(in);
      close(out);
      if (!complete) {
        part.delete();
      }
      connection.disconnect();
    }
  }

  private static void close(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // nothing more to do with it
      }
    }
  }
}
