// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.common.util;

import java.util.*;

public final class TypeMap<T> {
    private final String type;
    private final Map<Integer, T> byId;
    private final Map<T, Integer> toId;

    private TypeMap(String type, Map<Integer, T> byId) {
        this.type = type;
        this.byId = byId;
        this.toId = new HashMap<>();
        byId.forEach((id, value) -> toId.putIfAbsent(value, id));
    }

    public static <T> Builder<T> builder(Class<T> typeClass) {
        return new Builder<>(typeClass.getSimpleName());
    }

    public static <T> Builder<T> builder(String type) {
        return new Builder<>(type);
    }

    public int getId(T value) {
        Integer id = toId.get(value);
        if (id == null) throw new IllegalArgumentException(type + " has no id for " + value);
        return id;
    }

    public T getType(int id) {
        T value = byId.get(id);
        if (value == null) throw new IllegalArgumentException(type + " has no value for id " + id);
        return value;
    }

    public T getTypeUnsafe(int id) {
        return byId.get(id);
    }

    public Builder<T> toBuilder() {
        Builder<T> builder = new Builder<>(type);
        builder.byId.putAll(byId);
        return builder;
    }

    public static final class Builder<T> {
        private final String type;
        private final Map<Integer, T> byId = new LinkedHashMap<>();

        private Builder(String type) {
            this.type = type;
        }

        /**
         * Overwrites a value already stored at id, unlike the library's builder, which rejects
         * inserting at an occupied id.
         */
        public Builder<T> insert(int id, T value) {
            byId.put(id, value);
            return this;
        }

        /**
         * Also adds an id that held nothing, unlike the library's builder, which rejects replacing
         * an empty id.
         */
        public Builder<T> replace(int id, T value) {
            byId.put(id, value);
            return this;
        }

        public Builder<T> remove(int id) {
            byId.remove(id);
            return this;
        }

        public Builder<T> shift(int startId, int amount) {
            Map<Integer, T> shifted = new LinkedHashMap<>();
            byId.forEach((id, value) -> shifted.put(id >= startId ? id + amount : id, value));
            byId.clear();
            byId.putAll(shifted);
            return this;
        }

        public TypeMap<T> build() {
            return new TypeMap<>(type, new HashMap<>(byId));
        }
    }
}
