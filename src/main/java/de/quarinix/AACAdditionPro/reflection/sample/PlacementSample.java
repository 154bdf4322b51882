package de.quarinix.AACAdditionPro.reflection.sample;

import org.bukkit.block.Block;

/**
 * One placed block together with the time of the placement and the spacing byte that weights it
 * in a block history.
 */
public final class PlacementSample
{
    private final Block block;
    private final long time;
    private final byte spacing;

    public PlacementSample(final Block block, final long time, final byte spacing)
    {
        this.block = block;
        this.time = time;
        this.spacing = spacing;
    }

    public Block getBlock()
    {
        return block;
    }

    public long getTime()
    {
        return time;
    }

    public byte getSpacing()
    {
        return spacing;
    }
}
