// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// settings that are read from and saved to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    /** Writes the settings to the file, making its folders first. */
    public abstract void save(File file) throws IOException;
}
