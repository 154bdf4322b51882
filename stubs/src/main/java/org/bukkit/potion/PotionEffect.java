// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.potion;

/** An active effect; amplifier 0 is level I. */
public class PotionEffect
{
    private final PotionEffectType type;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int amplifier)
    {
        this.type = type;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType()
    {
        return type;
    }

    public int getAmplifier()
    {
        return amplifier;
    }
}
