/*
 * Translates Bedrock NPC dialogue packets into custom payloads for the Java client and turns the
 * client's answers back into NpcRequestPackets. onDialogue either forwards a close, or resolves
 * the NPC through the session's EntityTracker and sends an open payload. That payload carries the
 * name, dialogue and buttons, converted by npcText and buttons. onAnswer maps each answer kind to
 * a request type, sends it to Bedrock and reports the answer as consumed. Each path bumps a
 * DebugStats counter.
 */
package dev.talrorix.translate.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.chat.RawText;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import org.cloudburstmc.protocol.bedrock.data.NpcRequestType;
import org.cloudburstmc.protocol.bedrock.packet.NpcDialoguePacket;
import org.cloudburstmc.protocol.bedrock.packet.NpcRequestPacket;

/**
 * Bedrock NPC dialogue handling: inbound open/close mapping and outbound
 * request construction.
 */
public final class NpcDialogues {
    private NpcDialogues() {
    }

    static void onDialogue(TalrorixSession session, NpcDialoguePacket packet) {
        // Both the close and open payloads carry this packet id unchanged.
        long uniqueId = packet.getUniqueEntityId();

        // Close needs no entity lookup.
        if (packet.getAction() == NpcDialoguePacket.Action.CLOSE) {
            session.sendJava(new ClientboundCustomPayloadPacket(new FormPayloads.NpcClose(uniqueId)));
            DebugStats.inc("formhud.npc.close");
            return;
        }

        // The id may be a unique or a runtime id, so try both lookups.
        EntityTracker tracker = session.state(EntityTracker.class);
        TrackedEntity npc = tracker.byUniqueId(uniqueId);
        if (npc == null) {
            npc = tracker.byRuntimeId(uniqueId);
        }
        // With no tracked entity, the packet id is reused as the runtime id. javaId is -1 both
        // then and when the entity is tracked but not spawned.
        long runtimeId = npc != null ? npc.runtimeId : uniqueId;
        int javaId = npc != null && npc.spawned ? npc.javaId : -1;

        // Built once per packet and applied to the name, the dialogue and every button label.
        Function<String, Component> text = npcText(session);
        String scene = packet.getSceneName() == null ? "" : packet.getSceneName();
        session.sendJava(new ClientboundCustomPayloadPacket(new FormPayloads.NpcOpen(
                uniqueId, runtimeId, javaId, scene, text.apply(nullToEmpty(packet.getNpcName())),
                text.apply(nullToEmpty(packet.getDialogue())), buttons(packet.getActionJson(), text))));
        DebugStats.inc("formhud.npc.open");
    }

    /** Only mode-0 actions become buttons; each keeps its original action index. */
    public static List<FormPayloads.NpcButton> buttons(String actionJson, Function<String, Component> text) {
        List<FormPayloads.NpcButton> buttons = new ArrayList<>();
        if (actionJson == null || actionJson.isBlank()) {
            return buttons;
        }
        JsonElement root;
        try {
            root = JsonParser.parseString(actionJson);
        } catch (JsonParseException e) {
            Talrorix.LOG.debug("Unreadable NPC action JSON: {}", e.getMessage());
            DebugStats.inc("formhud.npc.badActions");
            return buttons;
        }
        if (!root.isJsonArray()) {
            return buttons;
        }
        JsonArray actions = root.getAsJsonArray();
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).isJsonObject()) {
                JsonObject action = actions.get(i).getAsJsonObject();
                // A missing mode means mode zero.
                int mode = action.has("mode") && action.get("mode").isJsonPrimitive() ? safeInt(action.get("mode")) : 0;
                if (mode == 0) {
                    buttons.add(new FormPayloads.NpcButton(i, text.apply(FormParser.string(action, "button_name"))));
                }
            }
        }
        return buttons;
    }

    /**
     * OPENED and CLOSED send action type 0, while BUTTON clamps its index to 0–255, so 300 sends
     * 255 and -4 sends 0. The command is always empty. The debug key comes from the lower-cased
     * action name, e.g. BUTTON counts under formhud.npc.button.
     */
    static boolean onAnswer(TalrorixSession session, FormPayloads.NpcAnswer answer) {
        NpcRequestPacket request = new NpcRequestPacket();
        request.setRuntimeEntityId(answer.runtimeId());
        request.setCommand("");
        request.setSceneName(answer.scene());
        switch (answer.action()) {
            case OPENED -> {
                request.setRequestType(NpcRequestType.EXECUTE_OPENING_COMMANDS);
                request.setActionType(0);
            }
            case BUTTON -> {
                request.setRequestType(NpcRequestType.EXECUTE_COMMAND_ACTION);
                request.setActionType(Math.max(0, Math.min(255, answer.actionIndex())));
            }
            case CLOSED -> {
                request.setRequestType(NpcRequestType.EXECUTE_CLOSING_COMMANDS);
                request.setActionType(0);
            }
            default -> {
            }
        }
        session.sendBedrock(request);
        DebugStats.inc("formhud.npc." + answer.action().name().toLowerCase(Locale.ROOT));
        return true; // consumed
    }

    static Function<String, Component> npcText(TalrorixSession session) {
        // Null or empty text gives an empty component. Text that looks raw is converted to legacy
        // form in the session's language and then turned into a component. If that conversion
        // throws, it is counted and the text falls through to plain localization.
        return text -> {
            if (text == null || text.isEmpty()) {
                return Component.empty();
            }
            if (RawText.looksLikeRawText(text)) {
                try {
                    return BedrockText.component(session, FormParser.untab(RawText.toLegacy(text, BedrockText.lang(session))));
                } catch (RuntimeException e) {
                    DebugStats.inc("formhud.npc.badRawText");
                }
            }
            // Plain text, or raw text that could not be converted.
            return BedrockText.localize(session, FormParser.untab(text));
        };
    }

    private static int safeInt(JsonElement value) {
        try {
            // Fractions truncate toward zero (1.9 gives 1), and numeric strings such as "2" parse.
            // Non-numeric text or a boolean lands in the catch and gives 0, while out-of-range
            // values saturate, so 1e10 becomes Integer.MAX_VALUE and is not mode 0.
            return (int) value.getAsDouble();
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return 0;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
