package dev.talrorix.translate.command.arg;

import com.mojang.brigadier.arguments.ArgumentType;

/**
 * Parsing and suggestions follow Bedrock rules, while the client is told about the separate type
 * from wireType().
 */
public interface BedrockArgument<T> extends ArgumentType<T> {

    /** The Java argument type sent to the client in place of this one. */
    ArgumentType<?> wireType();

    /** Whether the client suggests for this argument itself. */
    default boolean clientSuggests() {
        // Off unless an implementation overrides it.
        return false;
    }
}
