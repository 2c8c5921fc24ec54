// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world;

public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Pass, InteractionResult.Fail {
    Success SUCCESS = new Success(SwingSource.PREDICTED);
    Pass PASS = new Pass();
    Fail FAIL = new Fail();

    default boolean consumesAction() {
        return false;
    }

    record Success(SwingSource swingSource) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Pass() implements InteractionResult {
    }

    record Fail() implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    enum SwingSource {
        NONE, PREDICTED, SERVER
    }
}
