// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.potion;

/** A kind of potion effect; the stand-in console picks one by name. */
public final class PotionEffectType
{
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType SLOW = new PotionEffectType("SLOW");
    public static final PotionEffectType JUMP = new PotionEffectType("JUMP");

    private final String name;

    private PotionEffectType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /** The type of that name (ignoring case), or null. */
    public static PotionEffectType getByName(String name)
    {
        for (PotionEffectType type : new PotionEffectType[] {SPEED, SLOW, JUMP}) {
            if (type.name.equalsIgnoreCase(name)) {return type;}
        }
        return null;
    }
}
