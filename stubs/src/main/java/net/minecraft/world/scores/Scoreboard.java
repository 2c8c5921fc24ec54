// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

/** Objectives, display slots and scores, as set on it. */
public class Scoreboard {
    /**
     * Nothing here ever fills these maps, so every query comes back empty or null.
     */
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);
    private final Map<String, Map<Objective, Integer>> scores = new LinkedHashMap<>();

    public Collection<Objective> getObjectives() {
        return objectives.values();
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        displays.values().removeIf(o -> o == objective);
        for (Map<Objective, Integer> s : scores.values()) s.remove(objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displays.get(slot);
    }

    public Collection<ScoreHolder> getTrackedPlayers() {
        List<ScoreHolder> out = new ArrayList<>();
        for (String name : scores.keySet()) out.add(() -> name);
        return out;
    }

    public void resetAllPlayerScores(ScoreHolder holder) {
        scores.remove(holder.getScoreboardName());
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> out = new ArrayList<>();
        scores.forEach((name, s) -> {
            Integer v = s.get(objective);
            // Display is always null here, unlike Minecraft, which passes the score's own display.
            if (v != null) out.add(new PlayerScoreEntry(name, v, (Component) null));
        });
        return out;
    }
}
