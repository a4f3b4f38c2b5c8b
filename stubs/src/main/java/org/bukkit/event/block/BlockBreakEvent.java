// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a player breaks a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockBreakEvent extends BlockEvent implements Cancellable {

    public BlockBreakEvent(Block block, Player player) {
        super(block, player);
    }
}
