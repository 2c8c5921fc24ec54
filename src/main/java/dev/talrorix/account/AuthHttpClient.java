package dev.talrorix.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.bedrock.transport.ServiceEndpoints;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lenni0451.commons.httpclient.HttpClient;
import net.lenni0451.commons.httpclient.HttpResponse;
import net.lenni0451.commons.httpclient.constants.ContentTypes;
import net.lenni0451.commons.httpclient.handler.HttpResponseHandler;
import net.lenni0451.commons.httpclient.requests.HttpRequest;
import net.lenni0451.commons.httpclient.retry.RetryConfig;
import net.raphimc.minecraftauth.xbl.exception.XblRequestException;

/**
 * Minecraft Auth's HTTP client, with timeouts, no cookies, no redirects
 * and typed Xbox errors.
 */
final class AuthHttpClient extends HttpClient {

    /** Recovers XErr when an error body arrives without its header. */
    private static final Pattern XERR = Pattern.compile("\"XErr\"\\s*:\\s*\"?(\\d+)");

    /** Per-thread sink for the XSTS user claims, set by {@link #capturingXstsClaims}. */
    private static final ThreadLocal<Consumer<JsonObject>>
            XSTS_CLAIMS = new ThreadLocal<>();

    AuthHttpClient(String userAgent) {
        // Connects time out after 5 s and reads after 30 s.
        setConnectTimeout(5000);
        setReadTimeout(30000);
        // Credentials must not ride along in a stored session.
        setCookieManager(null);
        // A redirect would carry the bearer token off the endpoint it
        // was addressed to.
        setFollowRedirects(false);
        // No automatic retries.
        setRetryHandler(new RetryConfig(0, 50));
        setHeader("Accept", ContentTypes.APPLICATION_JSON.toString());
        setHeader("Accept-Language", "en-US,en");
        setHeader("User-Agent", userAgent);
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        // In dev mode only local targets may be contacted.
        if (ServiceEndpoints.dev()
                && !local(request)) {
            throw XboxErrors.devRouting();
        }
        return super.execute(request);
    }

    private static boolean local(HttpRequest request) {
        try {
            ServiceEndpoints.checkLocal(
                    request.getURL() == null ? null : request.getURL().toURI());
            return true;
        } catch (IOException | URISyntaxException e) {
            // A URL that is not a valid URI counts as not local and is refused in dev mode.
            return false;
        }
    }

    @Override
    public <R> R execute(HttpRequest request, HttpResponseHandler<R> responseHandler)
            throws IOException {
        // Goes through the single-argument execute, so the dev-mode check applies here too.
        HttpResponse response = execute(request);
        // Checked before the claims and the handler, so an Xbox error response reaches neither and
        // surfaces as a typed exception.
        checkXboxError(response);
        Consumer<JsonObject> claims = XSTS_CLAIMS.get();
        if (claims != null) {
            offerXstsClaims(response, claims);
        }
        return responseHandler.handle(response);
    }

    /**
     * Runs {@code call} with {@code sink} capturing the XSTS claims, and
     * restores the previous slot afterwards.
     */
    static <T> T capturingXstsClaims(Consumer<JsonObject> sink, AccountManager.IoCall<T> call)
            throws IOException {
        // The previous sink is restored afterwards so calls can nest. remove() is used when the
        // slot was empty, so no entry lingers on a reused thread.
        Consumer<JsonObject> previous = XSTS_CLAIMS.get();
        XSTS_CLAIMS.set(sink);
        try {
            return call.run();
        } finally {
            if (previous == null) {
                XSTS_CLAIMS.remove();
            } else {
                XSTS_CLAIMS.set(previous);
            }
        }
    }

    /**
     * Hands over the user-token claims of a successful XSTS exchange,
     * identified by the endpoint host.
     */
    private static void offerXstsClaims(HttpResponse response,
            Consumer<JsonObject> sink) {
        // The caller has already established the slot is occupied.
        if (response.getURL() == null
                || response.getStatusCode() / 100 != 2) {
            return;
        }
        // Exact host match: any other host, including other xboxlive.com subdomains, is ignored.
        if (!response.getURL().getHost().toLowerCase(Locale.ROOT)
                .equals("xsts.auth.xboxlive.com")) {
            return;
        }
        // A failed body read captures nothing rather than failing the request.
        JsonObject user;
        try {
            // An absent or empty body parses to something other than an object, so nothing is
            // captured.
            user = xstsUserClaims(response.getContent() == null ? ""
                    : response.getContent().getAsString());
        } catch (IOException e) {
            return;
        }
        if (user != null) {
            sink.accept(user);
        }
    }

    /** The first {@code DisplayClaims.xui[0]} of an XSTS body, when present. */
    static JsonObject xstsUserClaims(String body) {
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject() || !(root.getAsJsonObject().get("DisplayClaims")
                    instanceof JsonObject claims)) {
                return null;
            }
            if (!(claims.get("xui") instanceof JsonArray users) || users.isEmpty()) {
                return null;
            }
            return users.get(0) instanceof JsonObject user ? user : null;
        } catch (RuntimeException e) {
            // Any parse error yields null instead of failing the request.
            return null;
        }
    }

    /** Typed Xbox error detection for {@code xboxlive.com} hosts. */
    static void checkXboxError(HttpResponse response) throws IOException {
        String host =
                response.getURL() == null ? "" : response.getURL().getHost().toLowerCase(Locale.ROOT);
        // Applies to any host ending in xboxlive.com, such as user.auth.xboxlive.com.
        if (!host.endsWith("xboxlive.com")) {
            return;
        }

        // The X-Err header is read only for statuses of 300 and above. -1 means it is absent or
        // unparsable.
        long code = response.getStatusCode() >= 300
                ? response.getFirstHeader("X-Err").map(AuthHttpClient::parse).orElse(-1L)
                : -1;
        if (code < 0) {
            // The body is searched for every status, so even a 2xx body that contains XErr throws.
            code = findXErr(
                    response.getContent() == null ? "" : response.getContent().getAsString());
        }
        // Zero counts as an error code; only -1 means none.
        if (code >= 0) {
            throw new XblRequestException(response, code);
        }
    }

    /** The {@code XErr} value in a body, or -1 when none is present. */
    static long findXErr(String body) {
        if (body == null || body.isEmpty()) {
            return -1;
        }
        Matcher matcher = XERR.matcher(body);
        return matcher.find() ? parse(matcher.group(1)) : -1;
    }

    private static long parse(String value) {
        try {
            // Trimmed first. Non-numeric or overflowing digits give -1, the same as no code.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

}
