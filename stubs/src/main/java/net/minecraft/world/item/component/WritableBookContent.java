// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
    public Stream<String> getPages(boolean filtered) {
        return pages.stream().map(page -> filtered ? page.filtered().orElse(page.raw()) : page.raw());
    }
}
