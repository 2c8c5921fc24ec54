/*
 * Replaces the HTTP client's executor with one that records each outgoing request and passes it to
 * a test-supplied Script, so sign-in flows run against canned answers instead of the network. A
 * test builds a ScriptedSignIn with a Script, drives the client, then reads the requests list. The
 * json and form helpers let a Script build answers and inspect request bodies.
 */
package dev.talrorix.account;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lenni0451.commons.httpclient.HttpClient;
import net.lenni0451.commons.httpclient.HttpResponse;
import net.lenni0451.commons.httpclient.executor.RequestExecutor;
import net.lenni0451.commons.httpclient.requests.HttpContentRequest;
import net.lenni0451.commons.httpclient.requests.HttpRequest;

/**
 * The mod's own auth client with its transport taken out: every request is answered by the test's
 * script, as the sign-in service would answer it, and kept for the test to read.
 */
final class ScriptedSignIn {
    interface Script {
        HttpResponse answer(HttpRequest request) throws IOException;
    }

    /**
     * The executor writes this list and the test reads it, possibly on different threads; the
     * copy-on-write list lets a read iterate while adds happen.
     */
    final List<HttpRequest> requests = new CopyOnWriteArrayList<>();
    final HttpClient client;

    ScriptedSignIn(Script script) {
        this(new AuthHttpClient("Talrorix/test"), script);
    }

    /** Scripts {@code client}, e.g. the one the mod's own sign-in uses. */
    ScriptedSignIn(HttpClient client, Script script) {
        this.client = client;
        client.setExecutor(c -> new RequestExecutor(c) {
            @Override
            public HttpResponse execute(HttpRequest request) throws IOException {
                // The request is recorded before the script answers, so a request the script
                // throws on still shows up.
                requests.add(request);
                return script.answer(request);
            }
        });
    }

    /** A JSON answer to {@code request}. */
    static HttpResponse json(HttpRequest request, int status, String body) {
        return new HttpResponse(request.getURL(), status, body.getBytes(StandardCharsets.UTF_8),
                Map.of("Content-Type", List.of("application/json; charset=utf-8")));
    }

    /** The form a request sent. */
    static String form(HttpRequest request) throws IOException {
        // This casts, so a request with no body fails with ClassCastException.
        return ((HttpContentRequest) request).getContent().getAsString();
    }
}
