// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs.metadata.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.chat.Component;
import net.minecraft.util.InclusiveRange;

public record PackMetadataSection(Component description, InclusiveRange<PackFormat> supportedFormats) {
    public static final Type CLIENT_TYPE = new Type();

    public static final class Type {
        private Type() {
        }

        /** Encodes to JSON {description, min_format, max_format}; other forms are not supported here. */
        public Codec<PackMetadataSection> codec() {
            return new Codec<>() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PackMetadataSection section) {
                    if (ops != JsonOps.INSTANCE) return DataResult.error("Only JSON is supported");
                    JsonObject out = new JsonObject();
                    // Writes only the plain string in this stub, dropping styling; Minecraft
                    // encodes the full text component.
                    out.addProperty("description", section.description().getString());
                    out.add("min_format", format(section.supportedFormats().minInclusive()));
                    out.add("max_format", format(section.supportedFormats().maxInclusive()));
                    return DataResult.success((T) out);
                }
            };
        }

        private static JsonArray format(PackFormat format) {
            JsonArray out = new JsonArray();
            out.add(format.major());
            out.add(format.minor());
            return out;
        }
    }
}
