// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** A position in a world; its type is read from the world each time. */
public class StandInBlock implements Block
{
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z)
    {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType()
    {
        return world.getType(x, y, z);
    }

    @Override
    public Location getLocation()
    {
        return new Location(world, x, y, z, 0, 0);
    }

    @Override
    public World getWorld()
    {
        return world;
    }

    @Override
    public Block getRelative(BlockFace face)
    {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public boolean isEmpty()
    {
        return getType() == Material.AIR;
    }
}
