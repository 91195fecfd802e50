/*
 * Lets staff fine players by withdrawing money through the Vault economy, and records each fine so
 * it can be listed later. onEnable prepares the data files, fills any missing message keys from
 * the built-in defaults, checks a remote version string, then hooks the economy provider into the
 * static econ field. onCommand re-reads messages.yml and counter.yml on every call, so edits to
 * those files take effect without a reload. counter.yml holds the next fine id as a string, each
 * fine is stored in fines.yml under "id.playername" keys, and the listing command walks ids from 0
 * up to that counter.
 */
package main.moda84;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as both the plugin entry point and its own event listener; onEnable registers this same
 * instance for events.
 */
public class Main extends JavaPlugin implements Listener {

    /**
     * Stays null until setupEconomy finds a provider; the fine command reads balances and
     * withdraws through it, and onEnable disables the plugin when no provider is found.
     */
    private static Economy econ = null;

    /**
     * Default message texts whose order matters: onEnable maps index 0 to 13 onto fixed messages.*
     * keys. The percent placeholders are filled in by onCommand, and each & is turned into a §
     * colour code when the message is sent.
     */
    String[] messageslist = new String[]{"&7Use: &c/fine NickName Amount Reason",
        "&cAmount must be a number!",
        "&cPlayer not found!",
        "&cPlayer does not have enough money on the balance!",
        "&cAdministrator &e%admin%&c has withdrawn &e%amount%$&c from player &e%player%&c. Reason: &e%reason%&c.",
        "&cYou have been fined by &e%admin%&c for &e%amount%$&c. Reason: &e%reason%&c.",
        "&cNO PERMS!",
        "&7Updates not found, you use last plugin version!",
        "&7Update your plugin! Your version %version%, latest version %latestversion%",
        "&8I&7==========&8[&e%player%&8]&7==========&8I",
        "&eDate & Time: ",
        "&eAmount: ",
        "&eBy: ",
        "&eReason: "};

    /**
     * Returns true only when the Vault plugin is loaded and a non-null Economy provider is
     * registered, and it stores that provider in econ.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * Reads only the first line of the response and treats it as the latest version string; the
     * system property can point the check at another endpoint. This is a blocking network call
     * made from onEnable and on each operator join, and closing the Scanner also closes the
     * stream.
     */
    public String getLatestVersion() throws IOException {
        URL url = new URL(System.getProperty("moda84.ep.updateurl", "https://api.spigotmc.org/legacy/update.php?resource=103568"));
        InputStream inputStream = url.openStream();
        try (Scanner scanner = new Scanner(inputStream)) {
            return scanner.nextLine();
        }
    }

    /**
     * Order: register listener, start metrics, create fines.yml, repair messages.yml, check for
     * updates, create counter.yml, and hook the economy last, so the files exist even when the
     * plugin then disables itself.
     */
    public void onEnable() {
        this.getServer().getPluginManager().registerEvents(this, this);

        int pluginId = 15865;
        final Logger logger = Logger.getLogger("Minecraft");
        Metrics metrics = new Metrics(this, pluginId);
        metrics.addCustomChart(new SimplePie("chart_id", () -> "My value"));

        // Created empty so later loads in onCommand find a file; mkdirs is needed because the data
        // folder does not exist on a first run.
        File fines = new File(getDataFolder(), "fines.yml");
        if (!fines.exists()) {
            try {
                fines.getParentFile().mkdirs();
                fines.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        File messages = new File(getDataFolder(), "messages.yml");
        // Loading a missing file yields an empty configuration, so the key checks below work the
        // same for new and existing files.
        FileConfiguration messagesfile = YamlConfiguration.loadConfiguration(messages);
        // On a first run the file is saved once to create it, and then saved again after all
        // fourteen defaults are written.
        if (!messages.exists()) {
            try {
                messages.getParentFile().mkdirs();
                messagesfile.save(messages);
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
            messagesfile.set("messages.usage", messageslist[0]);
            messagesfile.set("messages.amounterror", messageslist[1]);
            messagesfile.set("messages.playernotfound", messageslist[2]);
            messagesfile.set("messages.nomoney", messageslist[3]);
            messagesfile.set("messages.notify", messageslist[4]);
            messagesfile.set("messages.notifyself", messageslist[5]);
            messagesfile.set("messages.noperms", messageslist[6]);
            messagesfile.set("messages.updatenotfound", messageslist[7]);
            messagesfile.set("messages.updateavailable", messageslist[8]);
            messagesfile.set("messages.list.head", messageslist[9]);
            messagesfile.set("messages.list.body.date", messageslist[10]);
            messagesfile.set("messages.list.body.amount", messageslist[11]);
            messagesfile.set("messages.list.body.by", messageslist[12]);
            messagesfile.set("messages.list.body.reason", messageslist[13]);
            try {
                messagesfile.save(messages);
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        logger.info("Starting checking messages.yml");
        // Counts missing keys and fills each from the defaults, so an older or hand-edited file is
        // repaired instead of failing later with a null message. For example, a file lacking
        // notify and noperms gives checker 2, logs "Found 2 errors!" and saves once.
        int checker = 0;
        if (messagesfile.getString("messages.usage") == null) {
            messagesfile.set("messages.usage", messageslist[0]);
            checker++;
        }
        if (messagesfile.getString("messages.amounterror") == null) {
            messagesfile.set("messages.amounterror", messageslist[1]);
            checker++;
        }
        if (messagesfile.getString("messages.playernotfound") == null) {
            messagesfile.set("messages.playernotfound", messageslist[2]);
            checker++;
        }
        if (messagesfile.getString("messages.nomoney") == null) {
            messagesfile.set("messages.nomoney", messageslist[3]);
            checker++;
        }
        if (messagesfile.getString("messages.notify") == null) {
            messagesfile.set("messages.notify", messageslist[4]);
            checker++;
        }
        if (messagesfile.getString("messages.notifyself") == null) {
            messagesfile.set("messages.notifyself", messageslist[5]);
            checker++;
        }
        if (messagesfile.getString("messages.noperms") == null) {
            messagesfile.set("messages.noperms", messageslist[6]);
            checker++;
        }
        if (messagesfile.getString("messages.updatenotfound") == null) {
            messagesfile.set("messages.updatenotfound", messageslist[7]);
            checker++;
        }
        if (messagesfile.getString("messages.updateavailable") == null) {
            messagesfile.set("messages.updateavailable", messageslist[8]);
            checker++;
        }
        if (messagesfile.getString("messages.list.head") == null) {
            messagesfile.set("messages.list.head", messageslist[9]);
            checker++;
        }
        if (messagesfile.getString("messages.list.body.date") == null) {
            messagesfile.set("messages.list.body.date", messageslist[10]);
            checker++;
        }
        if (messagesfile.getString("messages.list.body.amount") == null) {
            messagesfile.set("messages.list.body.amount", messageslist[11]);
            checker++;
        }
        if (messagesfile.getString("messages.list.body.by") == null) {
            messagesfile.set("messages.list.body.by", messageslist[12]);
            checker++;
        }
        if (messagesfile.getString("messages.list.body.reason") == null) {
            messagesfile.set("messages.list.body.reason", messageslist[13]);
            checker++;
        }
        // The file is written only when at least one key was added.
        if (checker >= 1) {
            logger.warning("Found " + checker + " errors!");
            try {
                messagesfile.save(messages);
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (checker == 0) {
            logger.info("Errors not found!");
        }
        logger.info("Checking completed");
        try {
            // Compares by exact string equality, so any difference from the local version counts
            // as an update. For example, local 1.2 and remote 1.3 produce the warning with
            // %version% as 1.2 and %latestversion% as 1.3, and the else branch asks the endpoint a
            // second time for that value.
            if (getLatestVersion().equals(this.getDescription().getVersion())) {
                String upd = messagesfile.getString("messages.updatenotfound");

                logger.info("§f[§6EASYPENALTY§f]§6 " + upd);
            } else {
                String updav = messagesfile.getString("messages.updateavailable");
                String updav1 = updav.replace("&", "§");
                String updav2 = updav1.replace("%version%", this.getDescription().getVersion());
                String updav3 = updav2.replace("%latestversion%", getLatestVersion());
                logger.warning("§f[§6EASYPENALTY§f] " + updav3);
                logger.warning("§6Download: §fwww.spigotmc.org/resources/easypenalty.103568");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The id is kept as the string "0" and is parsed with Integer.parseInt by both commands,
        // so it must stay a plain integer string.
        File counter = new File(getDataFolder(), "counter.yml");
        FileConfiguration counterfile = YamlConfiguration.loadConfiguration(counter);
        if (!counter.exists()) {
            try {
                counter.getParentFile().mkdirs();
                counterfile.save(counter);
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
            counterfile.set("id", "0");
            try {
                counterfile.save(counter);
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // The plugin disables itself here when no economy is found, after files and the update
        // check are done.
        if (!setupEconomy()) {
            Bukkit.getConsoleSender().sendMessage(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
    }

    /**
     * Only operators are told about updates. messages.yml is re-read on each join, and a differing
     * version costs two requests.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        if (e.getPlayer().isOp()) {
            File messages = new File(getDataFolder(), "messages.yml");
            FileConfiguration messagesfile = YamlConfiguration.loadConfiguration(messages);
            try {
                if (!getLatestVersion().equals(this.getDescription().getVersion())) {
                    String updav = messagesfile.getString("messages.updateavailable");
                    String updav1 = updav.replace("&", "§");
                    String updav2 = updav1.replace("%version%", this.getDescription().getVersion());
                    String updav3 = updav2.replace("%latestversion%", getLatestVersion());
                    e.getPlayer().sendMessage("§f[§6EASYPENALTY§f] " + updav3);
                    e.getPlayer().sendMessage("§6Download: §fwww.spigotmc.org/resources/easypenalty.103568");
                }
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Dispatch: "fine" needs its permission. "fines" needs exactly one argument and its own
     * permission. Every other case, including a wrong argument count for "fines", gets the noperms
     * message. Returning true in all cases stops the server from printing the command's usage
     * line.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("fine") && (sender.hasPermission("moda84.ep.fine"))) {
            File messages = new File(getDataFolder(), "messages.yml");
            FileConfiguration messagesfile = YamlConfiguration.loadConfiguration(messages);

            File counter = new File(getDataFolder(), "counter.yml");
            FileConfiguration counterfile = YamlConfiguration.loadConfiguration(counter);

            // A name, an amount and at least one reason word are required.
            if (args.length < 3) {
                sender.sendMessage(messagesfile.getString("messages.usage").replace("&", "§"));
                return true;
            }
            UUID uuid = Bukkit.getOfflinePlayer(args[0]).getUniqueId();
            OfflinePlayer pl = Bukkit.getOfflinePlayer(uuid);
            OfflinePlayer offlineplayer = Bukkit.getOfflinePlayer(args[0]);
            // Accepts digits, then one optional dot, then optional digits: "10", "10." and "2.5"
            // pass, while "-5", ".5" and "1e3" are rejected. A parsed amount is therefore never
            // negative.
            if (!args[1].matches("[0-9]+\\.?[0-9]*")) {
                sender.sendMessage(messagesfile.getString("messages.amounterror").replace("&", "§"));
                return true;
            }
            Double amount = Double.parseDouble(args[1]);
            // Players count as found only if they have joined before or are online now, since name
            // lookup returns a player object even for unknown names.
            if (offlineplayer == null || !offlineplayer.hasPlayedBefore() && !offlineplayer.isOnline()) {
                sender.sendMessage(messagesfile.getString("messages.playernotfound").replace("&", "§"));
            } else if ((econ.getBalance(pl) < 0) || econ.getBalance(pl) < amount) {
                sender.sendMessage(messagesfile.getString("messages.nomoney").replace("&", "§"));
            } else {
                // Money is withdrawn before the reason is built and before the record is written.
                econ.withdrawPlayer(pl, amount);
                StringBuilder sb = new StringBuilder();
                // Joins every argument from index 2 with single spaces and drops the trailing one.
                // For example, args Steve 50 spam in chat give the reason "spam in chat". At least
                // one word is appended, so the length check always passes here.
                for (int i = 2; i < args.length; i++) {
                    sb.append(args[i]).append(' ');
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                String reason = sb.toString();

                String bc = messagesfile.getString("messages.notify");
                String bc1 = bc.replace("&", "§");
                String bc2 = bc1.replace("%admin%", sender.getName());
                // The amount is shown as typed, so "10." appears as "10." rather than as the
                // parsed double, and the player is shown as the name the sender typed.
                String bc3 = bc2.replace("%amount%", args[1]);
                String bc4 = bc3.replace("%player%", args[0]);
                String bc5 = bc4.replace("%reason%", reason);

                String bcself = messagesfile.getString("messages.notifyself");
                String bc1self = bcself.replace("&", "§");
                String bc2self = bc1self.replace("%admin%", sender.getName());
                String bc3self = bc2self.replace("%amount%", args[1]);
                String bc4self = bc3self.replace("%reason%", reason);

                // Online players holding the notify permission, except the sender, get the
                // broadcast. The fined player with the self permission also gets the personal
                // message, so a player holding both permissions receives both.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.hasPermission("moda84.ep.fine.notify") && !p.getName().equals(sender.getName())) {
                        p.sendMessage(bc5);
                    }
                    if (p.hasPermission("moda84.ep.fine.notify.self") && p.getName().equals(args[0])) {
                        Player fined = Bukkit.getPlayer(args[0]);
                        fined.sendMessage(bc4self);
                    }
                }
                // The sender always sees the broadcast text, whatever their own permissions.
                sender.sendMessage(bc5);

                // fines.yml is reloaded from disk, so records written by earlier commands are
                // kept.
                File fines = new File(getDataFolder() + File.separator + "fines.yml");
                FileConfiguration finesfile = YamlConfiguration.loadConfiguration(fines);
                List<String> list = finesfile.getStringList(offlineplayer.getName());
                if (list == null) {
                    list = new ArrayList<String>();
                }

                // Server local time with a two-digit year, stored as text.
                String offdate = OffsetDateTime.now()
                        .format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss"));

                // Each field goes under "id.name.field". With id "4" and player Steve, the amount
                // lands at "4.Steve.amount". The file is saved after each of the four fields.
                String id = counterfile.getString("id");

                finesfile.set(id + "." + offlineplayer.getName() + ".datetime", offdate);
                try {
                    finesfile.save(fines);
                } catch (IOException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }
                finesfile.set(id + "." + offlineplayer.getName() + ".amount", amount);
                try {
                    finesfile.save(fines);
                } catch (IOException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }
                finesfile.set(id + "." + offlineplayer.getName() + ".by", sender.getName());
                try {
                    finesfile.save(fines);
                } catch (IOException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }
                finesfile.set(id + "." + offlineplayer.getName() + ".reason", reason);
                try {
                    finesfile.save(fines);
                } catch (IOException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }

                // The counter advances only after a successful fine, so ids run 0, 1, 2 in fine
                // order. For example, "4" becomes "5" and is stored back as a string.
                int idint = Integer.parseInt(id);
                idint++;

                counterfile.set("id", idint + "");
                try {
                    counterfile.save(counter);
                } catch (IOException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } else if (command.getName().equalsIgnoreCase("fines")
                && args.length == 1 && (sender.hasPermission("moda84.ep.list"))) {
            File messages = new File(getDataFolder(), "messages.yml");
            FileConfiguration messagesfile = YamlConfiguration.loadConfiguration(messages);

            File counter = new File(getDataFolder(), "counter.yml");
            FileConfiguration counterfile = YamlConfiguration.loadConfiguration(counter);

            // Checks every id below the counter; with a counter of 3 it checks 0, 1 and 2.
            // fines.yml is reloaded on each pass. A block is printed only where an entry exists
            // under "i.name", and keys are case-sensitive, so the typed name must match the stored
            // spelling.
            for (int i = 0; i < Integer.parseInt(counterfile.getString("id")); i++) {
                File fines = new File(getDataFolder() + File.separator + "fines.yml");
                FileConfiguration finesfile = YamlConfiguration.loadConfiguration(fines);

                if (finesfile.getString("" + i + "." + args[0]) != null) {
                    String head = messagesfile.getString("messages.list.head").replace("&", "§");
                    String head1 = head.replace("%player%", args[0]);

                    sender.sendMessage(head1);
                    // A lone " & " between words is text, not a colour code, so it is put back
                    sender.sendMessage(messagesfile.getString("messages.list.body.date").replace("&", "§").replace(" § ", " & ")
                            + finesfile.getString("" + i + "." + args[0] + ".datetime"));
                    // The amount was stored as a double, so 50 prints as 50.0.
                    sender.sendMessage(messagesfile.getString("messages.list.body.amount").replace("&", "§")
                            + finesfile.getString("" + i + "." + args[0] + ".amount"));
                    sender.sendMessage(messagesfile.getString("messages.list.body.by").replace("&", "§")
                            + finesfile.getString("" + i + "." + args[0] + ".by"));
                    sender.sendMessage(messagesfile.getString("messages.list.body.reason").replace("&", "§")
                            + finesfile.getString("" + i + "." + args[0] + ".reason"));
                }
            }
        } else {
            // Reached on a missing permission, an unknown command, or "fines" used with other than
            // one argument.
            File messages = new File(getDataFolder(), "messages.yml");
            FileConfiguration messagesfile = YamlConfiguration.loadConfiguration(messages);

            sender.sendMessage(messagesfile.getString("messages.noperms").replace("&", "§"));
        }
        return true;
    }
}
