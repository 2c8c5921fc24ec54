/*
 * Drives Bedrock HUD packets through a TestSession and checks the Java packets that come out: boss
 * bars, titles, scoreboard objectives with their scores, and camera instructions sent as a custom
 * payload. Each test builds Bedrock packets and feeds them with t.bedrock, then reads what reached
 * the Java client, in send order, with t.sentJava. In the scoreboard tests the display objective
 * is sent first, and its sort order decides how the scores that follow are written.
 */
package dev.talrorix.translate.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.talrorix.TestSession;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.numbers.FixedFormat;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.world.BossEvent;
import net.minecraft.world.scores.DisplaySlot;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.ScoreInfo;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraEase;
import org.cloudburstmc.protocol.bedrock.data.camera.CameraSetInstruction;
import org.cloudburstmc.protocol.bedrock.packet.BossEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraInstructionPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDisplayObjectivePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetScorePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTitlePacket;
import org.cloudburstmc.protocol.common.NamedDefinition;
import org.junit.jupiter.api.Test;

class HudModuleTest {

    @Test
    void bossBarBecomesJavaBar() {
        TestSession t = new TestSession();
        BossEventPacket boss = new BossEventPacket();
        boss.setAction(BossEventPacket.Action.CREATE);
        boss.setBossUniqueEntityId(42);
        boss.setTitle("\u00a7cWither");
        // 1.5 lies above a full bar, so the progress assertion checks the upper bound.
        boss.setHealthPercentage(1.5f);
        // The test expects Bedrock colour 2 to arrive as RED and overlay 1 as the Java overlay
        // constant with ordinal 1.
        boss.setColor(2);
        boss.setOverlay(1);
        t.bedrock(boss);

        ClientboundBossEventPacket add = t.sentJava(ClientboundBossEventPacket.class).getFirst();
        assertEquals(ClientboundBossEventPacket.Operation.ADD, add.operation());
        // BossBars.uuid derives the Java bar id from the Bedrock id 42, so the REMOVE below
        // addresses the same bar.
        assertEquals(BossBars.uuid(42), add.id());
        // The section-sign colour code is stripped from the plain text of the name.
        assertEquals("Wither", add.event().getName().getString());
        assertEquals(1f, add.event().getProgress(), "health is clamped to a full bar");
        assertEquals(BossEvent.BossBarColor.RED, add.event().getColor());
        assertEquals(BossEvent.BossBarOverlay.values()[1], add.event().getOverlay());

        // The same packet object is reused with only the action changed, and the removal is
        // expected to carry the same UUID.
        boss.setAction(BossEventPacket.Action.REMOVE);
        t.bedrock(boss);
        ClientboundBossEventPacket remove = t.sentJava(ClientboundBossEventPacket.class).getLast();
        assertEquals(ClientboundBossEventPacket.Operation.REMOVE, remove.operation());
        assertEquals(BossBars.uuid(42), remove.id());
    }

    @Test
    void titleBecomesJavaTitle() {
        TestSession t = new TestSession();
        SetTitlePacket title = new SetTitlePacket();
        title.setType(SetTitlePacket.Type.TITLE);
        title.setText("\u00a76Welcome");
        t.bedrock(title);

        Component text = t.sentJava(ClientboundSetTitleTextPacket.class).getFirst().text();
        assertEquals("Welcome", text.getString());
        // The legacy gold code does not appear in the text; it becomes the colour of the first
        // sibling component rather than of the root.
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.GOLD), text.getSiblings().getFirst().getStyle().getColor());
    }

    @Test
    void ascendingSidebarObjectiveSendsNegatedScoresShowingTheRealNumber() {
        TestSession t = new TestSession();
        SetDisplayObjectivePacket display = new SetDisplayObjectivePacket();
        display.setDisplaySlot("sidebar");
        display.setObjectiveId("kills");
        display.setDisplayName("Kills");
        // With ASCENDING order every score sent for this objective is negated.
        display.setSortOrder(Scoreboards.ASCENDING);
        t.bedrock(display);
        SetScorePacket scores = new SetScorePacket();
        scores.setAction(SetScorePacket.Action.SET);
        // Score 7 for a fake scorer named Alice in objective kills.
        scores.setInfos(List.of(new ScoreInfo(1, "kills", 7, ScoreInfo.ScorerType.FAKE, "Alice", -1)));
        t.bedrock(scores);

        ClientboundSetObjectivePacket objective = t.sentJava(ClientboundSetObjectivePacket.class).getFirst();
        // Method 0 is the add operation of the Java objective packet.
        assertEquals(0, objective.method());
        assertEquals("kills", objective.objective().getName());
        assertEquals("Kills", objective.objective().getDisplayName().getString());
        ClientboundSetDisplayObjectivePacket shown = t.sentJava(ClientboundSetDisplayObjectivePacket.class).getFirst();
        assertEquals(DisplaySlot.SIDEBAR, shown.slot());
        assertEquals("kills", shown.objective().getName());

        ClientboundSetScorePacket score = t.sentJava(ClientboundSetScorePacket.class).getFirst();
        // Fake scorers are keyed by their name with FAKE_PREFIX in front, while the display
        // component keeps the bare name.
        assertEquals(Scoreboards.FAKE_PREFIX + "Alice", score.owner());
        assertEquals("kills", score.objectiveName());
        assertEquals(-7, score.score(), "Java sorts descending, so ascending scores go negated");
        assertEquals("Alice", score.display().orElseThrow().getString());
        // The sent score is negated, so a FixedFormat carries the real value, 7, in red, and the
        // player sees the original number.
        FixedFormat shownNumber = (FixedFormat) score.numberFormat().orElseThrow();
        assertEquals("7", shownNumber.value().getString());
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.RED), shownNumber.value().getStyle().getColor());
    }

    /**
     * Sends a display objective for the slot, named after the objective, then one fake score for
     * scorer x whose value also serves as its score id.
     */
    static void show(TestSession t, String slot, String objective, int sortOrder, int score) {
        SetDisplayObjectivePacket display = new SetDisplayObjectivePacket();
        display.setDisplaySlot(slot);
        display.setObjectiveId(objective);
        display.setDisplayName(objective);
        display.setSortOrder(sortOrder);
        t.bedrock(display);
        SetScorePacket scores = new SetScorePacket();
        scores.setAction(SetScorePacket.Action.SET);
        scores.setInfos(List.of(new ScoreInfo(score, objective, score, ScoreInfo.ScorerType.FAKE, "x", -1)));
        t.bedrock(scores);
    }

    @Test
    void descendingScoresGoAsIsExtremeAscendingOnesDoNotOverflowAndUnknownSlotsAreDropped() {
        TestSession t = new TestSession();
        // belowname with descending order keeps 20 as is. For list, plain negation of
        // Integer.MIN_VALUE would wrap back to MIN_VALUE, so MAX_VALUE is expected instead. hotbar
        // is not a known slot.
        show(t, "belowname", "hp", 1, 20);
        show(t, "list", "low", Scoreboards.ASCENDING, Integer.MIN_VALUE);
        show(t, "hotbar", "nope", 1, 3);

        List<ClientboundSetScorePacket> sent = t.sentJava(ClientboundSetScorePacket.class);
        // Two scores, not three: the hotbar objective and its score are dropped entirely, and the
        // slot list below has no entry for it.
        assertEquals(2, sent.size());
        assertEquals(20, sent.get(0).score());
        assertEquals(Optional.empty(), sent.get(0).numberFormat());
        assertEquals(Integer.MAX_VALUE, sent.get(1).score());
        // The fixed number shows the real MIN_VALUE in yellow here, where the sidebar case used
        // red.
        FixedFormat real = (FixedFormat) sent.get(1).numberFormat().orElseThrow();
        assertEquals(Integer.toString(Integer.MIN_VALUE), real.value().getString());
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.YELLOW), real.value().getStyle().getColor());
        assertEquals(List.of(DisplaySlot.BELOW_NAME, DisplaySlot.LIST),
                t.sentJava(ClientboundSetDisplayObjectivePacket.class).stream().map(ClientboundSetDisplayObjectivePacket::slot).toList());
    }

    @Test
    void cameraInstructionWithEaseBecomesCameraPayload() {
        TestSession t = new TestSession();
        CameraInstructionPacket packet = new CameraInstructionPacket();
        // An anonymous NamedDefinition supplies only the preset identifier; minecraft:free is
        // expected to map to base FREE.
        packet.setSetInstruction(new CameraSetInstruction(new NamedDefinition() {
            @Override public String getIdentifier() { return "minecraft:free"; }
            @Override public int getRuntimeId() { return 0; }
        }, new CameraSetInstruction.EaseData(CameraEase.IN_OUT_QUAD, 2.5f), Vector3f.from(1, 70, -3),
                null, null, null, null));
        t.bedrock(packet);

        // The instruction travels as a custom payload, so the stream picks the first
        // HudPayloads.Camera among any custom payloads sent.
        CameraData.Instruction instruction = t.sentJava(ClientboundCustomPayloadPacket.class).stream()
                .map(ClientboundCustomPayloadPacket::payload)
                .filter(HudPayloads.Camera.class::isInstance).map(p -> ((HudPayloads.Camera) p).instruction())
                .findFirst().orElseThrow();
        CameraData.Set set = instruction.set();
        assertEquals(CameraData.Base.FREE, set.preset().base());
        assertEquals(new CameraData.Ease(Easing.IN_OUT_QUAD, 2.5f), set.ease());
        assertEquals(70.0, set.pos().y);
        // The instruction gave no fade, so the fade stays null.
        assertNull(instruction.fade());
    }
}
