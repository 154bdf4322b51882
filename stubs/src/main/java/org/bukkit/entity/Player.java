// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface Player extends HumanEntity, CommandSender
{
    boolean isOnline();

    /** This player while online, else null. */
    Player getPlayer();

    Location getLocation();

    World getWorld();

    /** Moves the player after a PlayerTeleportEvent; false if that was cancelled. */
    boolean teleport(Location location);

    boolean isOnGround();

    boolean isSprinting();

    boolean isSneaking();

    boolean isInsideVehicle();

    boolean getAllowFlight();

    Collection<PotionEffect> getActivePotionEffects();

    /** The active effect of that type, or null. */
    PotionEffect getPotionEffect(PotionEffectType type);

    /** Sends the inventory contents to the client again. */
    void updateInventory();
}
