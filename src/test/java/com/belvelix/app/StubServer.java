package com.belvelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stub.ApiServer;

/**
 * Runs the server stand-in from stubs/ for one test, on a copy of stubs/data.json in a new folder.
 * The app reads the system property "server" once, so every test of this JVM uses one port.
 */
public class StubServer {
    /**
     * The port is fixed when the class loads and shared by every test in this JVM.
     */
    private static final int PORT = port();

    public final File dataFile;
    private final ApiServer server;

    private StubServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = new ApiServer(PORT, dataFile);
        server.start();
    }

    /** Starts the stand-in on the shipped data, changed first by edit. */
    public static StubServer start(Consumer<JsonObject> edit) throws IOException {
        // The path is relative to the working directory, so tests must run from the project root.
        JsonObject data = new Gson().fromJson(Files.readString(Paths.get("stubs/data.json")), JsonObject.class);
        edit.accept(data);
        // Each test gets a new temporary folder, so neither the written data nor the "uploads"
        // folder beside it carries over to the next test.
        File dataFile = new File(Files.createTempDirectory("stub").toFile(), "data.json");
        Files.writeString(dataFile.toPath(), data.toString());
        return new StubServer(dataFile);
    }

    /** The stand-in's data as it wrote it last. */
    public JsonObject data() {
        try {
            return new Gson().fromJson(Files.readString(dataFile.toPath()), JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop();
    }

    /** Stops the stand-in and answers every request on its port with status 500 and no body. */
    public Failing failing() throws IOException {
        stop();
        return new Failing();
    }

    /** Fails every request until restore starts the stand-in again on the same data file. */
    public class Failing {
        private final AtomicInteger answered = new AtomicInteger();
        /**
         * This binds the port that stop just freed, so the app's requests now reach this server.
         */
        private final HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);

        private Failing() throws IOException {
            failing.createContext("/", exchange -> {
                // A length of -1 means no response body.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                // The counter is bumped only after the answer is sent and closed.
                answered.incrementAndGet();
            });
            failing.start();
        }

        /** Waits until it has failed that many requests and the app has had their answers. */
        public StubServer restore(int requests) throws Exception {
            waitFor(() -> answered.get() == requests);
            // The sleep lets the app's network threads post the failures. The idle then runs those
            // posts on the main looper before the check.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            failing.stop(0);
            // The new server rereads the data file, which the failed requests never changed.
            return new StubServer(dataFile);
        }
    }

    /** Idles the main looper until done holds (the server's answers are posted to it). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The wait is at most 500 rounds of 20 ms, about 10 s, before the AssertionError.
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static int port() {
        String server = System.getProperty("server");
        if (server == null) {
            // Port 0 takes a free port. The socket is closed before the server binds that port,
            // and the property is set so the app reads the same value.
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("server", "http://127.0.0.1:" + socket.getLocalPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server = System.getProperty("server");
        }
        // Only the digits after the last colon are used, so the value must end in ":port" with no
        // path after it.
        return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
    }
}
