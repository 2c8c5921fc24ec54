/*
 * Turns Bedrock form traffic into Java custom payloads and routes the Java side's answers back as
 * Bedrock responses. A request is parsed with session-bound text resolvers and pack-derived
 * markers, its id is recorded in the session's FormState, and a Show payload goes to Java; the
 * matching Answer removes that id and sends one response through respond. Server-settings forms
 * take a separate path keyed by the single settingsFormId, and settings requests are rate-limited
 * by a timestamp and a waiting flag kept in the same state.
 */
package dev.talrorix.translate.form;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.form.screen.ClientForms;
import dev.talrorix.translate.pack.PackContent;
import dev.talrorix.translate.pack.PackLang;
import dev.talrorix.translate.pack.PackState;
import dev.talrorix.translate.pack.content.PackStack;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

import org.cloudburstmc.protocol.bedrock.data.ModalFormCancelReason;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundCloseFormPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataDrivenUICloseScreenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataDrivenUIReloadPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataDrivenUIShowScreenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataStorePacket;
import org.cloudburstmc.protocol.bedrock.packet.ModalFormRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ModalFormResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.NpcDialoguePacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerSettingsRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerSettingsResponsePacket;
import org.jspecify.annotations.Nullable;

/**
 * The Bedrock form family: modal / simple / custom forms, NPC dialogue, the server-settings
 * form and data-driven UI (see {@link DataDrivenUi}). Forms are forwarded to Java and answered
 * with a {@link ModalFormResponsePacket}; the Java answer comes back as a
 * {@link FormPayloads.Answer}.
 *
 * <p>Every accepted request stores its id in the session's {@link FormState} and is answered
 * once; answers for ids no longer outstanding are dropped.
 */
public final class FormModule implements TranslatorModule {

	/// Minimum gap between server-settings requests.
	static final long SETTINGS_REQUEST_GAP_NANOS = 1_100_000_000L;

	@Override
	public void register(TranslatorRegistry registry) {
		ClientForms.register();
		registry.onBedrock(ModalFormRequestPacket.class, FormModule::onRequest);
		registry.onBedrock(ServerSettingsResponsePacket.class, FormModule::onSettings);
		registry.onBedrock(ClientboundCloseFormPacket.class, FormModule::onCloseForm);
		registry.onBedrock(NpcDialoguePacket.class, NpcDialogues::onDialogue);
		registry.onBedrock(ClientboundDataDrivenUIShowScreenPacket.class, DataDrivenUi::onShow);
		registry.onBedrock(ClientboundDataDrivenUICloseScreenPacket.class, DataDrivenUi::onClose);
		registry.onBedrock(ClientboundDataDrivenUIReloadPacket.class, DataDrivenUi::onReload);
		registry.onBedrock(ClientboundDataStorePacket.class, DataDrivenUi::onDataStore);
		// onPayload's boolean reports whether this module handled the payload; unrecognised
		// payloads yield false.
		registry.onJava(ServerboundCustomPayloadPacket.class, (session, packet) -> onPayload(session, packet.payload()));
	}

	@Override
	public void onSessionStart(TalrorixSession session) {
		session.sendJava(new ClientboundCustomPayloadPacket(new FormPayloads.Reset()));
	}

	/// Resolves a Bedrock text field to a Minecraft component.
	public static Function<String, Component> translator(TalrorixSession session) {
		// Null and empty strings become an empty component without calling BedrockText.
		return text -> text == null || text.isEmpty() ? Component.empty() : BedrockText.localize(session, text);
	}

	/// Same, but treats the value as raw JSON text.
	static Function<String, Component> rawTranslator(TalrorixSession session) {
		return json -> BedrockText.rawText(session, json);
	}

	/**
	 * Parsing comes before the id is recorded, so a rejected form never becomes outstanding.
	 */
	static void onRequest(TalrorixSession session, ModalFormRequestPacket packet) {
		FormState state = session.state(FormState.class);
		int formId = packet.getFormId();
		Form form;
		try {
			form = FormParser.parse(packet.getFormData(), translator(session), rawTranslator(session),
					markers(session));
		} catch (FormParser.FormParseException exception) {
			// Unparseable forms are answered as closed by the user.
			Talrorix.LOG.debug("Rejected form {}: {}", formId, exception.getMessage());
			DebugStats.inc("formhud.form.invalid");
			// The unparseable form still gets one response, and because its id is never added to
			// outstanding, any later Java answer for it is dropped as stale.
			respond(session, formId, null, ModalFormCancelReason.USER_CLOSED);
			return;
		}
		state.outstanding.add(formId);
		session.sendJava(new ClientboundCustomPayloadPacket(new FormPayloads.Show(formId, form, packs(session))));
		DebugStats.inc("formhud.form.shown." + kind(form));
	}

	static void onSettings(TalrorixSession session, ServerSettingsResponsePacket packet) {
		Form.Custom form;
		try {
			form = FormParser.parseSettings(packet.getFormData(), translator(session), rawTranslator(session),
					markers(session));
		} catch (FormParser.FormParseException exception) {
			// A malformed settings form gets no response and leaves settingsFormId unchanged, so
			// answers for the previous settings form are still accepted.
			Talrorix.LOG.debug("Rejected server settings form {}: {}", packet.getFormId(), exception.getMessage());
			DebugStats.inc("formhud.settings.invalid");
			return;
		}
		// Only the latest settings form id is kept; once replaced, answers carrying the older id
		// are ignored by onAnswer.
		session.state(FormState.class).settingsFormId = packet.getFormId();
		session.sendJava(new ClientboundCustomPayloadPacket(
				new FormPayloads.ServerSettings(packet.getFormId(), form, packs(session))));
		DebugStats.inc("formhud.settings.received");
	}

	static void onCloseForm(TalrorixSession session, ClientboundCloseFormPacket packet) {
		// Outstanding ids are not cleared here, so a later Answer for one of them still produces a
		// response.
		session.sendJava(new ClientboundCustomPayloadPacket(new FormPayloads.CloseAll()));
		DebugStats.inc("formhud.form.closeAll");
	}

	private static boolean onPayload(TalrorixSession session, Object payload) {
		return switch (payload) {
			case FormPayloads.Answer answer -> {
				onAnswer(session, answer);
				yield true;
			}
			case FormPayloads.RequestSettings request -> {
				requestSettings(session);
				yield true;
			}
			// NpcDialogues decides whether this payload counts as handled, and its result is
			// returned as-is.
			case FormPayloads.NpcAnswer answer -> NpcDialogues.onAnswer(session, answer);
			default -> false;
		};
	}

	static void onAnswer(TalrorixSession session, FormPayloads.Answer answer) {
		FormState state = session.state(FormState.class);
		int formId = answer.formId();
		// Settings answers bypass the outstanding set: the id is never removed, so each repeated
		// submission for the current settings form is sent.
		if (answer.settings()) {
			// Only a submitted answer for the current settings form is sent; anything else is ignored.
			if (formId != state.settingsFormId || answer.outcome() != FormPayloads.Outcome.SUBMITTED) {
				return;
			}
			respond(session, formId, answer.data(), null);
			DebugStats.inc("formhud.settings.answered");
			return;
		}
		// remove returns false for an absent id, so only the first answer for a form is acted on.
		if (!state.outstanding.remove(formId)) {
			// Duplicate or stale answer: the form was already answered.
			DebugStats.inc("formhud.form.staleAnswer");
			return;
		}
		switch (answer.outcome()) {
			case SUBMITTED -> respond(session, formId, answer.data(), null);
			case CLOSED -> respond(session, formId, null, ModalFormCancelReason.USER_CLOSED);
			case BUSY -> respond(session, formId, null, ModalFormCancelReason.USER_BUSY);
			// Any other outcome consumes the id without sending a response.
			default -> { }
		}
		DebugStats.inc("formhud.form." + answer.outcome().name().toLowerCase(Locale.ROOT));
	}

	/** Asks Bedrock for a server-settings form, keeping requests at least the minimum gap apart. */
	static void requestSettings(TalrorixSession session) {
		FormState state = session.state(FormState.class);
		// While a delayed request is pending, further requests are dropped, so a burst collapses
		// into the one scheduled send.
		if (state.settingsRequestWaiting) {
			return;
		}
		// Zero means no request yet, so the first goes out at once. Example: last request
		// 400,000,000 ns ago gives wait = 1,100,000,000 - 400,000,000 = 700,000,000 ns, a send 0.7
		// s later.
		long wait = state.lastSettingsRequest == 0
				? 0
				: SETTINGS_REQUEST_GAP_NANOS - (System.nanoTime() - state.lastSettingsRequest);
		if (wait <= 0) {
			sendSettingsRequest(session, state);
			return;
		}
		// Delaying needs a ScheduledExecutorService; with any other executor a too-early request
		// is counted and discarded.
		if (!(session.executor() instanceof ScheduledExecutorService loop)) {
			DebugStats.inc("formhud.settings.requestDropped");
			return;
		}
		state.settingsRequestWaiting = true;
		DebugStats.inc("formhud.settings.requestDelayed");
		loop.schedule(() -> {
			// Cleared before the closed-session check, so even a skipped send frees the next
			// request.
			state.settingsRequestWaiting = false;
			if (!session.isClosed()) {
				sendSettingsRequest(session, state);
			}
		}, wait, TimeUnit.NANOSECONDS);
	}

	private static void sendSettingsRequest(TalrorixSession session, FormState state) {
		// Immediate and delayed sends both stamp here, and the next gap is measured from this
		// time.
		state.lastSettingsRequest = System.nanoTime();
		session.sendBedrock(new ServerSettingsRequestPacket());
		DebugStats.inc("formhud.settings.requested");
	}

	/**
	 * The UI markers and prefixes for form titles, form content and buttons, taken from
	 * {@link PackLang}.
	 */
	static FormParser.Markers markers(TalrorixSession session) {
		// Title markers are the form set alone; content markers and prefixes are the union of form
		// and form_text, in insertion order; buttons use only form_button.
		Set<String> form = PackLang.uiMarkers(session, "form");
		Set<String> content = new LinkedHashSet<>(form);
		content.addAll(PackLang.uiMarkers(session, "form_text"));
		Set<String> formPrefixes = PackLang.uiPrefixes(session, "form");
		Set<String> contentPrefixes = new LinkedHashSet<>(formPrefixes);
		contentPrefixes.addAll(PackLang.uiPrefixes(session, "form_text"));
		return new FormParser.Markers(form, content,
				PackLang.uiMarkers(session, "form_button"),
				formPrefixes, contentPrefixes, PackLang.uiPrefixes(session, "form_button"));
	}

	private static @Nullable PackStack packs(TalrorixSession session) {
		PackContent content = PackState.of(session).content();
		// Null or empty stacks become null, so the payload carries either a non-empty stack or
		// nothing.
		return content == null || content.stack == null || content.stack.isEmpty() ? null : content.stack;
	}

	static void respond(TalrorixSession session, int formId, String data, ModalFormCancelReason reason) {
		var response = new ModalFormResponsePacket();
		response.setFormId(formId);
		// Non-null data means a submission and reason is ignored; null data means a cancel, with a
		// null reason falling back to USER_CLOSED.
		if (data != null) {
			response.setFormData(data + "\n");
			response.setCancelReason(Optional.empty());
		} else {
			response.setFormData(null);
			response.setCancelReason(Optional.of(reason != null ? reason : ModalFormCancelReason.USER_CLOSED));
		}
		session.sendBedrock(response);
	}

	private static String kind(Form form) {
		// The switch is exhaustive over the sealed Form interface, so a new Form shape will not
		// compile until it is named here.
		return switch (form) {
			case Form.Simple simple -> "simple";
			case Form.Modal modal -> "modal";
			case Form.Custom custom -> "custom";
		};
	}
}
