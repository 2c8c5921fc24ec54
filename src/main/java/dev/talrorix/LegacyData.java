package dev.talrorix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The Aquifer-to-Talrorix migration. It moves the directories written under the old id onto the
 * new names: destinations that already exist are never touched, and failures never block the game.
 */
public final class LegacyData {

    /** The id the data was stored under before the rename. */
    public static final String OLD_ID = "aquifer";

    private LegacyData() {
    }

    /** Migrates every legacy location to its Talrorix counterpart. Safe to call on every launch. */
    public static void migrate() {
        FabricLoader loader = FabricLoader.getInstance();
        Path config = loader.getConfigDir();
        // Directory first, file second: the settings file is renamed only once its directory moved.
        if (move(config.resolve(OLD_ID), config.resolve(Talrorix.ID))) {
            // After the directory moved, the file inside still has the old name; renamed here to
            // the name the config step reads.
            Path oldFile = config.resolve(Talrorix.ID).resolve(OLD_ID + ".json");
            Path newFile = config.resolve(Talrorix.ID).resolve(Talrorix.ID + ".json");
            move(oldFile, newFile);
        }
        // The game-directory data migrates on its own, whatever happened to the config.
        move(loader.getGameDir().resolve(OLD_ID), loader.getGameDir().resolve(Talrorix.ID));
    }

    /**
     * Moves a legacy path onto its new name, never over one that already exists, never
     * throwing. Returns whether a move happened.
     */
    static boolean move(Path from, Path to) {
        // An existing destination is left alone, so a second launch does nothing; both paths then
        // stay as they are.
        if (!Files.exists(from) || Files.exists(to)) return false;
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
            Talrorix.LOG.info("Moved {} to {} (Aquifer is now Talrorix)", from.getFileName(), to.getFileName());
            return true;
        } catch (IOException atomicFailed) {
            try {
                // The filesystem refused the atomic move: fall back to the plain one.
                Files.move(from, to);
                return true;
            } catch (IOException e) {
                // The exception goes last in the array so SLF4J logs its stack trace.
                Talrorix.LOG.warn("Could not move {} to {}; Talrorix starts with fresh settings", new Object[] {from, to, e});
                return false;
            }
        }
    }
}
