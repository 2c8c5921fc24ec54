package dev.talrorix.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.login.BedrockJwt;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.lenni0451.commons.httpclient.HttpClient;

/**
 * The on-disk form of the Bedrock account list.
 *
 * <p>Reading is fault-tolerant: a record this build cannot interpret is
 * kept and written back on the next save instead of being discarded.
 */
public final class AccountStore {

    /** Schema version written to the file. */
    public static final int VERSION = 1;

    /**
     * Read and write for the owner, nothing for group or others.
     */
    private static final Set<PosixFilePermission> OWNER_ONLY =
            PosixFilePermissions.fromString("rw-------");

    private AccountStore() {}

    /** What a read produced. */
    public record Contents(List<BedrockAccount> accounts, UUID selected, List<JsonObject> unknown) {}

    /**
     * Reads {@code file}, or returns an empty set when it does not exist.
     *
     * <p>Accounts of a type this build cannot interpret, or that fail to
     * load, survive as {@link Contents#unknown()}.
     *
     * @throws IOException when the file exists but cannot be read
     */
    public static Contents read(Path file, HttpClient http) throws IOException {
        // A missing file is a first run: empty contents and no error.
        if (!Files.exists(file)) {
            return new Contents(List.of(), null, List.of());
        }
        // Unreadable text or a non-object root throws here; AccountManager catches both and starts
        // empty.
        JsonObject root =
                JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();

        List<BedrockAccount> accounts = new ArrayList<>();
        List<JsonObject> unknown = new ArrayList<>();
        // A missing or non-array "accounts" reads as no accounts.
        JsonArray entries =
                root.has("accounts") && root.get("accounts").isJsonArray()
                        ? root.getAsJsonArray("accounts")
                        : new JsonArray();
        for (JsonElement element : entries) {
            // Non-object elements are neither loaded nor kept in unknown, so the next save drops
            // them.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            // A missing type reads as "" and lands in unknown.
            String type = BedrockAccount.readString(entry, "type", "");
            try {
                switch (type) {
                    case "microsoft" -> accounts.add(MicrosoftAccount.fromJson(entry, http));
                    case "offline" -> accounts.add(OfflineAccount.fromJson(entry));
                    default -> unknown.add(entry);
                }
            } catch (Exception e) {
                // Catching every Exception keeps a record that fails to load so it can be written
                // back verbatim.
                Talrorix.LOG.error("Skipping an unreadable {} account in {}", type, file, e);
                unknown.add(entry);
            }
        }

        UUID selected = null;
        // A missing or unparsable selection becomes null, and AccountManager then picks the first
        // account.
        String selectedId = BedrockAccount.readString(root, "selected", "");
        if (!selectedId.isEmpty()) {
            try {
                selected = UUID.fromString(selectedId);
            } catch (IllegalArgumentException ignored) {
                // An unparsable selection is no selection.
            }
        }
        return new Contents(accounts, selected, unknown);
    }

    /** The file form of {@code accounts}, preserving {@code unknown} verbatim. */
    public static JsonObject toJson(List<BedrockAccount> accounts, UUID selected, List<JsonObject> unknown) {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        if (selected != null) {
            root.addProperty("selected", selected.toString());
        }
        JsonArray entries = new JsonArray();
        for (BedrockAccount account : accounts) {
            entries.add(account.toJson());
        }
        // Unknown records are written after the known ones, so on reload they follow every known
        // account.
        for (JsonObject entry : unknown) {
            entries.add(entry);
        }
        root.add("accounts", entries);
        return root;
    }

    /**
     * Writes {@code json} to {@code file}: to a temporary file first,
     * permissions already restricted, then moved into place.
     */
    public static void write(Path file, JsonObject json) throws IOException {
        // Absolute first, so a bare file name still has a parent directory.
        Path directory = file.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        // The temporary file sits in the same directory, so the move stays within one file system
        // and can be an atomic rename.
        Path temp = directory.resolve(file.getFileName() + ".tmp");
        // A leftover from an interrupted write is removed, because createFile fails when the file
        // exists.
        Files.deleteIfExists(temp);
        // The token is a credential: the file must never exist readable
        // by anyone but the player.
        boolean posix = FileSystems.getDefault()
                .supportedFileAttributeViews()
                .contains("posix");
        if (posix) {
            // The permissions are applied at creation, so the file is never briefly readable by
            // others.
            Files.createFile(
                    temp,
                    PosixFilePermissions.asFileAttribute(OWNER_ONLY));
        } else {
            Files.createFile(temp);
            restrictToOwner(temp);
        }
        try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            BedrockJwt.GSON.toJson(json, writer);
        }
        try {
            // An atomic move means readers see the old file or the new one, never a partial write.
            // Otherwise a plain replace is used.
            Files.move(
                    temp,
                    file,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // Makes sure the final file is owner-only as well.
        if (posix) {
            Files.setPosixFilePermissions(file, OWNER_ONLY);
        }
    }

    private static void restrictToOwner(Path path) {
        // Best effort where POSIX permissions are not available.
        File file = path.toFile();
        // Uses & rather than &&, so all four calls run even when one fails. Everyone's access is
        // cleared first, then the owner's is granted.
        boolean ok = file.setReadable(false, false) & file.setReadable(true, true)
                & file.setWritable(false, false) & file.setWritable(true, true);
        if (!ok) {
            Talrorix.LOG.debug("Could not restrict {} to its owner", path);
        }
    }
}
