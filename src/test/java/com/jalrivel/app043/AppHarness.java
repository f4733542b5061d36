package com.jalrivel.app043;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's services under Robolectric the way the system would: the bound services are
 * created up front so that bindService connects the screens to the real instances, every started
 * service intent is delivered to its service's onStartCommand, IntentService workers are waited
 * for, and a service that stopped itself is destroyed. AsyncTasks run inline on the calling thread.
 * Close it at the end of a test: it clears the app's static state and stops the web server.
 */
final class AppHarness implements Closeable {
  final Application app = RuntimeEnvironment.getApplication();
  final WebServer web;
  private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

  AppHarness() throws IOException {
    clearStatics();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // A device has its storage mounted; Robolectric's starts out removed.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    web = new WebServer();
    // The cache service first: the player binds to it as it is created.
    bindable(AudioCacheService.class, "com.jalrivel.app043.AudioCache.action.START");
    bindable(AudioService.class, "com.jalrivel.app043.audio.action.START",
        "com.jalrivel.app043.audio.action.PLAY");
  }

  /** Lets the screens bind to the service with the intents they use. */
  private void bindable(Class<? extends Service> cls, String... actions) {
    Service service = service(cls);
    for (String action : actions) {
      Intent intent = new Intent(action, null, app, cls);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
          new ComponentName(app, cls), service.onBind(intent));
    }
  }

  /** The running instance of a service, created as the system creates it on first use. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> cls) {
    ServiceController<? extends Service> controller = services.get(cls);
    if (controller == null) {
      controller = ServiceController.of(newInstance(cls), new Intent(app, cls)).create();
      services.put(cls, controller);
    }
    return (T) controller.get();
  }

  private static <T> T newInstance(Class<T> cls) {
    try {
      return cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Hands each started service intent to its service's onStartCommand, without waiting. */
  boolean deliverStarted() {
    boolean delivered = false;
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      try {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        service(cls.asSubclass(Service.class));
        int startId = lastStartIds.getOrDefault(cls, 0) + 1;
        lastStartIds.put(cls, startId);
        services.get(cls).withIntent(intent).startCommand(0, startId);
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      delivered = true;
    }
    return delivered;
  }

  /**
   * Runs the main looper, delivers started services and waits for the services' worker threads,
   * until nothing is left to do. Delayed main-looper tasks stay queued: advance the clock for them.
   */
  void settle() {
    Looper main = Looper.getMainLooper();
    for (int round = 0; round < 200; round++) {
      shadowOf(main).idle();
      boolean busy = deliverStarted();
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        ShadowLooper shadow = shadowOf(looper);
        if (looper != main && looper.getThread().isAlive() && !shadow.isIdle()) {
          shadow.idle();
          busy = true;
        }
      }
      busy |= destroyStopped();
      if (!busy && shadowOf(main).isIdle()) {
        return;
      }
    }
    throw new AssertionError("the app never settled");
  }

  /** Advances the clock by the given time in steps, settling after each. */
  void advance(long millis) {
    for (long done = 0; done < millis; done += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
      settle();
    }
  }

  /** Destroys the started services that stopped themselves after their last request, as the system does. */
  private boolean destroyStopped() {
    boolean destroyed = false;
    for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
      if (cls == AudioService.class || cls == AudioCacheService.class) {
        continue;
      }
      ShadowService shadow = shadowOf(services.get(cls).get());
      int stopId = shadow.getStopSelfId();
      if (shadow.isStoppedBySelf() && (stopId == 0 || stopId >= lastStartIds.getOrDefault(cls, 0))) {
        services.remove(cls).destroy();
        destroyed = true;
      }
    }
    return destroyed;
  }

  @Override
  public void close() {
    web.close();
    for (ServiceController<? extends Service> controller : services.values()) {
      controller.destroy();
    }
    services.clear();
    clearStatics();
  }

  /**
   * The app keeps state in static fields, which outlive a test in Robolectric's sandbox: the
   * playlist manager's playlist, the cache service's maps and the local broadcast manager bound to
   * the last test's application.
   */
  private static void clearStatics() {
    Podcast33077_PlaylistManager.setCurrentPlaylist(null);
    clearStatic(AudioCacheService.class, "cacheMaps");
    clearStatic(LocalBroadcastManager.class, "mInstance");
  }

  private static void clearStatic(Class<?> cls, String name) {
    try {
      Field field = cls.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** An RSS feed of audio/mpeg episodes, given as title and enclosure URL pairs. */
  static String feed(String... titlesAndUrls) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
        + "<title>Test podcast</title>");
    for (int i = 0; i + 1 < titlesAndUrls.length; i += 2) {
      xml.append("<item><title>").append(titlesAndUrls[i]).append("</title>")
          .append("<description>About ").append(titlesAndUrls[i]).append("</description>")
          .append("<pubDate>Tue, 10 Jun 2025 04:00:00 GMT</pubDate>")
          .append("<itunes:author>Host</itunes:author><itunes:duration>1:05</itunes:duration>")
          .append("<enclosure url=\"").append(titlesAndUrls[i + 1])
          .append("\" length=\"1000\" type=\"audio/mpeg\"/></item>");
    }
    return xml.append("</channel></rss>").toString();
  }

  /**
   * A web server on this machine. The app reaches it through the JVM's http.proxyHost and
   * http.proxyPort, whatever the host in a URL, so the shipped feed address is served here too.
   */
  static final class WebServer implements Closeable {
    private final HttpServer server;
    private final Map<String, Response> responses = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();

    private static final class Response {
      int status;
      String type;
      byte[] body;
      CountDownLatch gate;
    }

    WebServer() throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", this::handle);
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Answers requests for path (e.g. "/feed.xml") with this status, content type and body. */
    void serve(String path, int status, String type, byte[] body) {
      serve(path, status, type, body, null);
    }

    void serve(String path, int status, String type, String body) {
      serve(path, status, type, body.getBytes(StandardCharsets.UTF_8), null);
    }

    /** As serve, but sends only the first half of the body until the gate opens. */
    synchronized void serve(String path, int status, String type, byte[] body, CountDownLatch gate) {
      Response response = new Response();
      response.status = status;
      response.type = type;
      response.body = body;
      response.gate = gate;
      responses.put(path, response);
    }

    synchronized int hits(String path) {
      return hits.getOrDefault(path, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      Response response;
      synchronized (this) {
        hits.put(path, hits.getOrDefault(path, 0) + 1);
        response = responses.get(path);
      }
      if (response == null) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", response.type);
      exchange.sendResponseHeaders(response.status, response.body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        int half = response.gate == null ? response.body.length : response.body.length / 2;
        out.write(response.body, 0, half);
        if (response.gate != null) {
          out.flush();
          response.gate.await(20, TimeUnit.SECONDS);
        }
        out.write(response.body, half, response.body.length - half);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (IOException e) {
        // the app closed the connection, e.g. a cancelled download
      }
      exchange.close();
    }

    @Override
    public void close() {
      server.stop(0);
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
  }
}
