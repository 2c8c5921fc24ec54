package dev.talrorix.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.account.XboxCredentials;
import dev.talrorix.bedrock.transport.ServiceEndpoints;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The one place Xbox Live gets spoken to.
 *
 * <p>Every request is routed and vetted through {@link SocialEndpoints} before
 * it is sent, and under the dev flag it must also be a local address.
 *
 * <p>Requests never run before a permit is taken from the {@link RateBudget},
 * and a 401 discards the cached token and signs in again once. Nothing
 * retries a second time.
 */
public final class XboxHttp {
	/** Dialing Xbox Live. */
	static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
	/** End to end. */
	static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
	/** What a 429 or 503 costs when Live sends nothing to replace it with. */
	static final long DEFAULT_RETRY_AFTER_MS = 30_000;
	/** No {@code Retry-After} is allowed to park a budget for more than ten minutes. */
	static final long MAX_RETRY_AFTER_MS = 600_000;
	/** A body past this is not a reply. */
	private static final int MAX_BODY_CHARS = 4 << 20;

	private final HttpClient client;
	/** The game's language code, sent as {@code Accept-Language}. */
	private final Supplier<String> language;
	/** Whether the dev flag was set when this object was made. */
	private final boolean devOnly;

	public XboxHttp(Supplier<String> language) {
		this(newClient(), language);
	}

	private static HttpClient newClient() {
		HttpClient.Builder builder = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(CONNECT_TIMEOUT)
			// A redirect would be a second address to vet, so none is
			// followed: a 3xx reaches the caller as itself.
			.followRedirects(HttpClient.Redirect.NEVER);
		return builder.build();
	}

	XboxHttp(HttpClient client, Supplier<String> language) {
		this.client = client;
		this.language = language;
		// Read once here. Changing the flag later does not affect this object.
		this.devOnly = ServiceEndpoints.dev();
	}

	/** Visible for tests: the client this object sends with. */
	HttpClient client() {
		return client;
	}

	/** The {@code Accept-Language} a request goes out with. */
	String acceptLanguage() {
		return acceptLanguage(language.get());
	}

	/** One request, as data, ready for the pipeline. */
	public record Call(
		String method,
		/** Prod URI; routed and vetted before sending. */
		URI prod,
		int contract,
		/** JSON body, or {@code null}. */
		String body,
		/** Extra headers. */
		Map<String, String> headers,
		RateBudget.Bucket bucket,
		/** Whether this call is recorded on the budget without asking for a permit. */
		boolean release
	) {
		public Call(String method, URI prod, int contract, String body, Map<String, String> headers, RateBudget.Bucket bucket) {
			this(method, prod, contract, body, headers, bucket, false);
		}

		public static Call get(URI prod, int contract, RateBudget.Bucket bucket) {
			return new Call("GET", prod, contract, null, Map.of(), bucket);
		}

		public Call withHeader(String key, String value) {
			// The same key replaces the old value, compared case-sensitively, so "accept" and
			// "Accept" both stay. Map.copyOf rejects null keys and values, so a null header value
			// fails here rather than at send.
			HashMap<String, String> copy = new HashMap<>(headers);
			copy.put(key, value);
			return new Call(method, prod, contract, body, Map.copyOf(copy), bucket, release);
		}

		/**
		 * Marks this call as never refused by the budget. It is still counted
		 * through {@link RateBudget#record}.
		 */
		public Call asRelease() {
			return new Call(method, prod, contract, body, headers, bucket, true);
		}
	}

	/** One answer. */
	public record Answer(int status, HttpHeaders headers, String body) {
		public String header(String name) {
			return headers.firstValue(name).orElse(null);
		}

		public boolean ok() {
			// Any 2xx, 200 through 299.
			return status / 100 == 2;
		}

		public JsonElement json() throws IOException {
			try {
				// A null body is parsed as empty text. Parse errors surface as IOException, so
				// callers handle one exception type.
				return JsonParser.parseString(body == null ? "" : body);
			} catch (RuntimeException e) {
				throw new IOException("Xbox Live answered with something that is not JSON", e);
			}
		}

		/** A failed answer, as the caller will see it. */
		public XboxServiceException failure(String what) {
			// A date-form Retry-After is measured from the moment this failure is built.
			return new XboxServiceException(status, errorCode(body), retryAfter(header("Retry-After"), System.currentTimeMillis()),
				what + " failed with HTTP " + status, null);
		}
	}

	/**
	 * Runs one call end to end: authorize, vet, budget, send, account, and the
	 * one 401-invalidate-and-retry the contract allows.
	 */
	public Answer send(XboxCredentials credentials, RateBudget budget, Call call) throws IOException {
		Answer first = attempt(credentials, budget, call);
		if (first.status() == 401) {
			// Drop the token and ask once more; a second 401 is reported.
			DebugStats.inc("social.http.unauthorized");
			credentials.invalidateXboxLive();
			// The retry goes through attempt again, so it takes a second permit and can itself be
			// refused by the budget.
			Answer second = attempt(credentials, budget, call);
			if (second.status() == 401) {
				// A second 401 is never classified, so it places no hold and its servicedefault
				// header is not looked at.
				throw new XboxServiceException(401, errorCode(second.body()), 0L,
					"Xbox Live refused the sign-in twice", null);
			}
			return classify(second, budget, call);
		}
		return classify(first, budget, call);
	}

	/**
	 * A 429, or a 503 with {@code Retry-After}, puts a hold on the bucket for
	 * that long; an answer marked as service default is a failure.
	 */
	private Answer classify(Answer answer, RateBudget budget, Call call) throws XboxServiceException {
		// A 503 without Retry-After places no hold: it is returned to the caller like any other
		// answer.
		if (answer.status() == 429 || (answer.status() == 503 && answer.header("Retry-After") != null)) {
			long now = System.currentTimeMillis();
			long wait = retryAfter(answer.header("Retry-After"), now);
			// retryAfter gives 0 for a missing or unreadable header, so a bare 429 holds the
			// bucket for 30 s.
			if (wait <= 0) wait = DEFAULT_RETRY_AFTER_MS;
			budget.hold(call.bucket(), now + wait);
			DebugStats.inc("social.http.throttled");
			throw new XboxServiceException(answer.status(), errorCode(answer.body()), wait,
				"Xbox Live asked to wait " + wait + " ms", null);
		}
		// Checked on any status, so even a 200 carrying this header is a failure.
		if (answer.header("x-xbl-servicedefault") != null) {
			// Default data is not real data and must not be shown as such.
			DebugStats.inc("social.http.serviceDefault");
			throw new XboxServiceException(XboxServiceException.SERVICE_DEFAULT,
				"Xbox Live answered with default data");
		}
		return answer;
	}

	private Answer attempt(XboxCredentials credentials, RateBudget budget, Call call) throws IOException {
		URI target = target(credentials, call.prod());
		// The permit is taken before the token is fetched. A call that fails afterwards, at
		// sign-in or on the wire, still counts against the bucket.
		if (call.release()) {
			// Counted on the bucket, but never denied.
			budget.record(call.bucket());
		} else {
			long wait = budget.tryAcquire(call.bucket());
			if (wait > 0) {
				// Refused before a byte leaves: this call's budget is spent.
				DebugStats.inc("social.http.budgetWaits");
				throw new XboxServiceException(XboxServiceException.BUDGET, null, wait,
					"Rate budget for " + call.bucket() + " spent", null);
			}
		}
		String authorization = credentials.xboxLiveAuthorization();

		HttpRequest.Builder request = HttpRequest.newBuilder(target)
			.timeout(REQUEST_TIMEOUT)
			.header("Authorization", authorization)
			.header("x-xbl-contract-version", String.valueOf(call.contract()))
			.header("Accept", "application/json")
			.header("Accept-Language", acceptLanguage());
		// HttpRequest.Builder.header adds rather than replaces. A call header with a standard name
		// like Accept goes out alongside the default, not instead of it.
		for (Map.Entry<String, String> header : call.headers().entrySet()) {
			request.header(header.getKey(), header.getValue());
		}
		if (call.body() != null) {
			request.header("Content-Type", "application/json; charset=utf-8");
			request.method(call.method(), HttpRequest.BodyPublishers.ofString(call.body(), StandardCharsets.UTF_8));
		} else {
			request.method(call.method(), HttpRequest.BodyPublishers.noBody());
		}

		long started = System.nanoTime();
		HttpResponse<String> response;
		try {
			response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			// Restores the interrupt flag the catch cleared, so callers up the stack still see it.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for Xbox Live");
		} catch (IOException e) {
			DebugStats.inc("social.http.noAnswer");
			// Reported as no answer, not as empty data: "nobody is online"
			// and "I could not reach them" are different statements.
			throw new XboxServiceException(XboxServiceException.NO_ANSWER, null, 0L,
				"No answer from " + call.prod().getHost() + ": " + e.getClass().getSimpleName(), e);
		}
		DebugStats.inc("social.http.requests");

		String body = response.body();
		// 4 << 20 is 4,194,304 characters. The check runs on the fully read body.
		if (body != null && body.length() > MAX_BODY_CHARS) {
			// This is a plain IOException, not XboxServiceException, so it carries no status.
			throw new IOException("Xbox Live answered with an oversized body");
		}
		// Only the host is logged, never the path or query.
		Talrorix.LOG.debug("Xbox {} {} -> {} in {} ms", call.method(), call.prod().getHost(),
			response.statusCode(), (System.nanoTime() - started) / 1_000_000);
		return new Answer(response.statusCode(), response.headers(), body);
	}

	/**
	 * The address a call actually goes to: the prod address routed through
	 * {@link SocialEndpoints} and always vetted on the way out.
	 */
	URI target(XboxCredentials credentials, URI prod) throws IOException {
		URI target = SocialEndpoints.route(prod);
		// The routed address is the one vetted, since that is where the request goes.
		SocialEndpoints.checkAllowed(target);
		// Under the dev flag, or with dev credentials, only local addresses pass.
		if (devOnly || credentials.devOnly()) {
			ServiceEndpoints.checkLocal(target);
		}
		return target;
	}

	/** Whether the dev flag was set when this object was made. */
	boolean devOnly() {
		return devOnly;
	}

	/** A game language as the {@code Accept-Language} list Xbox expects. */
	static String acceptLanguage(String languageCode) {
		// Examples: "pt-br" gives "pt-BR,pt,en", "de" gives "de,en", "en_GB" gives "en-GB,en", and
		// null or blank gives "en-US,en".
		String code = languageCode == null ? "" : languageCode.strip().replace('-', '_').toLowerCase(Locale.ROOT);
		if (code.isEmpty()) return "en-US,en";
		int separator = code.indexOf('_');
		String base = separator > 0 ? code.substring(0, separator) : code;
		String tag = separator > 0 ? base + "-" + code.substring(separator + 1).toUpperCase(Locale.ROOT) : base;
		// Anything else falls back. For example, "zh_hans_cn" becomes "zh-HANS_CN", which the
		// pattern rejects.
		if (!tag.matches("[a-z]{2,3}(-[A-Z0-9]{2,8})?")) return "en-US,en";
		// English needs no extra fallback beyond plain en.
		if (base.equals("en")) return tag.equals("en") ? "en" : tag + ",en";
		if (tag.equals(base)) return base + ",en";
		return tag + "," + base + ",en";
	}

	/** {@code Retry-After} as a delay in milliseconds: seconds or an HTTP date, clamped. */
	static long retryAfter(String header, long nowMillis) {
		if (header == null || header.isBlank()) return 0;
		String text = header.strip();
		long millis;
		try {
			// Seconds may be fractional: "2.5" is 2,500 ms.
			millis = Math.round(Double.parseDouble(text) * 1000.0);
		} catch (NumberFormatException notSeconds) {
			try {
				millis = ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - nowMillis;
			} catch (DateTimeParseException notADate) {
				return 0;
			}
		}
		// A zero, negative or past value still means wait. It becomes one second rather than the 0
		// that means nothing was said.
		if (millis <= 0) return 1_000;
		// Example: "3600" is capped at 600,000 ms.
		return Math.min(millis, MAX_RETRY_AFTER_MS);
	}

	/** The {@code code} field of an Xbox error body, when there is one. */
	static String errorCode(String body) {
		// Only a body starting with '{' is parsed, so leading whitespace yields no code. A code
		// that is not a primitive throws in getAsString and also yields null.
		if (body == null || body.isBlank() || body.charAt(0) != '{') return null;
		try {
			JsonElement code = JsonParser.parseString(body).getAsJsonObject().get("code");
			return code == null || code.isJsonNull() ? null : code.getAsString();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
