// Stand-in for Bukkit's Block: a place in a world and what it holds.
package org.bukkit.block;

import org.bukkit.Location;

public class Block {
    private final Location location;
    private final BlockState state;

    public Block(Location location, BlockState state) {
        this.location = location;
        this.state = state;
    }

    public Location getLocation() { return location; }
    /**
     * Same state each call, unlike Bukkit's fresh snapshots.
     */
    public BlockState getState() { return state; }
}
