// Stand-in for the Minecraft server's console, so GracePlugin can be tried here without a server:
// it starts the stand-in Server with one world and PlaceholderAPI, loads the plug-in's jar and runs
// console commands while the server ticks.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Server;

/**
 * Usage: Console <plugin jar> [server folder, default run]. Reads command lines from standard
 * input, ticks 20 times a second, and on "stop" or the end of input disables the plug-in and exits.
 */
public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Console <plugin jar> [server folder]");
            System.exit(2);
        }
        Server server = new Server(new File(args.length > 1 ? args[1] : "run"), System.out);
        server.createWorld("world");
        server.getPluginManager().addPlugin(new PlaceholderAPIPlugin());
        server.loadPlugin(new File(args[0]));
        server.log("Ready. Type a command (e.g. grace help), or stop.");

        // Lines are read on their own thread and run on the ticking one, as a server does.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                String command = line.trim().replaceFirst("^/", "");
                if (command.equals("stop")) {
                    server.shutdown();
                    return;
                }
                if (!command.isEmpty()) guard(() -> server.dispatchCommand(server.getConsoleSender(), command));
            }
            guard(server::tick);
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    /** A failing command or task is reported and the server goes on, as a real one does. */
    private static void guard(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
