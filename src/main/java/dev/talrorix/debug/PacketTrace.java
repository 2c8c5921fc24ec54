/*
 * Records each typed Bedrock packet crossing the client boundary. record counts it in DebugStats
 * under a per-class key and, when a trace file is configured, formats it as one JSON line queued
 * to a background Writer. The writer is resolved lazily by writer(), which reads DebugProps.TRACE
 * once and caches the outcome, including "no trace", until reopen clears it. Login packets skip
 * toString and are summarized by loginText from the decoded client-data JWT payload. The Writer
 * thread keeps draining its queue to disk, waiting up to 50 ms when it is empty; flush and a
 * shutdown hook drain on demand.
 */
package dev.talrorix.debug;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.LoginPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receive/send boundary recorder for typed Bedrock packets.
 *
 * <p>Every packet is counted in {@link DebugStats}; when a trace file is configured, each packet
 * is also written as one JSON line. Non-login records use the packet's text, truncated; login
 * records use a safe shape with only the client-data claim names, the auth payload type and a
 * short digest of the nonce.</p>
 */
public final class PacketTrace {

    private static final Logger LOG = LoggerFactory.getLogger("Talrorix");
    /**
     * Read once at class initialization from talrorix.trace.maxText, default 2048; safeText cuts
     * packet text to this many characters.
     */
    private static final int MAX_TEXT = Integer.getInteger("talrorix.trace.maxText", 2048);
    /**
     * Built once per packet class: index 0 is the trace type, 1 the inbound counter, 2 the
     * outbound counter, so a class TextPacket yields "Text", "bedrock.in.Text" and
     * "bedrock.out.Text".
     */
    private static final ClassValue<String[]> KEYS = new ClassValue<>() {
        @Override
        protected String[] computeValue(Class<?> type) {
            String name = shortName(type);
            return new String[] { name, "bedrock.in." + name, "bedrock.out." + name };
        }
    };

    /**
     * A null writer means no trace file, a failed open, or not yet checked; writerChecked tells
     * these apart, and both are volatile for the unlocked fast path in writer().
     */
    private static volatile Writer writer;
    private static volatile boolean writerChecked;

    private PacketTrace() {
    }

    public static void inbound(BedrockPacket packet) {
        record(true, packet);
    }

    public static void outbound(BedrockPacket packet) {
        record(false, packet);
    }

    /** Writes a lifecycle event into the same file. */
    public static void event(String dir, String type, Object text) {
        // Goes through writer(), so an event may be what first opens the trace file.
        Writer w = writer();
        if (w != null) {
            w.offer(line(dir, type, String.valueOf(text)));
        }
    }

    public static boolean tracing() {
        return writer() != null;
    }

    /** Drains the queue so the file is complete on disk. */
    public static void flush() {
        // Reads the field directly rather than calling writer(), so flushing never opens a file.
        Writer w = writer;
        if (w != null) {
            w.drain();
        }
    }

    /** Closes the current writer so the next use re-reads {@link DebugProps#TRACE}. */
    static synchronized void reopen() {
        // Closing drains queued lines first; clearing writerChecked afterwards makes the next
        // writer() call re-read the property.
        if (writer != null) {
            writer.close();
        }
        writer = null;
        writerChecked = false;
    }

    private static void record(boolean in, BedrockPacket packet) {
        String[] keys = KEYS.get(packet.getClass());
        DebugStats.inc(in ? keys[1] : keys[2]);
        String text = null;
        // The nonce digest is noted even when tracing is off, and the login summary replaces
        // toString so the raw packet text is never written.
        if (packet instanceof LoginPacket login) {
            String nonce = clientDataClaim(login.getClientJwt(), "Nonce");
            DebugStats.note("testenv.loginNonce", nonce == null ? "none" : digest(nonce));
            text = loginText(login, nonce);
        }
        Writer w = writer();
        if (w != null) {
            w.offer(line(in ? "in" : "out", keys[0], text != null ? text : safeText(packet)));
        }
    }

    static String loginText(LoginPacket login, String nonce) {
        // A TreeSet sorts and deduplicates the claim names; only names are kept, never their
        // values.
        TreeSet<String> claims = new TreeSet<>();
        JsonObject payload = jwtPayload(login.getClientJwt());
        if (payload != null) {
            claims.addAll(payload.keySet());
        }
        String auth = login.getAuthPayload() == null ? "none"
                : login.getAuthPayload().getClass().getSimpleName();
        return "LoginPacket(protocolVersion=" + login.getProtocolVersion()
                + ", authPayload=" + auth + " (redacted)"
                + ", clientDataClaims=" + claims
                + ", nonce=" + (nonce == null ? "none" : digest(nonce)) + ")";
    }

    /** Reads one non-empty primitive claim of the client-data JWT payload, or {@code null}. */
    static String clientDataClaim(String jwt, String claim) {
        JsonObject payload = jwtPayload(jwt);
        // The pattern match also rejects an absent claim, since get returns null for it; objects,
        // arrays and empty strings all give null.
        if (payload != null && payload.get(claim) instanceof JsonElement v
                && v.isJsonPrimitive()) {
            String s = v.getAsString();
            return s.isEmpty() ? null : s;
        }
        return null;
    }

    private static JsonObject jwtPayload(String jwt) {
        if (jwt == null) {
            return null;
        }
        // The payload is the second dot-separated segment, base64url-decoded; any decode or parse
        // failure, or a non-object payload, yields null instead of throwing.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String digest(String value) {
        try {
            // Keeps the first 8 hex characters, four bytes of the SHA-256 hash, enough to compare
            // nonces across runs without recording the value.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash).substring(0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String shortName(Class<?> type) {
        String name = type.getSimpleName();
        // "LoginPacket" becomes "Login"; a class named exactly "Packet" stays whole because of the
        // length check.
        return name.endsWith("Packet") && name.length() > "Packet".length()
                ? name.substring(0, name.length() - "Packet".length()) : name;
    }

    private static String safeText(BedrockPacket packet) {
        String text;
        // A throwing toString is caught so one faulty packet cannot stop recording.
        try {
            text = packet.toString();
        } catch (RuntimeException e) {
            text = packet.getClass().getSimpleName() + " (toString failed: " + e + ")";
        }
        // With the default limit, a 5000-character string becomes its first 2048 characters
        // followed by "...(5000 chars)".
        return text.length() > MAX_TEXT
                ? text.substring(0, MAX_TEXT) + "...(" + text.length() + " chars)" : text;
    }

    private static String line(String dir, String type, String text) {
        var o = new JsonObject();
        // Epoch milliseconds taken when the line is formatted, not when it reaches disk.
        o.addProperty("t", System.currentTimeMillis());
        o.addProperty("dir", dir);
        o.addProperty("type", type);
        o.addProperty("text", text);
        return o.toString();
    }

    private static Writer writer() {
        // Once checked, reads skip the lock; the locked re-check lets only one thread open the
        // file. writerChecked is set even after a failed open, so it is not retried until reopen.
        if (writerChecked) {
            return writer;
        }
        synchronized (PacketTrace.class) {
            if (!writerChecked) {
                Path file = DebugProps.traceFile();
                if (file != null) {
                    try {
                        writer = new Writer(file);
                    } catch (IOException e) {
                        LOG.error("Talrorix packet trace {} cannot be opened", file, e);
                    }
                }
                writerChecked = true;
            }
            return writer;
        }
    }

    /** Bounded, lossy-but-counted writer so logging can never block the client. */
    private static final class Writer implements Runnable {

        /**
         * Holds up to 65,536 lines; offer never blocks, and a full queue or closed writer counts
         * the line as trace.dropped.
         */
        private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(65_536);
        private final BufferedWriter out;
        private final Thread thread;
        private volatile boolean closed;

        Writer(Path file) throws IOException {
            // A bare filename has no parent; the file is appended to, so earlier runs' lines are
            // kept.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            this.out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            this.thread = new Thread(this, "Talrorix packet trace");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            // The thread is a daemon, so this hook drains whatever is still queued when the JVM
            // exits.
            Runtime.getRuntime().addShutdownHook(new Thread(this::drain, "Talrorix packet trace flush"));
            LOG.info("Talrorix packet trace: {}", file);
        }

        void offer(String line) {
            if (closed || !queue.offer(line)) {
                DebugStats.inc("trace.dropped");
            }
        }

        synchronized void close() {
            // Must drain before setting closed, because drain returns immediately once closed is
            // true; the interrupt then ends the waiting thread.
            drain();
            closed = true;
            thread.interrupt();
            try {
                out.close();
            } catch (IOException ignored) {
                DebugStats.inc("trace.dropped");
            }
        }

        @Override
        public void run() {
            while (!closed) {
                // wait releases this monitor, so drain and close from other threads can run while
                // the thread sleeps.
                synchronized (this) {
                    if (queue.isEmpty()) {
                        try {
                            wait(50);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
                drain();
            }
        }

        private synchronized void drain() {
            if (closed) {
                return;
            }
            // drainTo takes what is queued now; lines offered during writing go to the next batch,
            // and each batch is flushed so the file stays current.
            List<String> batch = new ArrayList<>();
            queue.drainTo(batch);
            for (String line : batch) {
                write(line);
            }
            flush();
        }

        private synchronized void write(String line) {
            try {
                out.write(line);
                out.newLine();
            } catch (IOException e) {
                DebugStats.inc("trace.dropped");
            }
        }

        private synchronized void flush() {
            try {
                out.flush();
            } catch (IOException ignored) {
                DebugStats.inc("trace.dropped");
            }
        }
    }
}
