// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.renderer.chunk;

import org.jspecify.annotations.Nullable;

public class SectionRenderDispatcher {
    public class RenderSection {
        private long sectionNode;

        public RenderSection(long sectionNode) {
            this.sectionNode = sectionNode;
        }

        private boolean hasAllNeighbors() {
            // Always true here; the game checks loaded neighbours.
            return true;
        }

        public @Nullable CompileTask createCompileTask() {
            return hasAllNeighbors() ? new CompileTask() : null;
        }

        public class CompileTask {
        }
    }
}
