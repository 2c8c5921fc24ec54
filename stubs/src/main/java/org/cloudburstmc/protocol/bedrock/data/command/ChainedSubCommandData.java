// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

import java.util.*;

public class ChainedSubCommandData {
    private String name;
    private List<Value> values = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Value> getValues() {
        return values;
    }

    public ChainedSubCommandData(String name) {
        this.name = name;
    }

    public static final class Value {
        private final String first;
        private final String second;

        public Value(String first, String second) {
            this.first = first;
            this.second = second;
        }

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }
    }
}
