package dev.talrorix.translate.form;

import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.translate.pack.content.PackStack;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/**
 * Typed payloads for the form side of the Talrorix bridge: parsed {@link Form}s
 * and NPC dialogues sent to the Java client, and the client's answers.
 */
public final class FormPayloads {

  private FormPayloads() {
  }

  /**
   * A form to render. {@code formId} is echoed in the answer; {@code packs} is the
   * player's content-pack stack ({@code null} = no packs / unknown).
   */
  public record Show(
      int formId, Form form, @Nullable PackStack packs) implements TalrorixPayload {
    /**
     * Every record here has its own channel id, and a new payload needs an id not used by the
     * others.
     */
    public static final CustomPacketPayload.Type<Show> TYPE =
        TalrorixPayload.type("formhud/form_show");

    @Override
    public CustomPacketPayload.Type<Show> type() {
      return TYPE;
    }
  }

  /** Close every open translated form. */
  public record CloseAll() implements TalrorixPayload {
    public static final CustomPacketPayload.Type<CloseAll> TYPE =
        TalrorixPayload.type("formhud/form_close_all");

    @Override
    public CustomPacketPayload.Type<CloseAll> type() {
      return TYPE;
    }
  }

  /**
   * A server-settings form to open. Carries the parsed {@link Form.Custom}; the
   * answer is an {@link Answer} whose {@code settings} flag is set.
   */
  public record ServerSettings(
      int formId, Form.Custom form, @Nullable PackStack packs) implements TalrorixPayload {
    public static final CustomPacketPayload.Type<ServerSettings> TYPE =
        TalrorixPayload.type("formhud/server_settings");

    @Override
    public CustomPacketPayload.Type<ServerSettings> type() {
      return TYPE;
    }
  }

  /** One button shown in an NPC dialogue window, with the action index it answers. */
  public record NpcButton(int actionIndex, Component text) {
  }

  /**
   * Open the NPC dialogue window. Carries the scene name, dialogue text, buttons and
   * the actor ids (unique + runtime) used to route the reply.
   */
  public record NpcOpen(
      long uniqueId, long runtimeId, int javaEntityId, String scene, Component name, Component dialogue, List<NpcButton> buttons)
      implements TalrorixPayload {
    public static final CustomPacketPayload.Type<NpcOpen> TYPE = TalrorixPayload.type("formhud/npc_open");

    public NpcOpen {
      // The list is copied so later changes to the caller's list don't reach the payload.
      // List.copyOf also rejects a null list or null buttons.
      buttons = List.copyOf(buttons);
    }

    @Override
    public CustomPacketPayload.Type<NpcOpen> type() {
      return TYPE;
    }
  }

  /** Close the NPC window for this actor. */
  public record NpcClose(long uniqueId) implements TalrorixPayload {
    public static final CustomPacketPayload.Type<NpcClose> TYPE = TalrorixPayload.type("formhud/npc_close");

    @Override
    public CustomPacketPayload.Type<NpcClose> type() {
      return TYPE;
    }
  }

  /** Reset the client's form state. */
  public record Reset() implements TalrorixPayload {
    /**
     * Carries no fields; the type alone is the message.
     */
    public static final CustomPacketPayload.Type<Reset> TYPE = TalrorixPayload.type("formhud/form_reset");

    @Override
    public CustomPacketPayload.Type<Reset> type() {
      return TYPE;
    }
  }

  /**
   * Only SUBMITTED carries data.
   */
  public enum Outcome {
    SUBMITTED,
    CLOSED,
    BUSY
  }

  /**
   * The outcome of a form. {@code SUBMITTED} carries the response {@code data};
   * {@code CLOSED} and {@code BUSY} carry {@code null} data.
   */
  public record Answer(
      int formId, Outcome outcome, @Nullable String data, boolean settings) implements TalrorixPayload {
    public static final CustomPacketPayload.Type<Answer> TYPE =
        TalrorixPayload.type("formhud/form_answer");

    /**
     * The record itself does not enforce the data rules; only these factories keep them.
     */
    public static Answer submitted(int formId, String data, boolean settings) {
      return new Answer(formId, Outcome.SUBMITTED, data, settings);
    }

    /**
     * Closed and busy answers always report settings as false, even for a settings form.
     */
    public static Answer closed(int formId) {
      return new Answer(formId, Outcome.CLOSED, null, false);
    }

    public static Answer busy(int formId) {
      return new Answer(formId, Outcome.BUSY, null, false);
    }

    @Override
    public CustomPacketPayload.Type<Answer> type() {
      return TYPE;
    }
  }

  /** The client requests this player's server-settings form. */
  public record RequestSettings() implements TalrorixPayload {
    public static final CustomPacketPayload.Type<RequestSettings> TYPE =
        TalrorixPayload.type("formhud/settings_request");

    @Override
    public CustomPacketPayload.Type<RequestSettings> type() {
      return TYPE;
    }
  }

  /** Which NPC window lifecycle event fired. */
  public enum NpcAction {
    OPENED,
    BUTTON,
    CLOSED
  }

  /**
   * An NPC window lifecycle event. {@code runtimeId} identifies the actor,
   * {@code scene} is the scene name and {@code actionIndex} the clicked button.
   */
  public record NpcAnswer(long runtimeId, String scene, NpcAction action, int actionIndex)
      implements TalrorixPayload {
    public static final CustomPacketPayload.Type<NpcAnswer> TYPE = TalrorixPayload.type("formhud/npc_answer");

    @Override
    public CustomPacketPayload.Type<NpcAnswer> type() {
      return TYPE;
    }
  }
}
