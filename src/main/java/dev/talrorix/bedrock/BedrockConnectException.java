/*
 * An IOException for a failed Bedrock connection or ping that carries a reason, which is either a
 * translation key or literal text depending on the translatable flag, alongside a technical detail
 * message and an optional cause.
 */
package dev.talrorix.bedrock;

import dev.talrorix.account.AccountException;

import java.io.IOException;

public final class BedrockConnectException extends IOException {
	private final String reason;
	private final boolean translatable;

	public BedrockConnectException(String reason, boolean translatable, String detail, Throwable cause) {
		super(detail, cause);
		this.reason = reason;
		this.translatable = translatable;
	}

	public BedrockConnectException(String reason, boolean translatable, String detail) {
		this(reason, translatable, detail, null);
	}

	public String reason() {
		return this.reason;
	}

	public boolean translatable() {
		return this.translatable;
	}

	/**
	 * Only a direct cause counts; an AccountException further down the chain gives null.
	 */
	public AccountException accountError() {
		return this.getCause() instanceof AccountException account ? account : null;
	}

	public String english() {
		// Translatable reasons are looked up through DisconnectReasons, and literal reasons are
		// returned as they are.
		return this.translatable ? DisconnectReasons.english(this.reason) : this.reason;
	}
}
