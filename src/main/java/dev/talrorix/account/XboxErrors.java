/*
 * Turns any sign-in failure into an AccountException by first stripping future and plain
 * RuntimeException wrappers, then testing the cause in a fixed order: typed auth-library errors,
 * timeouts, cancellation, network faults, refresh-token state, raw HTTP bodies and statuses, and
 * finally a generic IO or unknown case. isStaleToken and isTransient reuse the same unwrapping and
 * the status and body helpers to answer narrower yes-or-no questions. Everything is static and
 * holds no state, so the methods can be called from any thread.
 */
package dev.talrorix.account;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import net.lenni0451.commons.httpclient.HttpResponse;
import net.lenni0451.commons.httpclient.exceptions.HttpRequestException;
import net.raphimc.minecraftauth.bedrock.exception.MinecraftServicesRequestException;
import net.raphimc.minecraftauth.msa.exception.MsaRequestException;
import net.raphimc.minecraftauth.playfab.exception.PlayFabRequestException;
import net.raphimc.minecraftauth.xbl.exception.XblRequestException;

/**
 * Maps sign-in failures from the auth library, the HTTP client and the network into
 * AccountException values. Each carries a key under "talrorix.account.error.", English text, an
 * optional help link, and whether the user must sign in again.
 */
public final class XboxErrors {
	private static final String XBOX_LIVE = "https://www.xbox.com/live";
	private static final String FAMILY = "https://account.microsoft.com/family/";

	private XboxErrors() {
	}

	/**
	 * Never returns null; an AccountException found after unwrapping is returned unchanged, so
	 * earlier mapping is not lost. The order of the checks below decides the result whenever one
	 * cause matches several of them.
	 */
	public static AccountException describe(Throwable error) {
		Throwable cause = unwrap(error);
		if (cause instanceof AccountException account) return account;

		if (cause instanceof XblRequestException xbl) return xbox(xbl.getErrorCode(), xbl);
		if (cause instanceof MsaRequestException msa) return microsoft(msa.getError(), msa);
		if (cause instanceof MinecraftServicesRequestException services) {
			// For these service errors, a 429 or 5xx status means the service is busy, not that it
			// refused this account, so it is reported as unavailable.
			if (serverError(services)) return unavailable(cause);
			return error("minecraft_services", "Minecraft services refused the sign-in: "
					+ safe(services.getErrorMessage(), services.getMessage()), null, false, cause);
		}
		if (cause instanceof PlayFabRequestException playFab) {
			if (serverError(playFab)) return unavailable(cause);
			return error("playfab", "PlayFab refused the sign-in: "
					+ safe(playFab.getErrorMessage(), playFab.getMessage()), null, false, cause);
		}

		// Only the unwrapped cause itself is tested here, so a TimeoutException deeper in the
		// chain falls through to later checks.
		if (cause instanceof TimeoutException) {
			return error("timeout", "The sign-in code expired before it was used. Start again.", null, false, cause);
		}
		// Cancellation is tested before the network check; isCancellation skips
		// SocketTimeoutException, so a socket timeout still lands on "offline".
		if (isCancellation(cause)) {
			return error("cancelled", "Sign-in was cancelled.", null, false, cause);
		}
		if (isNetwork(cause)) {
			return error("offline", "Could not reach the Microsoft sign-in services. Check your internet connection.", null, false, cause);
		}
		// String.valueOf turns a null message into "null", which never contains the phrase, so a
		// null message cannot throw here.
		if (cause instanceof IllegalStateException
				&& String.valueOf(cause.getMessage()).toLowerCase(Locale.ROOT).contains("refresh token")) {
			return error("sign_in_again", "This account's sign-in has expired or was revoked. Sign in again.", null, true, cause);
		}
		// fromRawResponse returns null when the body and status say nothing specific; the
		// exception then falls through to the generic cases below.
		if (cause instanceof HttpRequestException http) {
			AccountException specific = fromRawResponse(http);
			if (specific != null) return specific;
		}
		// safe falls back to the class's simple name when the message is null or blank, so the
		// text never ends empty.
		if (cause instanceof IOException) {
			return error("network", "Sign-in failed: " + safe(cause.getMessage(), cause.getClass().getSimpleName()), null, false, cause);
		}
		return error("unknown", "Sign-in failed: " + safe(cause.getMessage(), cause.getClass().getSimpleName()), null, false, cause);
	}

	/**
	 * Decides whether a saved token was rejected outright. MSA errors always answer false here,
	 * and a plain HTTP failure with no response has status -1 and so also answers false.
	 */
	public static boolean isStaleToken(Throwable error) {
		Throwable cause = unwrap(error);
		if (cause instanceof MsaRequestException) return false;
		if (cause instanceof XblRequestException xbl) {
			// Masking reads the code as an unsigned 32-bit value; for example, a code of -1
			// becomes 4294967295 rather than staying negative. The first range is the same one
			// that xbox() reports as token_rejected.
			long xerr = xbl.getErrorCode() & 0xFFFF_FFFFL;
			// Only the codes that reject a token outright
			return (xerr >= 2148916256L && xerr <= 2148916261L)
					|| xerr == 2279407629L
					|| xerr == 2279407631L;
		}
		if (cause instanceof PlayFabRequestException playFab) {
			String message = safe(playFab.getError(), "").toLowerCase(Locale.ROOT);
			// Matches the lowercased error string by substring, so "authenticat" covers both
			// "authentication" and "authenticate".
			return status(playFab) == 401 || message.contains("token")
					|| message.contains("authenticat") || message.contains("expired");
		}
		if (cause instanceof HttpRequestException http) {
			int status = status(http);
			// Only trust 401/403 when the body carries no Xbox error code
			return (status == 401 || status == 403) && findXErr(http) < 0L;
		}
		return false;
	}

	/**
	 * Checks the masked code against each known value in turn; only the token_rejected range sets
	 * needsSignIn to true. Codes that match nothing get the generic "xbox" key with the code
	 * printed in hex.
	 */
	public static AccountException xbox(long code, Throwable cause) {
		long xerr = code & 0xFFFF_FFFFL;
		if (xerr == 2148916233L) {
			return error("no_xbox_profile", "This Microsoft account has no Xbox profile yet. Sign in once at xbox.com"
					+ " to create one, then try again.", XBOX_LIVE, false, cause);
		}
		if (xerr == 2148916238L) {
			return error("child_not_in_family", "This account belongs to someone under 18 and must be added to a"
					+ " Microsoft family by an adult.", FAMILY, false, cause);
		}
		if (xerr == 2148916229L) {
			return error("parental_controls", "A parent or guardian has to allow online multiplayer for this account.",
					FAMILY, false, cause);
		}
		if (xerr == 2148916235L) {
			return error("country", "Xbox Live is not available in this account's country or region.", null, false, cause);
		}
		if (xerr == 2148916236L) {
			return error("age_verification", "Microsoft needs to verify this account's age before it can play online.",
					"https://login.live.com/login.srf", false, cause);
		}
		if (xerr == 2148916237L) {
			return error("curfew", "This account has reached its family screen-time limit.", FAMILY, false, cause);
		}
		if (xerr == 2148916234L) {
			return error("terms", "Accept the Xbox terms of use at xbox.com, then try again.", XBOX_LIVE, false, cause);
		}
		if (xerr == 2148916227L || xerr == 2148916228L) {
			return error("banned", "This account is banned from Xbox Live.",
					"https://www.xbox.com/en-US/legal/enforcement", false, cause);
		}
		if (xerr == 2148916243L) {
			return error("gamertag_change", "Xbox requires this account to choose a new gamertag first.",
					"https://social.xbox.com/changegamertag", false, cause);
		}
		if (xerr == 2148916246L) {
			return error("too_many_sign_ins", "Too many recent sign-ins from this kind of device. Wait a while and try again.", null, false, cause);
		}
		if (xerr == 2148916240L || xerr == 2148916232L || xerr == 2148916239L) {
			return error("maintenance", "This Xbox account needs attention at xbox.com before it can sign in.",
					XBOX_LIVE, false, cause);
		}
		if (xerr == 2148916241L || xerr == 2148916248L) {
			return error("account_type", "Xbox Live does not allow this kind of account to play.", null, false, cause);
		}
		if (xerr >= 2148916256L && xerr <= 2148916261L) {
			return error("token_rejected", "Xbox Live rejected this account's saved sign-in. Sign in again.", null, true, cause);
		}
		// For example, a masked value of 4294967295 prints as "error 0xFFFFFFFF"; %08X pads
		// shorter values with leading zeros to eight digits.
		return error("xbox", String.format(Locale.ROOT, "Xbox Live refused the sign-in (error 0x%08X).", xerr), null, false, cause);
	}

	static AccountException microsoft(String code, Throwable cause) {
		// A null code becomes empty and goes to the default branch, like any code not listed.
		String error = safe(code, "");
		return switch (error) {
			// These five are the only Microsoft codes that set needsSignIn, asking the user to
			// sign in again.
			case "invalid_grant", "interaction_required", "consent_required", "login_required", "unauthorized_client" ->
					error("sign_in_again", "This account's sign-in has expired or was revoked. Sign in again.", null, true, cause);
			case "authorization_declined", "access_denied" ->
					error("declined", "The sign-in was declined.", null, false, cause);
			case "expired_token" ->
					error("code_expired", "The sign-in code expired. Start again.", null, false, cause);
			case "bad_verification_code" ->
					error("bad_code", "Microsoft did not accept the sign-in code. Start again.", null, false, cause);
			case "temporarily_unavailable", "server_error" ->
					unavailable(cause);
			// The text uses the library's error message when the cause is an MsaRequestException
			// that has one, and otherwise uses the code itself.
			default -> error("microsoft", "Microsoft sign-in failed: "
					+ safe(cause instanceof MsaRequestException msa ? msa.getErrorMessage() : null, error), null, false, cause);
		};
	}

	/**
	 * Used when the library gave only a raw HTTP failure. An Xbox error code in the body wins,
	 * then a quoted Microsoft error code, then the status; null means none applied.
	 */
	private static AccountException fromRawResponse(HttpRequestException http) {
		long xerr = findXErr(http);
		if (xerr >= 0L) return xbox(xerr, http);

		String body = body(http).toLowerCase(Locale.ROOT);
		for (String code : new String[]{"invalid_grant", "interaction_required", "consent_required",
				"authorization_declined", "access_denied", "expired_token", "bad_verification_code"}) {
			// Matching the code with its quotes, as a JSON string value, keeps a longer word that
			// merely contains it from matching.
			if (body.contains("\"" + code + "\"")) return microsoft(code, http);
		}

		int status = status(http);
		if (status == 429 || status >= 500) return unavailable(http);
		String host = host(http);
		// A 401 from an xboxlive.com host with no Xbox code in the body is reported as a clock
		// problem; hosts are lowercased by host(), so the suffix test ignores case.
		if (status == 401 && host.endsWith("xboxlive.com")) {
			return error("clock", "Xbox Live did not accept this computer's sign-in request. Check that the date,"
					+ " time and time zone are right, then try again.", null, false, http);
		}
		return null;
	}

	private static AccountException unavailable(Throwable cause) {
		return error("unavailable", "Microsoft's sign-in services are not answering right now. Try again in a few minutes.", null, false, cause);
	}

	/**
	 * A missing response gives status -1, which is neither 429 nor 5xx, so it is not counted as a
	 * server error.
	 */
	private static boolean serverError(HttpRequestException error) {
		int status = status(error);
		return status == 429 || status >= 500;
	}

	private static boolean isNetwork(Throwable error) {
		// The loop stops if an exception is its own cause, so a self-referencing chain cannot spin
		// forever.
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof UnknownHostException || t instanceof ConnectException
					|| t instanceof NoRouteToHostException || t instanceof SocketTimeoutException
					|| t instanceof HttpTimeoutException || t instanceof SocketException
					|| t instanceof SSLException) return true;
			// library failures wrap transport errors, so this has to win before walking on
			if (t instanceof HttpRequestException) return false;
		}
		return false;
	}

	/**
	 * Whether the failure came from an interruption. Excludes {@link SocketTimeoutException},
	 * which subclasses {@link InterruptedIOException}.
	 */
	static boolean isCancellation(Throwable error) {
		// Unlike isNetwork, this walks the whole chain without stopping at HttpRequestException,
		// so an interruption wrapped inside one still counts.
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof InterruptedException
					|| t instanceof InterruptedIOException && !(t instanceof SocketTimeoutException)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Worth retrying: a server-side HTTP failure or a network failure.
	 */
	static boolean isTransient(Throwable error) {
		// An HttpRequestException is judged only by its status: one without a response is not
		// transient, even when a network error sits deeper in its chain.
		Throwable cause = unwrap(error);
		if (cause instanceof HttpRequestException http) return serverError(http);
		return isNetwork(cause);
	}

	private static long findXErr(HttpRequestException error) {
		// Callers treat a negative result as meaning that no Xbox error code was found in the
		// body.
		return AuthHttpClient.findXErr(body(error));
	}

	/**
	 * Never returns null; a missing response, missing content or a failed read all give an empty
	 * string, so callers can search it freely.
	 */
	private static String body(HttpRequestException error) {
		HttpResponse response = error.getResponse();
		if (response == null || response.getContent() == null) return "";
		try {
			return response.getContent().getAsString();
		} catch (IOException | RuntimeException ignored) {
			return "";
		}
	}

	private static int status(HttpRequestException error) {
		// A status of -1 stands for a missing response and fails every status comparison in this
		// class.
		return error.getResponse() == null ? -1 : error.getResponse().getStatusCode();
	}

	private static String host(HttpRequestException error) {
		HttpResponse response = error.getResponse();
		// Lowercased so suffix checks are case-insensitive; an empty string comes back when no URL
		// is known.
		return response == null || response.getURL() == null
				? "" : response.getURL().getHost().toLowerCase(Locale.ROOT);
	}

	public static AccountException devRouting() {
		return error("dev_routing", "Microsoft sign-in is off while Talrorix's dev routing is on."
				+ " Use an offline profile.", null, false, null);
	}

	/**
	 * Every key gets the shared "talrorix.account.error." prefix here, so callers pass only the
	 * short suffix.
	 */
	private static AccountException error(String key, String english, String url, boolean needsSignIn, Throwable cause) {
		return new AccountException("talrorix.account.error." + key, english, url, needsSignIn, cause);
	}

	private static Throwable unwrap(Throwable error) {
		Throwable current = error;
		// Only the exact RuntimeException class is unwrapped; its subclasses, AccountException
		// among them, stop the loop. A wrapper with no cause is returned as it is.
		while ((current instanceof CompletionException
					|| current instanceof ExecutionException
					|| (current instanceof RuntimeException
							&& current.getClass() == RuntimeException.class))
				&& current.getCause() != null) {
			current = current.getCause();
		}
		return current;
	}

	private static String safe(String value, String fallback) {
		// isBlank also treats whitespace-only strings as missing.
		return value == null || value.isBlank() ? fallback : value;
	}

}
