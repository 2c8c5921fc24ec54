package dev.talrorix.social;

import dev.talrorix.Talrorix;
import dev.talrorix.account.XboxCredentials;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/** The Realms service's HTTP stack. It sends through the {@link XboxHttp} client and
 * adds the Realms authorization, the client version and the user agent to each call. */
public final class RealmsHttp {

    /** The user agent every Realms request carries. */
    static final String USER_AGENT = "MCPE/UWP";

    /** The largest Realms body accepted, in characters. */
    private static final int MAX_BODY_CHARS = 1024 * 1024;

    private final XboxHttp xbox;

    public RealmsHttp(XboxHttp xbox) {
        this.xbox = xbox;
    }

    /** One Realms call: the verb, the product host URL, the client version, the accepted
     * type and the optional JSON body. The common headers are added where the request is
     * sent. */
    public record Call(String method, URI prod, String clientVersion, String accept, String body) {
        static Call get(URI prod, String clientVersion) {
            return new Call("GET", prod, clientVersion, "application/json", null);
        }

    }

    /** The service's answer: the status, the headers and the body, still raw – what a
     * status means is left to the caller. */
    public record Answer(int status, HttpHeaders headers, String body) {

        public boolean ok() {
            // Any 2xx status counts as success; 200 and 204 both pass, while 301 and 404 do not.
            return status / 100 == 2;
        }

        public String header(String name) {
            return headers.firstValue(name).orElse(null);
        }

        public long retryAfterMs() {
            // The current time is passed in so that a date-form Retry-After can be turned into a
            // span from now.
            return XboxHttp.retryAfter(header("Retry-After"), System.currentTimeMillis());
        }

        /** A failed answer as the call-site error, carrying the answer's own
         * {@code Retry-After}. */
        public RealmsException failure(String what) {
            return RealmsException.of(status, body, retryAfterMs(), what);
        }
    }

    /**
     * Send one Realms call.
     *
     * <p>A 401 invalidates the Realms credentials and the call is signed and sent once
     * more; a second 401 is thrown. A 429 holds the Realms bucket for the answer's
     * {@code Retry-After} (or a default span where it has none) and is thrown.
     */
    public Answer send(XboxCredentials credentials, RateBudget budget, Call call) throws IOException {
        Answer answer = attempt(credentials, budget, call);
        // Only one retry is made. attempt reads the authorization afresh, so the second send
        // carries credentials signed again after the invalidation. The retry also takes a second
        // slot from the budget.
        if (answer.status() == 401) {
            DebugStats.inc("social.realms.http.unauthorized");
            credentials.invalidateRealms();
            answer = attempt(credentials, budget, call);
            if (answer.status() == 401) {
                throw answer.failure("The Realms service refused the sign-in twice; a request");
            }
        }
        if (answer.status() == 429) {
            long now = System.currentTimeMillis();
            // The hold is absolute: at now = 1,000 with a 5,000 ms span, the bucket is held until
            // 6,000.
            long waitMs = answer.retryAfterMs();
            // A 429 without a span still holds the bucket.
            if (waitMs <= 0) waitMs = XboxHttp.DEFAULT_RETRY_AFTER_MS;
            budget.hold(RateBudget.Bucket.REALMS, now + waitMs);
            DebugStats.inc("social.realms.http.throttled");
            // The exception carries the span, not the absolute time, so callers see how long to
            // wait.
            throw RealmsException.of(429, answer.body(), waitMs,
                    "A Realms request");
        }
        return answer;
    }

    /**
     * One signed send at the call's product host, after taking a slot from the Realms
     * rate budget.
     */
    private Answer attempt(XboxCredentials credentials, RateBudget budget, Call call) throws IOException {
        URI target = xbox.target(credentials, call.prod());
        // The budget is checked before anything goes out. A spent budget throws as a 429 with the
        // wait, without holding the bucket.
        long waitMs = budget.tryAcquire(RateBudget.Bucket.REALMS);
        if (waitMs > 0) {
            DebugStats.inc("social.realms.http.budgetWaits");
            throw new RealmsException(429, -1, null, null, waitMs, "The Realms rate budget is spent", null);
        }
        // This is read on every attempt, which is why the 401 retry in send picks up the renewed
        // sign-in.
        String authorization = credentials.realmsAuthorization();
        HttpRequest.Builder request = HttpRequest.newBuilder(target)
                .timeout(XboxHttp.REQUEST_TIMEOUT)
                .header("Authorization", authorization)
                .header("Client-Version", call.clientVersion())
                .header("User-Agent", USER_AGENT)
                .header("Accept", call.accept())
                .header("Accept-Language", xbox.acceptLanguage());
        if (call.body() != null) {
            request.header("Content-Type", "application/json");
            request.method(call.method(), HttpRequest.BodyPublishers.ofString(call.body(), StandardCharsets.UTF_8));
        } else {
            request.method(call.method(), HttpRequest.BodyPublishers.noBody());
        }

        long started = System.nanoTime();
        HttpResponse<String> response;
        try {
            response = xbox.client().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before the interruption is rethrown as an
            // IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the Realms service");
        } catch (IOException exception) {
            DebugStats.inc("social.realms.http.noAnswer");
            // Status 0 marks a call that got no HTTP answer at all, as distinct from any real
            // status.
            throw new RealmsException(RealmsException.NO_ANSWER, -1, null, null, 0,
                    "No answer from the Realms service: " + exception.getClass().getSimpleName(), exception);
        }
        DebugStats.inc("social.realms.http.requests");
        String body = response.body();
        // The limit is in characters and checked after the whole body has been read. An oversized
        // body fails even on a 2xx.
        if (body != null && body.length() > MAX_BODY_CHARS) {
            throw new IOException("The Realms service answered with an oversized body");
        }
        Talrorix.LOG.debug("Realms {} -> {} in {} ms", call.method(), response.statusCode(),
                (System.nanoTime() - started) / 1_000_000);
        return new Answer(response.statusCode(), response.headers(), body);
    }
}
