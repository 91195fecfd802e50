/*
 * Runs the plug-in inside a separate server process for each test, then checks what that process
 * printed and the YAML files it left under plugins/Fines in the test's temporary folder. The
 * @BeforeAll method starts two update APIs on free local ports before any test instance exists, so
 * the field initialiser of updateUrl already sees their addresses. A test first changes updateUrl
 * or serverArgs, then calls run with console lines. run blocks until the server has exited, and
 * only after that does the test read files through yaml, so each file read reflects a finished
 * run.
 */
package main.moda84;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.UpdateApi;

/**
 * Runs the stand-in server in a folder of its own, loading the plug-in from its plugin.yml on the
 * class path, with the update address pointed at a stand-in update API on this machine.
 */
class MainTest {

    /**
     * Address of the update API started with version 1.0, the version the tests expect the plug-in
     * to report as its own, so with it no update is found.
     */
    static String sameVersion;

    /**
     * Address of the update API started with version 2.0, which the tests expect the plug-in to
     * announce as the latest.
     */
    static String newerVersion;

    /**
     * A fresh folder for each test and the server's working folder, so each run starts with no
     * plugins/Fines files unless the test writes them first.
     */
    @TempDir
    Path folder;

    String updateUrl = sameVersion;

    List<String> serverArgs = new ArrayList<String>();

    @BeforeAll
    static void startUpdateApis() throws IOException {
        sameVersion = updateApi("1.0");
        newerVersion = updateApi("2.0");
    }

    static String updateApi(String version) throws IOException {
        int port = freePort();
        UpdateApi.main(new String[]{"" + port, version});
        return "http://127.0.0.1:" + port;
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free port, and closing the socket at once leaves
        // that port unused for the caller to hand on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Gives what the server printed, logs included, after it has run the console lines.
     */
    String run(String... lines) throws Exception {
        // The same Java and class path as the test, so the server loads the classes built for this
        // run; the update address reaches the plug-in as a system property.
        List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dbstats.relocatecheck=" + System.getProperty("bstats.relocatecheck"),
                "-Dmoda84.ep.updateurl=" + updateUrl, StandInServer.class.getName()));
        command.addAll(serverArgs);
        // Last argument: the folder that holds plugin.yml on the class path, which the server
        // loads as a plug-in through a URL class loader.
        command.add(Path.of(Main.class.getResource("/plugin.yml").toURI()).getParent().toString());
        // Working in the temporary folder puts plugins/Fines there, and merging standard error
        // keeps the log lines, which java.util.logging writes there, in the one output that is
        // read.
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        // Closing standard input after writing ends the server's read loop, which then exits; the
        // last line needs no trailing newline, since readLine still returns it.
        try (OutputStream input = process.getOutputStream()) {
            input.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
        // Reading to the end waits until the process closes its output, which happens when it
        // exits.
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A missing file gives an empty configuration, so getString then returns null.
     */
    FileConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(folder.resolve("plugins/Fines/" + name).toFile());
    }

    @Test
    void enableWritesTheDataFilesAndEveryDefaultMessage() throws Exception {
        run();
        // Listed in the order of Main.messageslist, which the loop pairs with these keys index by
        // index.
        String[] keys = {"usage", "amounterror", "playernotfound", "nomoney", "notify", "notifyself", "noperms", "updatenotfound",
            "updateavailable", "list.head", "list.body.date", "list.body.amount", "list.body.by", "list.body.reason"};
        String[] defaults = new Main().messageslist;
        for (int i = 0; i < keys.length; i++) {
            assertEquals(defaults[i], yaml("messages.yml").getString("messages." + keys[i]));
        }
        assertEquals("0", yaml("counter.yml").getString("id"));
        assertTrue(Files.exists(folder.resolve("plugins/Fines/fines.yml")));
    }

    @Test
    void enableRestoresAMissingMessageAndKeepsAChangedOne() throws Exception {
        Files.createDirectories(folder.resolve("plugins/Fines"));
        Files.writeString(folder.resolve("plugins/Fines/messages.yml"), "messages:\n  usage: mine\n");
        // Only usage was written, so 13 of the 14 message keys are missing, matching the count the
        // plug-in is expected to log.
        assertTrue(run().contains("Found 13 errors!"));
        assertEquals("mine", yaml("messages.yml").getString("messages.usage"));
        assertEquals("&cNO PERMS!", yaml("messages.yml").getString("messages.noperms"));
    }

    @Test
    void fineTakesTheMoneyRecordsItAndTellsWhoMayKnow() throws Exception {
        // Steve starts with 100 and the two fines take 30 and 20, leaving 100 - 30 - 20 = 50,
        // which eco prints as 50.0.
        List<String> lines = run("eco Steve 100", "join Alex moda84.ep.fine.notify", "join Steve moda84.ep.fine.notify.self",
                "fine Steve 30 spamming the chat", "fine Steve 20 again", "eco Steve").lines().toList();
        // Messages to a player print as [NAME] text, so this checks that Alex, who holds the
        // notify permission, is told of the fine.
        assertTrue(lines.contains("[Alex] §cAdministrator §eCONSOLE§c has withdrawn §e30$§c from player §eSteve§c. Reason: §espamming the chat§c."));
        assertTrue(lines.contains("[Steve] §cYou have been fined by §eCONSOLE§c for §e30$§c. Reason: §espamming the chat§c."));
        assertTrue(lines.contains("50.0"));
        FileConfiguration fines = yaml("fines.yml");
        // Fines are stored under their id, then the player's name, and the time has six two-digit
        // fields.
        assertTrue(fines.getString("0.Steve.datetime").matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("30.0", fines.getString("0.Steve.amount"));
        assertEquals("CONSOLE", fines.getString("0.Steve.by"));
        assertEquals("spamming the chat", fines.getString("0.Steve.reason"));
        assertEquals("again", fines.getString("1.Steve.reason"));
        // The two fines took ids 0 and 1, so the counter stands at the next id, 2.
        assertEquals("2", yaml("counter.yml").getString("id"));
    }

    @Test
    void fineRefusesFewArgumentsANegativeAmountAndAShortBalance() throws Exception {
        // With a balance of 5, two arguments give the usage line, -5 gives the amount error and 10
        // gives the not-enough-money message.
        List<String> lines = run("eco Steve 5", "join Steve", "fine Steve 10", "fine Steve -5 x", "fine Steve 10 x", "eco Steve").lines().toList();
        assertTrue(lines.contains("§7Use: §c/fine NickName Amount Reason"));
        assertTrue(lines.contains("§cAmount must be a number!"));
        assertTrue(lines.contains("§cPlayer does not have enough money on the balance!"));
        // The balance stays 5.0 and the counter 0, so none of the three refused fines took money
        // or was recorded.
        assertTrue(lines.contains("5.0"));
        assertEquals("0", yaml("counter.yml").getString("id"));
    }

    @Test
    void finesListsThatPlayersFinesAlone() throws Exception {
        List<String> lines = run("eco Steve 100", "eco Alex 100", "join Steve", "join Alex", "fine Steve 10 griefing", "fine Alex 5 spam", "fines Steve").lines().toList();
        assertTrue(lines.containsAll(List.of("§8I§7==========§8[§eSteve§8]§7==========§8I", "§eAmount: 10.0", "§eBy: CONSOLE", "§eReason: griefing")));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("§eDate & Time: ")));
        // Alex's fine must not appear in Steve's list.
        assertFalse(lines.contains("§eReason: spam"));
    }

    @Test
    void noPermsWithoutThePermissionAndForFinesWithTwoArguments() throws Exception {
        // Bob joins without permissions; the console holds every permission, yet it is still
        // expected to be refused when fines gets two names.
        List<String> lines = run("join Bob", "as Bob fine Steve 10 x", "fines Steve Alex").lines().toList();
        assertTrue(lines.contains("[Bob] §cNO PERMS!"));
        // Console messages print without a name prefix, so this line comes from the second
        // command.
        assertTrue(lines.contains("§cNO PERMS!"));
    }

    @Test
    void withoutVaultThePluginDisablesItself() throws Exception {
        // With this flag the server registers no Economy and no Vault plug-in.
        serverArgs.add("--no-vault");
        List<String> lines = run("fine Steve 10 x").lines().toList();
        assertTrue(lines.contains("[Fines] - Disabled due to no Vault dependency found!"));
        // Once disabled, the plug-in no longer takes its commands, so the server answers Unknown
        // command.
        assertTrue(lines.contains("Unknown command"));
    }

    @Test
    void enableLogsWhetherAnUpdateIsAvailable() throws Exception {
        assertTrue(run().contains("§6 &7Updates not found, you use last plugin version!"));
        updateUrl = newerVersion;
        String output = run();
        assertTrue(output.contains("§7Update your plugin! Your version 1.0, latest version 2.0"));
        assertTrue(output.contains("§6Download: "));
    }

    @Test
    void onlyAnOperatorWhoJoinsIsToldOfANewerVersion() throws Exception {
        // The word op makes Admin an operator, while Guest joins with no permissions.
        updateUrl = newerVersion;
        String output = run("join Admin op", "join Guest");
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[Admin] ") && line.endsWith("Your version 1.0, latest version 2.0")));
        assertTrue(output.contains("[Admin] §6Download: "));
        assertFalse(output.contains("[Guest]"));
        updateUrl = sameVersion;
        // With the 1.0 address, an operator who joins is told nothing.
        assertFalse(run("join Admin op").contains("[Admin]"));
    }

    @Test
    void enableFinishesWithNothingAtTheUpdateAddress() throws Exception {
        // The port is released again once freePort returns, so nothing answers at this address.
        updateUrl = "http://127.0.0.1:" + freePort();
        List<String> lines = run("eco Steve 100", "join Steve", "fine Steve 10 x", "eco Steve").lines().toList();
        // The fine still works after the failed update check: 100 - 10 leaves 90.0, and the
        // counter moves to 1.
        assertTrue(lines.contains("90.0"));
        assertEquals("1", yaml("counter.yml").getString("id"));
    }
}
