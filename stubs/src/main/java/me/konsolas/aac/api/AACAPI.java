// Stand-in for the AAC API, written from the plug-in's callers (not the real AAC plug-in).
package me.konsolas.aac.api;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Server TPS and per-player ping, bypass flag and violation levels, kept per player UUID; the set and fire
 * methods are the stand-in's own controls (used by the stand-in server's console).
 */
public class AACAPI
{
    private static final AACAPI instance = new AACAPI();

    private volatile double tps = 20.0;
    private final Map<UUID, Integer> pings = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> bypassed = new ConcurrentHashMap<>();
    private final Map<UUID, Map<HackType, Integer>> violationLevels = new ConcurrentHashMap<>();

    public static AACAPI getInstance()
    {
        return instance;
    }

    public double getTPS()
    {
        return this.tps;
    }

    public void setTPS(double tps)
    {
        this.tps = tps;
    }

    public int getPing(Player player)
    {
        return this.pings.getOrDefault(player.getUniqueId(), 0);
    }

    public void setPing(Player player, int ping)
    {
        this.pings.put(player.getUniqueId(), ping);
    }

    public boolean isBypassed(Player player)
    {
        return this.bypassed.getOrDefault(player.getUniqueId(), false);
    }

    public void setBypassed(Player player, boolean bypassed)
    {
        this.bypassed.put(player.getUniqueId(), bypassed);
    }

    public int getViolationLevel(Player player, HackType hackType)
    {
        Map<HackType, Integer> levels = this.violationLevels.get(player.getUniqueId());
        if (levels == null) return 0;
        synchronized (levels)
        {
            return levels.getOrDefault(hackType, 0);
        }
    }

    /**
     * Raises the player's level for the type by one, then calls a PlayerViolationEvent with the message.
     */
    public void fireViolation(Player player, HackType hackType, String message)
    {
        Map<HackType, Integer> levels = this.violationLevels.computeIfAbsent(player.getUniqueId(), u -> new EnumMap<>(HackType.class));
        synchronized (levels)
        {
            levels.merge(hackType, 1, Integer::sum);
        }
        Bukkit.getPluginManager().callEvent(new PlayerViolationEvent(player, hackType, message));
    }
}
