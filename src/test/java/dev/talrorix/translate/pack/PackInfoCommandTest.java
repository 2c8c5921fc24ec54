/*
 * Registers the mod's client commands into a fresh dispatcher once game data has loaded, then
 * parses two command lines against it. The checks confirm that entity lookup sits under packinfo
 * and is not reachable directly under the root.
 */
package dev.talrorix.translate.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import dev.talrorix.TestSession;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

import org.junit.jupiter.api.Test;

/** The pack-info command tree, as the mod registers it when its data loads, has {@code packinfo entity}. */
class PackInfoCommandTest {

    @Test
    void packInfoTreeHasEntityUnderPackinfoOnly() {
        TestSession.loadGame();
        var dispatcher = new CommandDispatcher<FabricClientCommandSource>();
        // Firing the Fabric registration event fills this dispatcher; null is passed as the second
        // argument.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);

        var entity = dispatcher.parse("talrorix packinfo entity minecraft:zombie villager", null);
        assertFalse(entity.getReader().canRead(), "whole line consumed");
        assertNotNull(entity.getContext().getCommand());
        // The identifier keeps the space and the word after it, so the argument reads to the end
        // of the line.
        assertEquals("minecraft:zombie villager", entity.getContext().getArguments().get("identifier").getResult());

        var wrong = dispatcher.parse("talrorix entity minecraft:zombie", null);
        // A failed parse shows either as input left unread or as recorded exceptions, so either
        // one counts.
        assertTrue(wrong.getReader().canRead() || !wrong.getExceptions().isEmpty(), "talrorix entity is not a command");
        assertNull(wrong.getContext().getCommand());
    }
}
