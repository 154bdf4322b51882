// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Walks the blocks a ray passes through, in order: first the block holding the start (raised by yOffset), then each
 * block the ray enters, while the distance along the ray stays within maxDistance.
 */
public class BlockIterator implements Iterator<Block>
{
    private final World world;
    private final int maxDistance;
    private final int[] block = new int[3];
    private final int[] step = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private boolean first = true;

    public BlockIterator(World world, Vector start, Vector direction, double yOffset, int maxDistance)
    {
        this.world = world;
        this.maxDistance = maxDistance;
        double[] origin = {start.getX(), start.getY() + yOffset, start.getZ()};
        double[] dir = {direction.getX(), direction.getY(), direction.getZ()};
        double length = Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
        for (int axis = 0; axis < 3; axis++) {
            block[axis] = (int) Math.floor(origin[axis]);
            double d = length == 0 ? 0 : dir[axis] / length;
            if (d == 0) {
                tMax[axis] = Double.POSITIVE_INFINITY;
                tDelta[axis] = Double.POSITIVE_INFINITY;
                continue;
            }
            step[axis] = d > 0 ? 1 : -1;
            double boundary = d > 0 ? block[axis] + 1 : block[axis];
            tMax[axis] = (boundary - origin[axis]) / d;
            tDelta[axis] = 1 / Math.abs(d);
        }
    }

    /** The axis whose next block boundary the ray reaches first. */
    private int nextAxis()
    {
        return tMax[0] <= tMax[1] ? (tMax[0] <= tMax[2] ? 0 : 2) : (tMax[1] <= tMax[2] ? 1 : 2);
    }

    @Override
    public boolean hasNext()
    {
        return first || tMax[nextAxis()] <= maxDistance;
    }

    @Override
    public Block next()
    {
        if (!hasNext()) {throw new NoSuchElementException();}
        if (first) {
            first = false;
        } else {
            int axis = nextAxis();
            block[axis] += step[axis];
            tMax[axis] += tDelta[axis];
        }
        return world.getBlockAt(block[0], block[1], block[2]);
    }
}
