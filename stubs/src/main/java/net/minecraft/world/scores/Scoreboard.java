// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps display objectives, per-holder scores (insertion order) and holder teams. */
public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<String, ScoreHolder> holders = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Integer>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByHolder = new HashMap<>();

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayObjectives.get(slot);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayObjectives.remove(slot);
        else displayObjectives.put(slot, objective);
    }

    public Collection<ScoreHolder> getTrackedPlayers() {
        return new ArrayList<>(holders.values());
    }

    public Map<Objective, Integer> listPlayerScores(ScoreHolder holder) {
        Map<Objective, Integer> map = scores.get(holder.getScoreboardName());
        return map == null ? new HashMap<>() : new LinkedHashMap<>(map);
    }

    public void setScore(ScoreHolder holder, Objective objective, int value) {
        String name = holder.getScoreboardName();
        holders.putIfAbsent(name, holder);
        scores.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(objective, value);
    }

    public PlayerTeam getPlayersTeam(String holderName) {
        return teamsByHolder.get(holderName);
    }

    public void addPlayerToTeam(String holderName, PlayerTeam team) {
        // Only maps the name to the team: unlike the game's scoreboard, the team's own member set
        // is untouched and nothing is returned.
        teamsByHolder.put(holderName, team);
    }

    /** Drops every holder, score, team membership and display objective. */
    public void clear() {
        displayObjectives.clear();
        holders.clear();
        scores.clear();
        teamsByHolder.clear();
    }
}
