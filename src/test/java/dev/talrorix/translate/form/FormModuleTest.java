/*
 * Follows a Bedrock ModalFormRequestPacket to the Java client and back. The session sends a
 * FormPayloads.Show custom payload, and a real ServerFormScreen is built from it. What its button
 * writes on a client Connection is fed back into the session as a ModalFormResponsePacket. Each
 * form id is answered at most once. Malformed form JSON is never shown and is answered as closed
 * by the user.
 */
package dev.talrorix.translate.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.translate.form.screen.FormButton;
import dev.talrorix.translate.form.screen.ServerFormScreen;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

import org.cloudburstmc.protocol.bedrock.data.ModalFormCancelReason;
import org.cloudburstmc.protocol.bedrock.packet.ModalFormRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ModalFormResponsePacket;
import org.junit.jupiter.api.Test;

class FormModuleTest {

    static FormPayloads.Show shown(TestSession t) {
        // Takes the first Show payload; orElseThrow fails the test if none was sent.
        return t.sentJava(ClientboundCustomPayloadPacket.class).stream().map(ClientboundCustomPayloadPacket::payload)
                .filter(FormPayloads.Show.class::isInstance).map(FormPayloads.Show.class::cast).findFirst().orElseThrow();
    }

    static void buttons(GuiEventListener listener, List<FormButton> out) {
        if (listener instanceof FormButton button) out.add(button);
        // Walks the widget tree depth first and collects FormButtons in on-screen child order,
        // nested containers included.
        if (listener instanceof ContainerEventHandler container) container.children().forEach(c -> buttons(c, out));
    }

    @Test
    void modalFormIsShownAndTheClickedButtonAnswersTheServer() {
        TestSession t = new TestSession();
        ModalFormRequestPacket request = new ModalFormRequestPacket();
        request.setFormId(5);
        // The §l bold code is style only, so the title's plain text is "Shop".
        request.setFormData("{\"type\":\"modal\",\"title\":\"\u00a7lShop\",\"content\":\"Buy the sword?\","
                + "\"button1\":\"Yes\",\"button2\":\"No\"}");
        t.bedrock(request);

        FormPayloads.Show show = shown(t);
        assertEquals(5, show.formId());
        Form.Modal modal = assertInstanceOf(Form.Modal.class, show.form());
        assertEquals("Shop", modal.title().getString());
        assertEquals("Buy the sword?", modal.content().getString());
        assertEquals("Yes", modal.button1().getString());
        assertEquals("No", modal.button2().getString());

        // The client opens the form's screen and the player clicks "Yes"; what the screen sends goes to the session.
        Minecraft minecraft = Minecraft.getInstance();
        // EmbeddedChannel keeps what the Connection writes, so the screen's answer can be read
        // with readOutbound instead of going over a network.
        EmbeddedChannel wire = new EmbeddedChannel();
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        connection.configurePacketHandler(wire.pipeline());
        // The screen sends its answer through Minecraft's current connection, so one is installed
        // for the length of the click.
        minecraft.setConnection(new ClientPacketListener(minecraft, connection, null, null));
        try {
            ServerFormScreen screen = ServerFormScreen.create(show.formId(), show.form());
            minecraft.gui.setScreen(screen);
            List<FormButton> buttons = new ArrayList<>();
            screen.children().forEach(c -> buttons(c, buttons));
            assertEquals(List.of("Yes", "No"), buttons.stream().map(b -> b.getMessage().getString()).toList());
            // Clicks "Yes", the first button.
            buttons.getFirst().onClick(new MouseButtonEvent(0, 0, new MouseButtonInfo(0, 0)), false);
            ServerboundCustomPayloadPacket answer = wire.readOutbound();
            t.java(answer);
        } finally {
            // Minecraft is a shared singleton, so the screen and connection are cleared even when
            // an assertion fails.
            minecraft.gui.setScreen(null);
            minecraft.setConnection(null);
            wire.finishAndReleaseAll();
        }

        ModalFormResponsePacket response = t.sentBedrock(ModalFormResponsePacket.class).getFirst();
        assertEquals(5, response.getFormId());
        // "Yes" on a modal answers as "true\n", with no cancel reason.
        assertEquals("true\n", response.getFormData());
        assertEquals(Optional.empty(), response.getCancelReason());

        // The form is answered once: a second answer for it is dropped.
        t.java(new ServerboundCustomPayloadPacket(FormPayloads.Answer.closed(5)));
        assertEquals(1, t.sentBedrock(ModalFormResponsePacket.class).size());
    }

    @Test
    void brokenFormIsAnsweredClosedAndAClosedFormSaysSo() {
        TestSession t = new TestSession();
        ModalFormRequestPacket broken = new ModalFormRequestPacket();
        broken.setFormId(8);
        // Truncated JSON cannot be parsed.
        broken.setFormData("{\"type\":\"modal\",");
        t.bedrock(broken);
        ModalFormRequestPacket form = new ModalFormRequestPacket();
        form.setFormId(9);
        form.setFormData("{\"type\":\"form\",\"title\":\"Menu\",\"content\":\"\",\"buttons\":[{\"text\":\"A\"}]}");
        t.bedrock(form);
        // The player answers form 9 as busy instead of picking a button.
        t.java(new ServerboundCustomPayloadPacket(FormPayloads.Answer.busy(9)));

        List<ModalFormResponsePacket> responses = t.sentBedrock(ModalFormResponsePacket.class);
        assertEquals(2, responses.size());
        assertEquals(8, responses.get(0).getFormId());
        // The broken form is answered at once as USER_CLOSED.
        assertEquals(Optional.of(ModalFormCancelReason.USER_CLOSED), responses.get(0).getCancelReason());
        assertEquals(9, responses.get(1).getFormId());
        // The busy answer carries no form data, only the USER_BUSY reason.
        assertEquals(null, responses.get(1).getFormData());
        assertEquals(Optional.of(ModalFormCancelReason.USER_BUSY), responses.get(1).getCancelReason());
        // Form 8 never reached the client.
        assertTrue(t.sentJava(ClientboundCustomPayloadPacket.class).stream()
                .noneMatch(p -> p.payload() instanceof FormPayloads.Show s && s.formId() == 8));
    }
}
