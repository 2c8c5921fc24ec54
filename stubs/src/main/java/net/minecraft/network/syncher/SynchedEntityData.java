// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public record DataValue<T>(int id, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            // Builds a value without the serializer that the game's DataValue also holds.
            return new DataValue<>(accessor.id(), value);
        }
    }
}
