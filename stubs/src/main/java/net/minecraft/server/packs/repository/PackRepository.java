// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final Map<String, PackResources> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(PackResources... packs) {
        for (PackResources pack : packs) available.put(pack.location().id(), pack);
    }

    /**
     * Does nothing in this stub; Minecraft's reload rescans the pack sources for available packs.
     */
    public void reload() {
    }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.addAll(ids);
    }

    public List<PackResources> openAllSelected() {
        List<PackResources> out = new ArrayList<>();
        for (String id : selected) if (available.containsKey(id)) out.add(available.get(id));
        return out;
    }
}
