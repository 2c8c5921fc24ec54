// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.Set;
import net.minecraft.commands.arguments.AngleArgument;
import net.minecraft.commands.arguments.OperationArgument;
import net.minecraft.commands.arguments.RangeArgument;
import net.minecraft.commands.arguments.ScoreHolderArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;

public final class ArgumentTypeInfos {
    /**
     * Only these nine types count here; the game recognizes every registered argument type, such
     * as entity or item arguments.
     */
    private static final Set<Class<?>> KNOWN = Set.of(
            FloatArgumentType.class, IntegerArgumentType.class, StringArgumentType.class,
            AngleArgument.class, OperationArgument.class, RangeArgument.Ints.class, ScoreHolderArgument.class,
            BlockPosArgument.class, Vec3Argument.class);

    private ArgumentTypeInfos() {
    }

    public static boolean isClassRecognized(Class<?> type) {
        return KNOWN.contains(type);
    }
}
