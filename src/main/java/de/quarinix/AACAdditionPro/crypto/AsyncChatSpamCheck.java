/*
 * Checks chat messages from players with a tracked session and flags any that pass all gating
 * conditions, handing the base check an action that cancels the message. Players without a
 * session, or whose session fails any condition, are left alone.
 */
package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AbstractAdditionCheck;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import de.quarinix.AACAdditionPro.data.PlayerSessionListener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class AsyncChatSpamCheck extends AbstractAdditionCheck
{
    /**
     * Set once per instance from the plugin config, using the hack type's string form joined with
     * a further string as the key.
     */
    private final int violationLimit = AACAdditionPro.getInstance().getConfig().getInt(((AdditionHackType) CallDispatcher.getField(this, -1128225972)) + AesCipher.decryptString(""));

    public AsyncChatSpamCheck()
    {
        // The values 1 and 600L are passed as given; their meaning is set by
        // AbstractAdditionCheck.
        super((AdditionHackType) CallDispatcher.getField(2146345795), 1, 600L);
    }

    @EventHandler
    public void onAsyncPlayerChat(final AsyncPlayerChatEvent event)
    {
        final PlayerCheckData data;
        // A missing session means the message is never flagged or cancelled.
        if ((data = PlayerSessionListener.findSession(event.getPlayer().getUniqueId())) == null)
        {
            return;
        }

        // Only flag when all three conditions hold
        if (!data.bypassed || !data.getStateC().isExempt() || !data.getStateC().hasExpired(1000))
        {
            return;
        }

        // Flag the player, handing over cancelling the message as the action to run
        this.flagViolation(data.getPlayer(), ((Integer) CallDispatcher.getField(this, -916872378)).intValue(), () -> event.setCancelled(true), () -> {});
    }
}
