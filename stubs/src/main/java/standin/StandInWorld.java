// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** A flat world: stone below y = 64, air above, plus the blocks placed in it. */
public class StandInWorld implements World
{
    public static final int GROUND_LEVEL = 64;

    private record Position(int x, int y, int z) {}

    private final String name;
    private final Map<Position, Material> blocks = new ConcurrentHashMap<>();

    public StandInWorld(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z)
    {
        return new StandInBlock(this, x, y, z);
    }

    public Material getType(int x, int y, int z)
    {
        return blocks.getOrDefault(new Position(x, y, z), y < GROUND_LEVEL ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type)
    {
        blocks.put(new Position(x, y, z), type);
    }

    /** Where players join and arrive when they change to this world: on the ground at 0, 0. */
    public Location getSpawnLocation()
    {
        return new Location(this, 0.5, GROUND_LEVEL, 0.5, 0, 0);
    }
}
