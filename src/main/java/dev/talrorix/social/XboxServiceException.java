package dev.talrorix.social;

import java.io.IOException;

/**
 * Why a social call did not return an answer.
 *
 * <p>The distinctions callers need are: the call never reached anyone, the
 * rate budget refused it, Xbox answered with default data where data should
 * be, or Xbox answered with another error. Anything finer lives in
 * {@link #status()} and the message, for people reading the log.
 */
public final class XboxServiceException extends IOException {
	/** No answer came back from the service. */
	public static final int NO_ANSWER = 0;
	/** {@code x-xbl-servicedefault}: the service answered with default data. */
	public static final int SERVICE_DEFAULT = 424;
	/** The rate budget for this call is spent, or Xbox asked to wait. */
	public static final int BUDGET = 429;

	private final int status;
	private final String code;
	private final long retryAfterMs;

	public XboxServiceException(int status, String code, long retryAfterMs, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
		this.code = code;
		this.retryAfterMs = retryAfterMs;
	}

	public XboxServiceException(int status, String message) {
		// No code and a zero retry delay.
		this(status, null, 0, message, null);
	}

	/** HTTP status, {@link #NO_ANSWER}, or {@link #SERVICE_DEFAULT}. */
	public int status() {
		return status;
	}

	/** The {@code code} field of an Xbox error body, when there was one. */
	public String code() {
		return code;
	}

	/** How long to wait, in milliseconds; zero when nothing was said. */
	public long retryAfterMs() {
		return retryAfterMs;
	}

	/** True for a 429. */
	public boolean rateLimited() {
		// BUDGET equals 429, so this is true both for a local budget refusal and for a 429 from
		// Xbox.
		return status == 429;
	}

	/** True when no answer came back. */
	public boolean noAnswer() {
		// 0 is never an HTTP status, so it cannot collide with a real answer.
		return status == NO_ANSWER;
	}
}
