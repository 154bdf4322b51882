package de.quarinix.AACAdditionPro.check;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface ViolationCheck extends AdditionCheck
{
    /**
     * Gets the Violation Level of a player for the specific check.
     **/
    int getViolationLevel(UUID uuid);

    /**
     * Adds Violations to a player.
     **/
    void addViolations(Player player, int amount);
}
