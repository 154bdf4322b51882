/*
 * Registers a PacketModifier listener, and on each entity update for a player calls prepareFor and
 * trySetEntityHidden with false, then sends that player equipment packets for the entity with a
 * null item stack.
 */
package de.quarinix.AACAdditionPro.packet.entity;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import de.quarinix.AACAdditionPro.visibility.EntityVisibility;
import de.quarinix.AACAdditionPro.packets.WrapperPlayServerEntityEquipment;

public final class EntityHidingCheck extends EntityVisibility
{
    @Override
    protected PacketAdapter createListener(Plugin plugin)
    {
        // The priority and packet type come from static fields looked up by numeric key.
        return new PacketModifier(this, plugin,
                                  (ListenerPriority) ReflectiveAccess.getStaticFieldValue(-653709742),
                                  (PacketType) ReflectiveAccess.getStaticFieldValue(-26792369));
    }

    @Override
    public void onEntityUpdate(final Player player, final Entity entity)
    {
        prepareFor(player, entity);
        trySetEntityHidden(player, entity.getEntityId(), false);

        // Clear every equipment slot of the entity for this player.
        final WrapperPlayServerEntityEquipment equip = new WrapperPlayServerEntityEquipment();
        equip.setEntityId(entity.getEntityId());
        equip.setItemStack(null);
        // Slots 0 to 5 inclusive, six packets, all from the one wrapper with only its slot
        // changed.
        for (short i = 0; i <= 5; i++) {
            equip.setSlot(i);
            equip.send(player);
        }
    }
}
