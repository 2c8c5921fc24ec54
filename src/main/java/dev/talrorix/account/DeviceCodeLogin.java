package dev.talrorix.account;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lenni0451.commons.httpclient.HttpClient;
import net.lenni0451.commons.httpclient.exceptions.HttpRequestException;
import net.raphimc.minecraftauth.msa.exception.MsaRequestException;
import net.raphimc.minecraftauth.msa.model.MsaApplicationConfig;
import net.raphimc.minecraftauth.msa.model.MsaDeviceCode;
import net.raphimc.minecraftauth.msa.model.MsaToken;
import net.raphimc.minecraftauth.msa.request.MsaDeviceCodeRequest;
import net.raphimc.minecraftauth.msa.request.MsaDeviceCodeTokenRequest;

/**
 * Microsoft's device-code sign-in, polled by hand so that a lost connection does not end it.
 *
 * <p>While waiting for the user to enter their code, three different things are treated as
 * three different things:
 *
 * <ul>
 *   <li><b>the user hasn't finished yet</b> ({@code authorization_pending}, {@code slow_down}) —
 *       the reason there is a poll at all;
 *   <li><b>Microsoft tells us to stop</b> ({@code access_denied}, {@code expired_token}, and
 *       anything unrecognised) — there is nothing to retry toward;
 *   <li><b>we could not reach Microsoft</b> — a transient network failure, or Microsoft's own
 *       {@code temporarily_unavailable} / {@code server_error}. Keep the device code, keep waiting,
 *       tell the user.
 * </ul>
 *
 * <p>The first keeps polling. The second fails the attempt the moment it happens. The third waits
 * it out with a growing pause.
 */
final class DeviceCodeLogin {
    /** Microsoft's {@code slow_down} asks for a five-second pause on top of the current interval. */
    static final long SLOW_DOWN_MS = 5000L;

    /** Microsoft is presumed to want at least this much between attempts (the field can be 0). */
    private static final long MIN_INTERVAL_MS = 1000L;

    /** A sleeping laptop can be off the network for a while; keep the code, wait it out. */
    private static final long MAX_NETWORK_WAIT_MS = 30_000L;

    /** The OAuth error code Microsoft named in a raw response body. */
    private static final Pattern OAUTH_ERROR = Pattern.compile("\"error\"\\s*:\\s*\"([a-z_]+)\"");

    private final HttpClient http;
    private final MsaApplicationConfig app;
    private final Sleeper sleeper;

    /** Sleeps the calling thread. An injectable seam, so the wait is observable without waiting. */
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    DeviceCodeLogin(HttpClient http, MsaApplicationConfig app) {
        this(http, app, Thread::sleep);
    }

    DeviceCodeLogin(HttpClient http, MsaApplicationConfig app, Sleeper sleeper) {
        this.http = http;
        this.app = app;
        this.sleeper = sleeper;
    }

    MsaDeviceCode requestCode() throws IOException {
        return http.executeAndHandle(new MsaDeviceCodeRequest(this.app));
    }

    /**
     * Polls until the user signs in, the code expires, or the deadline passes. A cancelled sign-in
     * surfaces as {@link InterruptedException}; an expired one as {@link TimeoutException}.
     *
     * <p>The interval grows with every {@code slow_down}, so a service that asks politely is
     * answered politely for the rest of the sign-in as well.
     */
    MsaToken poll(MsaDeviceCode code, long deadlineMs, Consumer<AccountManager.LoginStep> onStep) throws IOException, InterruptedException, TimeoutException {
        // Floor on the interval. Example: a code interval of 0 polls every 1000 ms, and one of
        // 5000 stays 5000.
        long interval = Math.max(MIN_INTERVAL_MS, code.getIntervalMs());
        int networkFailures = 0;
        // Expiry of the code and the caller's deadline both end the loop, whichever comes first,
        // in the TimeoutException below.
        while (!code.isExpired() && System.currentTimeMillis() < deadlineMs) {
            // Checked before each request so a cancel that lands between sleeps stops the poll
            // before another call to Microsoft.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Sign-in cancelled");
            }
            // The default pause is the current interval; the slow_down and network branches
            // replace it.
            long wait = interval;
            try {
                MsaToken token = this.http.executeAndHandle(new MsaDeviceCodeTokenRequest(this.app, code));
                // Retries are only counted once the sign-in succeeds; a failed poll records none.
                if (networkFailures > 0) {
                    DebugStats.add("net.auth.pollRetries", networkFailures);
                }
                return token;
            } catch (IOException e) {
                String oauthError = oauthError(e);
                // These two codes come from Microsoft but are waited out like a dropped
                // connection, not treated as a refusal.
                boolean unavailable = "temporarily_unavailable".equals(oauthError) || "server_error".equals(oauthError);

                // The increase is kept for the rest of the poll. Example: 5000 becomes 10000, then
                // 15000.
                if ("slow_down".equals(oauthError)) {
                    interval += SLOW_DOWN_MS;
                    wait = interval;
                } else if (oauthError != null && !unavailable
                        // "authorization_pending" is the common case and isn't worth logging.
                        && !"authorization_pending".equals(oauthError)) {
                    // Microsoft refused; there is nothing to retry toward.
                    throw e;
                } else if (oauthError != null && !unavailable) {
                    // "authorization_pending": the user hasn't signed in yet, which is the reason
                    // there is a poll at all. Nothing to log, nothing for the failure counter.
                } else if (XboxErrors.isCancellation(e)) {
                    // The request was cancelled, so the sign-in is too.
                    throw new InterruptedException("Sign-in cancelled");
                } else if (oauthError != null || XboxErrors.isTransient(e)) {
                    // Microsoft is temporarily unavailable or the connection went away. The device
                    // code is still valid and so is the user, so this is not a failed sign-in:
                    // keep waiting, backing off with each failure.
                    networkFailures++;
                    // Linear backoff capped at 30 s. With a 5000 ms interval, failures 1, 2 and 6
                    // wait 5000, 10000 and 30000 ms; from the sixth on, the multiplier stays 6.
                    // networkFailures is never reset here, so the multiplier carries over later
                    // outages.
                    wait = Math.min(MAX_NETWORK_WAIT_MS, interval * Math.min(networkFailures, 6));

                    // Since the counter never resets, only the first outage of the whole sign-in
                    // is logged and reported as RETRYING.
                    if (networkFailures == 1) {
                        Talrorix.LOG.info("Lost the connection to Microsoft while waiting for the sign-in ({}); still waiting", e.toString());
                        onStep.accept(LoginSteps.RETRYING);
                    }
                } else {
                    // No Microsoft error and no transient network failure: give up.
                    throw e;
                }
            }
            // Reached only when the loop continues. An interrupt during the sleep ends the poll
            // with InterruptedException.
            this.sleeper.sleep(wait);
        }
        throw new TimeoutException("The sign-in code expired");
    }

    /**
     * The {@code error} code Microsoft named for a failed call: taken from an {@link
     * MsaRequestException} directly (empty if it has none), otherwise read from the raw response
     * body of an {@link HttpRequestException}. {@code null} if no code can be found.
     */
    static String oauthError(IOException error) {
        // "" rather than null, so a Microsoft error without a code is still non-null and poll
        // rethrows it as a refusal.
        if (error instanceof MsaRequestException msa) {
            return msa.getError() == null ? "" : msa.getError();
        }
        // Anything that isn't an HttpRequestException with a response body has no code to find.
        if (!(error instanceof HttpRequestException http)
                || http.getResponse() == null
                || http.getResponse().getContent() == null) {
            return null;
        }
        try {
            // Takes the first "error" field whose value is lowercase letters and underscores.
            // Example: {"error":"slow_down"} gives slow_down. An unreadable body gives null.
            Matcher matcher = OAUTH_ERROR.matcher(http.getResponse().getContent().getAsString());
            return matcher.find() ? matcher.group(1) : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
