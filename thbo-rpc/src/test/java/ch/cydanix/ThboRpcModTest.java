/*
 * Drives the whole mod end to end: one game is started for the class with its output captured and
 * a Discord endpoint listening, and each test types game lines through Main.type, then reads the
 * activity JSON that Discord received or scans the captured output. Before each test the game goes
 * back to the menu and Discord's received queue is emptied, so next() only sees activities that
 * test caused. The captured output is never cleared, so tests that count log lines compare against
 * a count taken first. Order(1) makes the statistics test run before all others, and two tests
 * launch a separate game process through runGame instead of using the shared one.
 */
package ch.cydanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import ch.cydanix.rpc.RpcManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jagrosh.discordipc.IPCClient;

import discord.Discord;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Le mod tel que le loader (stand-in) le lance, piloté par les lignes du jeu (stand-in) ;
 * on lit ce que le Discord (stand-in) a reçu, la sortie du jeu et son log.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThboRpcModTest {
    /**
     * Holds everything printed in this JVM for the whole class, since startGame points System.out
     * and System.err at it; output() and count() scan all of it, lines from earlier tests
     * included.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Discord discord;
    /**
     * Read once in startGame, because backToTheMenu clears Discord's queue before every test and
     * this activity would be gone by then.
     */
    private static JsonObject firstActivity;
    /**
     * Epoch seconds taken just before Main.start, the lower bound for the menu timestamp that
     * menuPresenceAtStart checks.
     */
    private static long gameStart;

    @BeforeAll
    static void startGame() throws Exception {
        // Autoflush pushes each println into the buffer at once, so awaitOutput can see a line as
        // soon as it is printed.
        PrintStream capture = new PrintStream(OUTPUT, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        // createDirectories does not fail when the directory already exists, so repeated runs
        // start cleanly.
        Files.createDirectories(IPCClient.ipcDir());
        discord = Discord.start();
        gameStart = Instant.now().getEpochSecond();
        Main.start();
        // Waits up to 5 s for any first activity; if none comes, next throws and the failed
        // BeforeAll fails every test in the class.
        firstActivity = next(a -> true, 5);
    }

    @BeforeEach
    void backToTheMenu() throws InterruptedException {
        Main.type("leave");
        // The pause spans two turns of the 50 ms client loop, giving the leave time to be handled
        // before clear() drops what it sent, so each test starts from the menu and sees only the
        // activities its own lines cause.
        Thread.sleep(100);
        discord.received.clear();
    }

    @Test
    void startRegistersEverythingAndConnectsToDiscord() {
        assertTrue(output().contains("✓ Discord RPC connecté"));
        assertTrue(output().contains("ModPresenceHandler enregistré avec succès"));
        assertTrue(output().contains("Event listeners enregistrés"));
        assertTrue(output().contains("Commande /rpc enregistrée avec succès"));
    }

    @Test
    void menuPresenceAtStart() {
        assertEquals("Dans les menus", firstActivity.get("state").getAsString());
        assertEquals("Prêt à jouer", firstActivity.get("details").getAsString());
        // Allows 2 s of slack: with gameStart 1000, a start of 1000, 1001 or 1002 passes.
        assertTrue(start(firstActivity) >= gameStart && start(firstActivity) <= gameStart + 2);
        JsonObject assets = firstActivity.getAsJsonObject("assets");
        assertEquals("Minecraft 1.21.10", assets.get("small_text").getAsString());
        assertEquals("logo_serveur", assets.get("large_image").getAsString());
        assertEquals(2, firstActivity.getAsJsonArray("buttons").size());
    }

    @Test
    @Order(1) // le premier paquet de statistiques de la partie ne fait que poser la référence
    void deathsAndLevelFromStatisticsPackets() throws Exception {
        Main.type("join play.example 1/20");
        Main.type("level 3");
        // Waits for the first statistics request to reach the server, so the level set above is in
        // place before deaths are sent.
        awaitOutput("class_2799[mode=field_12775]", 1);
        Main.type("deaths 1");
        // One death gives the singular "1 mort"; at 760 two deaths give "2 morts".
        assertEquals("💀 1 mort | Niveau 3", smallText(next(a -> smallText(a).startsWith("💀"), 2)));
        assertEquals(1, count("Mort détectée"), "le premier paquet a poussé une présence");
        assertFalse(output().contains("Niveau changé"), "le premier paquet a poussé une présence");
        Main.type("deaths 2");
        assertEquals("💀 2 morts | Niveau 3", smallText(next(a -> smallText(a).contains("2 morts"), 2)));
        Main.type("level 4");
        // Deaths stay at 2 while the level goes from 3 to 4, so this packet can only trigger the
        // level change that 764 checks in the log.
        Main.type("deaths 2");
        next(a -> smallText(a).equals("💀 2 morts | Niveau 4"), 2);
        assertTrue(output().contains("⭐ Niveau changé détecté instantanément : 3 -> 4"));
    }

    @Test
    void statisticsRequestedEverySecondWhileConnected() throws Exception {
        // The captured output keeps requests from earlier tests, so the count is taken relative to
        // this value.
        int before = count("class_2799[mode=field_12775]");
        Main.type("join stats.example");
        // Three new requests within awaitOutput's 5 s limit match one request per second while
        // connected.
        awaitOutput("class_2799[mode=field_12775]", before + 3);
        Main.type("leave");
        Thread.sleep(200);
        int left = count("class_2799[mode=field_12775]");
        // After the leave has settled, 1.5 s with an unchanged count shows no request is sent once
        // disconnected.
        Thread.sleep(1500);
        assertEquals(left, count("class_2799[mode=field_12775]"));
    }

    @Test
    void serverPresence() throws Exception {
        long joined = Instant.now().getEpochSecond();
        Main.type("join play.example 7/50");
        JsonObject activity = next(a -> a.get("details").getAsString().equals("play.example"), 2);
        assertEquals("Dans l'Overworld", activity.get("state").getAsString());
        assertTrue(start(activity) >= joined);
        // The label says 7/50, yet the party is [1,50]: the max comes from the label and the
        // current count from the connection's player list, which starts with one player.
        assertEquals("[1,50]", partySize(activity));
        assertEquals("Niveau 0", smallText(activity));
        Main.type("players 4");
        Main.type("/rpc reload");
        // After players 4 the reload gives [4,50], confirming the first number follows the player
        // list and not the label.
        assertEquals("[4,50]", partySize(next(a -> a.has("party"), 2)));
    }

    @Test
    void maxPlayersIs16WhenTheLabelCannotBeParsed() throws Exception {
        // A label with no slash and one with a non-numeric max both fall back to a party max of
        // 16.
        for (String label : new String[] {"complet", "7/beaucoup"}) {
            Main.type("join label.example " + label);
            assertEquals("[1,16]", partySize(next(a -> a.get("details").getAsString().equals("label.example"), 2)));
        }
    }

    @Test
    void soloPresence() throws Exception {
        Main.type("solo");
        JsonObject activity = next(a -> a.get("details").getAsString().equals("Partie solo"), 2);
        assertEquals("Dans l'Overworld", activity.get("state").getAsString());
        assertFalse(activity.has("party"));
    }

    @Test
    void leaveShowsTheMenuSinceTheLeave() throws Exception {
        Main.type("join play.example");
        // Waiting over a second puts join and leave in different epoch seconds, so a menu
        // timestamp kept from the join fails the start >= left check at 815.
        Thread.sleep(1100);
        long left = Instant.now().getEpochSecond();
        Main.type("leave");
        next(a -> a.get("state").getAsString().equals("Dans les menus") && start(a) >= left, 2);
    }

    @Test
    void presenceIsPushedEvery20Seconds() throws Exception {
        // Nothing is typed and the queue was emptied before the test, so whatever arrives within
        // 25 s is the periodic push, every 20 s plus a margin.
        assertEquals("Dans les menus", next(a -> true, 25).get("state").getAsString());
    }

    @Test
    void dimensionChangeIsDetected() throws Exception {
        Main.type("join play.example");
        // A dimension outside the minecraft namespace, such as mymod:moon, is expected to show as
        // "Dimension custom".
        String[][] dimensions = {{"minecraft:the_nether", "Dans le Nether"}, {"minecraft:the_end", "Dans l'End"},
                {"mymod:moon", "Dimension custom"}};
        for (String[] dimension : dimensions) {
            int before = count("Changement de dimension détecté");
            Main.type("dimension " + dimension[0]);
            awaitOutput("Changement de dimension détecté", before + 1);
            next(a -> a.get("state").getAsString().equals(dimension[1]), 2);
        }
    }

    @Test
    void rpcReloadPushesAndAnswersInChat() throws Exception {
        Main.type("join play.example");
        Main.type("players 5");
        Main.type("/rpc reload");
        assertTrue(output().contains("[Chat] Discord Rich Presence rechargée !"));
        // The join gave no label, so the max is 16 and the party reads [5,16]; the constant is on
        // the left because partySize returns null without a party.
        next(a -> "[5,16]".equals(partySize(a)), 2);
    }

    @Test
    void presenceCheckIsAnswered() throws Exception {
        Main.type("join play.example");
        Main.type("presence n0nce-42");
        // Only the prefix is matched because the response carries a timestamp that changes between
        // runs.
        awaitOutput("[Serveur] Reçu : PresenceResponsePayload[nonce=n0nce-42, version=1.1.5, timestamp=", 1);
    }

    @Test
    void playerCountTotalsReplaceTheParty() throws Exception {
        Main.type("join play.example 2/20");
        // These totals must win over the server label 2/20, which alone would give a max of 20.
        RpcManager.updatePlayerCount(3, 40);
        try {
            Main.type("/rpc reload");
            next(a -> "[3,40]".equals(partySize(a)), 2);
        } finally {
            // In finally so the totals are replaced even when the assertion fails, because
            // RpcManager's state is static and outlives this test.
            RpcManager.updatePlayerCount(0, 0);
        }
    }

    @Test
    void exitClosesTheDiscordConnection() throws Exception {
        // Uses the shared IPC directory, so this child connects to the same Discord as the main
        // game; quit then lets it exit.
        runGame(IPCClient.ipcDir(), "quit\n");
        for (String line = ""; !line.equals("close"); ) {
            // Skips activity lines until "close"; each wait lasts up to 10 s and a null means it
            // timed out.
            line = discord.received.poll(10, TimeUnit.SECONDS);
            assertNotNull(line, "Discord n'a pas vu le client se fermer");
        }
    }

    @Test
    void withoutDiscordTheGameGoesOn() throws Exception {
        // An empty subdirectory given as the child's XDG_RUNTIME_DIR holds no Discord endpoint,
        // yet the game must still answer /rpc reload and exit with 0.
        Path empty = Files.createDirectories(IPCClient.ipcDir().resolve("sans-discord"));
        String game = runGame(empty, "join play.example\n/rpc reload\nquit\n");
        assertTrue(game.contains("Discord n'est pas lancé - RPC désactivé"), game);
        assertTrue(game.contains("[Chat] Discord Rich Presence rechargée !"), game);
    }

    /** Lance le jeu avec le mod dans un autre processus, comme le README, et rend sa sortie. */
    private static String runGame(Path ipcDir, String input) throws IOException, InterruptedException {
        // Reuses the test JVM's java binary and classpath; merging stderr into stdout makes the
        // returned text hold both.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()).redirectErrorStream(true);
        builder.environment().put("XDG_RUNTIME_DIR", ipcDir.toString());
        Process game = builder.start();
        game.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin after the last line gives the child end of input once it has read
        // everything up to quit.
        game.getOutputStream().close();
        // readAllBytes returns only when the child closes its output, which normally means it has
        // exited; the exit code check then prints that output on failure.
        String output = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, game.exitValue(), output);
        return output;
    }

    /** La prochaine activité reçue par Discord qui convient ; les autres sont passées. */
    private static JsonObject next(Predicate<JsonObject> wanted, int seconds) throws InterruptedException {
        // One deadline covers the whole search, so skipped activities use up the same budget; once
        // the remaining time is not positive, poll returns null at once when the queue is empty.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        for (String line; (line = discord.received.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            JsonElement activity = JsonParser.parseString(line);
            // Lines that are not JSON objects, such as "close", are skipped, and activities that
            // do not match are consumed and lost to later calls.
            if (activity.isJsonObject() && wanted.test(activity.getAsJsonObject())) {
                return activity.getAsJsonObject();
            }
        }
        throw new AssertionError("Aucune activité attendue reçue par Discord en " + seconds + " s");
    }

    private static String output() {
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text) {
        // With limit -1 the trailing empty piece is kept, so pieces minus one is the number of
        // hits: splitting "a X b X" on "X" gives three pieces, two hits; quote makes brackets in
        // texts like "class_2799[mode=...]" literal.
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private static void awaitOutput(String text, int times) throws InterruptedException {
        // Checks every 50 ms for at most 100 rounds, about 5 s, and stops early once enough hits
        // are seen.
        for (int i = 0; i < 100 && count(text) < times; i++) {
            Thread.sleep(50);
        }
        assertTrue(count(text) >= times, "attendu " + times + " fois : " + text);
    }

    private static long start(JsonObject activity) {
        return activity.getAsJsonObject("timestamps").get("start").getAsLong();
    }

    private static String smallText(JsonObject activity) {
        return activity.getAsJsonObject("assets").get("small_text").getAsString();
    }

    private static String partySize(JsonObject activity) {
        // Gives the size array as JSON text such as "[4,50]", or null when the activity has no
        // party.
        return activity.has("party") ? activity.getAsJsonObject("party").getAsJsonArray("size").toString() : null;
    }
}
