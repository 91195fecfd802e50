package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit server that hosts plug-ins: java -jar server.jar [--no-vault] PLUGIN.jar...
 * It enables a plug-in named Vault with an economy that keeps balances per player UUID, unless
 * --no-vault is given, then loads and enables each plug-in, and runs console lines from standard
 * input until "stop" or its end:
 * join NAME [op] [PERMISSION...], as NAME COMMAND [ARGS...], eco NAME [AMOUNT], or a command that
 * the console runs.
 */
public class StandInServer {

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Logger.getLogger("").getHandlers()[0].setEncoding("UTF-8");
        Server server = new Server();
        Bukkit.setServer(server);
        PluginManager pluginManager = server.getPluginManager();
        Map<UUID, Double> balances = new HashMap<UUID, Double>();
        List<String> files = new ArrayList<String>(Arrays.asList(args));
        if (!files.remove("--no-vault")) {
            server.getServicesManager().register(Economy.class, new Economy() {
                public double getBalance(OfflinePlayer player) {
                    return balances.getOrDefault(player.getUniqueId(), 0.0);
                }

                public void withdrawPlayer(OfflinePlayer player, double amount) {
                    balances.put(player.getUniqueId(), getBalance(player) - amount);
                }
            });
            JavaPlugin vault = new JavaPlugin() {
            };
            vault.init(new PluginDescriptionFile(new StringReader("name: Vault\nversion: 1.0")));
            pluginManager.enablePlugin(vault);
        }
        for (String file : files) {
            pluginManager.enablePlugin(pluginManager.loadPlugin(new File(file)));
        }

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split(" +");
            try {
                if (words[0].equals("join")) {
                    List<String> permissions = Arrays.asList(words).subList(2, words.length);
                    UUID uuid = server.getOfflinePlayer(words[1]).getUniqueId();
                    server.join(new Player(uuid, words[1], permissions.contains("op"), permissions));
                } else if (words[0].equals("as")) {
                    server.dispatchCommand(server.getPlayer(words[1]), line.trim().split(" +", 3)[2]);
                } else if (words[0].equals("eco") && words.length > 2) {
                    balances.put(server.getOfflinePlayer(words[1]).getUniqueId(), Double.valueOf(words[2]));
                } else if (words[0].equals("eco")) {
                    System.out.println(balances.getOrDefault(server.getOfflinePlayer(words[1]).getUniqueId(), 0.0));
                } else if (!words[0].isEmpty()) {
                    server.dispatchCommand(server.getConsoleSender(), line);
                }
            } catch (Exception ex) {
                // A line that fails is reported, and the server goes on.
                ex.printStackTrace();
            }
        }
        // bStats keeps a thread of its own, so the end of the input ends the process.
        System.exit(0);
    }
}
