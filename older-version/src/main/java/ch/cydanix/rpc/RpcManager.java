/*
 * Keeps a Discord Rich Presence in step with the game client. init opens the IPC link, whose
 * listener flips the shared connected flag and pushes a first snapshot once ready, then schedules
 * pushSnapshot every 20 seconds and adds a shutdown hook. pushSnapshot reads the live client state
 * on each call and picks a menu, solo or server layout, sending nothing until connected is true.
 * The event methods store join time or player counts in volatile fields and push at once, so
 * pushSnapshot runs both on the scheduler thread and on the callers' threads.
 */
package ch.cydanix.rpc;

import ch.cydanix.ThboRpcMod;

import com.google.gson.JsonObject;
import com.jagrosh.discordipc.IPCClient;
import com.jagrosh.discordipc.IPCListener;
import com.jagrosh.discordipc.entities.ActivityType;
import com.jagrosh.discordipc.entities.Packet;
import com.jagrosh.discordipc.entities.PartyPrivacy;
import com.jagrosh.discordipc.entities.RichPresence;
import com.jagrosh.discordipc.entities.User;
import com.jagrosh.discordipc.exceptions.NoDiscordClientException;

import java.time.OffsetDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_310;

/**
 * Gestionnaire Discord RPC pour afficher la présence de jeu avec informations dynamiques.
 *
 * Affiche les informations DYNAMIQUES (dimension, joueurs en ligne / max).
 */
public final class RpcManager {

    // Identifiant de l'application Discord (à renseigner)
    private static final long APP_ID = 0L;
    /**
     * Period of the scheduled refresh; the first run is delayed by only 2 seconds.
     */
    private static final long UPDATE_PERIOD_SECONDS = 20;

    /**
     * Stays null if the constructor in init throws, which turns pushSnapshot and shutdown into
     * no-ops.
     */
    private static IPCClient client;
    /**
     * A single worker means scheduled pushes never overlap one another, and the daemon flag keeps
     * this thread from holding the JVM open.
     */
    private static final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "THBO-RPC");
            t.setDaemon(true);
            return t;
        });

    /**
     * Set only in onReady and cleared on close or disconnect, so nothing is sent before the
     * handshake or after the link drops.
     */
    private static final AtomicBoolean connected = new AtomicBoolean(false);

    // Données côté client uniquement
    private static volatile int onlineCount = 0;
    /**
     * Zero means no override; updatePlayerCount sets these and pushSnapshot uses them only when
     * positive.
     */
    private static volatile int maxCount = 0;

    /**
     * Both are epoch seconds; a serverJoinTimestamp of 0 means no world joined, and the server
     * layout then falls back to game start.
     */
    private static volatile long gameStartTimestamp = 0;
    private static volatile long serverJoinTimestamp = 0; // Timestamp de connexion au serveur

    public static void init() {
        ThboRpcMod.LOGGER.info("Initialisation Discord RPC");
        // Set before connecting so the push made in onReady already has a start time.
        gameStartTimestamp = OffsetDateTime.now().toEpochSecond();

        try {
            client = new IPCClient(APP_ID);
            client.setListener(new IPCListener() {
                @Override public void onPacketSent(IPCClient client, Packet packet) {}
                @Override public void onPacketReceived(IPCClient client, Packet packet) {}
                @Override public void onActivityJoin(IPCClient client, String secret) {}
                @Override public void onActivitySpectate(IPCClient client, String secret) {}
                @Override public void onActivityJoinRequest(IPCClient client, String secret, User user) {}

                @Override
                public void onReady(IPCClient c) {
                    connected.set(true);
                    ThboRpcMod.LOGGER.info("✓ Discord RPC connecté");
                    // Pushes right away instead of waiting for the next scheduled run.
                    pushSnapshot();
                }

                @Override
                public void onClose(IPCClient c, JsonObject json) {
                    connected.set(false);
                }

                @Override
                public void onDisconnect(IPCClient c, Throwable t) {
                    connected.set(false);
                }
            });

            // If this throws, the scheduler and shutdown hook below are still set up; every push
            // then returns early because connected stays false.
            client.connect();
        } catch (NoDiscordClientException e) {
            ThboRpcMod.LOGGER.warn("Discord n'est pas lancé - RPC désactivé");
        } catch (Exception e) {
            ThboRpcMod.LOGGER.error("Erreur lors de l'initialisation Discord RPC", e);
        }

        // Tick périodique
        scheduler.scheduleAtFixedRate(() -> {
            // Catching here keeps the fixed-rate task alive, since an exception escaping a
            // scheduled task cancels its later runs.
            try { pushSnapshot(); }
            catch (Exception e) { ThboRpcMod.LOGGER.error("Erreur lors de la mise à jour RPC", e); }
        }, 2, UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread(RpcManager::shutdown, "THBO-RPC-Shutdown"));
    }

    private static void pushSnapshot() {
        // Guards every caller, including the event methods, against an absent or not yet ready
        // client.
        if (client == null || !connected.get()) return;

        var liveMinecraft = class_310.method_1551();

        // === Préparation des textes ===
        int online = 0;
        // Used when the player-count label is missing or cannot be parsed.
        int max = 16; // valeur par défaut
        boolean onServer = false;
        long timestampToUse = gameStartTimestamp;

        String state;   // état du joueur (ligne 2 du Rich Presence)
        String details; // adresse serveur ou label court (ligne 1)

        // With no world loaded, the menu layout is used and the timer counts from game start.
        if (liveMinecraft == null || liveMinecraft.field_1687 == null) {
            // Dans les menus
            state = "Dans les menus";
            details = "Prêt à jouer";
            timestampToUse = gameStartTimestamp;
        } else {
            // Détecter la dimension actuelle
            String dimension = "Monde inconnu";
            try {
                // Matching is by substring and the first branch that matches wins, so an id
                // containing "overworld" never reaches the later checks; if this throws, the label
                // stays "Monde inconnu".
                String dimensionId = liveMinecraft.field_1687.method_27983().method_29177().toString();
                if (dimensionId.contains("overworld")) {
                    dimension = "Dans l'Overworld";
                } else if (dimensionId.contains("the_nether") || dimensionId.contains("nether")) {
                    dimension = "Dans le Nether";
                } else if (dimensionId.contains("the_end") || dimensionId.contains("end")) {
                    dimension = "Dans l'End";
                } else {
                    dimension = "Dimension custom";
                }
            } catch (Exception e) { /* ignore */ }

            var nh = liveMinecraft.method_1562();
            // Either value being null selects the solo layout.
            if (nh == null || liveMinecraft.method_1558() == null) {
                // Solo
                state = "Exploration solo";
                details = "Partie solo";
                timestampToUse = gameStartTimestamp;
            } else {
                String serverAddress = liveMinecraft.method_1558().field_3761;
                // Case-insensitive substring test on the stored address; any other server takes
                // the hiding branch.
                if (!serverAddress.toLowerCase().contains("server.example")) {
                    // Autre serveur -> on masque le presence
                    try {
                        // A null presence is what this code sends to hide the activity on other
                        // servers.
                        client.sendRichPresence(null);
                        ThboRpcMod.LOGGER.info("🔒 Rich Presence masqué (serveur : {})", serverAddress);
                    } catch (Exception e) {
                        ThboRpcMod.LOGGER.error("Erreur lors du masquage du Rich Presence", e);
                    }
                    // Returning here skips the builder, so no images, buttons or party are sent
                    // for that server.
                    return;
                }

                // ===== On est sur le serveur attendu =====
                onServer = true;

                // Texte = dimension + adresse
                state   = dimension;    // "Dans l'Overworld" etc.
                details = serverAddress; // adresse du serveur

                // Timer = depuis la connexion au serveur
                timestampToUse = (serverJoinTimestamp > 0) ? serverJoinTimestamp : gameStartTimestamp;

                // Joueurs en ligne
                online = (nh.method_2880() != null) ? nh.method_2880().size() : 1;

                // Max via le libellé du nombre de joueurs du serveur si dispo
                if (liveMinecraft.method_1558().field_3753 != null) {
                    try {
                        // Example: a label "5 / 20" splits into "5 " and " 20", and trim gives max
                        // 20; a label with no slash or more than one keeps 16, and a non-numeric
                        // part throws and is ignored.
                        String countLabel = liveMinecraft.method_1558().field_3753.getString();
                        if (countLabel.contains("/")) {
                            String[] parts = countLabel.split("/");
                            if (parts.length == 2) {
                                max = Integer.parseInt(parts[1].trim());
                            }
                        }
                    } catch (Exception ignore) { /* fallback */ }
                }

                // Counts stored through updatePlayerCount win over the parsed label and the list
                // size whenever they are positive.
                if (maxCount > 0) max = maxCount;
                if (onlineCount > 0) online = onlineCount;
            }
        }

        try {
            var builder = new RichPresence.Builder();
            builder.setActivityType(ActivityType.Playing);
            builder.setStartTimestamp(timestampToUse);
            builder.setState(state);
            builder.setDetails(details);

            // Grande image : logo du serveur
            builder.setLargeImage("logo_serveur", "Serveur Vanilla Whitelisté");

            // Petite image + infos joueur si on a un joueur
            if (liveMinecraft.field_1724 != null) {
                var player = liveMinecraft.field_1724;

                // Same death statistic the statistics mixin compares, read fresh here so the
                // tooltip matches the latest data.
                int deaths = player.method_3143().method_15025(
                    net.minecraft.class_3468.field_15419.method_14956(net.minecraft.class_3468.field_15421)
                );
                int level = player.field_7520;

                // Example: 1 death at level 5 gives "💀 1 mort | Niveau 5", and 2 deaths gives
                // "morts"; with 0 deaths only the level is shown.
                if (deaths > 0) {
                    builder.setSmallImage("minecraft", "💀 " + deaths + " mort" + (deaths > 1 ? "s" : "") + " | Niveau " + level);
                } else {
                    builder.setSmallImage("minecraft", "Niveau " + level);
                }
            } else {
                // Kept if the call below throws.
                String minecraftVersion = "1.21.10";
                try {
                    minecraftVersion = liveMinecraft.method_1515();
                } catch (Exception ignore) {}
                builder.setSmallImage("minecraft", "Minecraft " + minecraftVersion);
            }

            // Boutons
            com.google.gson.JsonArray buttons = new com.google.gson.JsonArray();
            com.google.gson.JsonObject button1 = new com.google.gson.JsonObject();
            button1.addProperty("label", "Rejoindre le Discord");
            button1.addProperty("url", "https://invite.example/");
            buttons.add(button1);
            com.google.gson.JsonObject button2 = new com.google.gson.JsonObject();
            button2.addProperty("label", "Site web");
            button2.addProperty("url", "https://server.example/");
            buttons.add(button2);
            builder.setButtons(buttons);

            // Affichage des joueurs (en ligne / max)
            if (onServer && online > 0) {
                // The party shows only on the expected server with at least one player, e.g.
                // online 3 and max 20 display 3 of 20.
                builder.setParty("srv", online, max, PartyPrivacy.Public);
            }

            client.sendRichPresence(builder.build());
        } catch (Exception e) {
            // Logged rather than rethrown, so a failed send does not cancel the scheduled refresh.
            ThboRpcMod.LOGGER.error("Erreur lors de l'envoi de la présence", e);
        }
    }


    /**
     * Met à jour les statistiques des joueurs.
     */
    public static void updatePlayerCount(int online, int max) {
        // Only stores the values; they appear on the next push, which this method does not
        // trigger.
        onlineCount = online;
        maxCount = max;
    }

    /**
     * Force une mise à jour immédiate de la présence Discord.
     */
    public static void forceUpdate() {
        // Runs on the caller's thread, alongside the scheduled pushes.
        pushSnapshot();
    }

    public static void onWorldJoin() {
        // Set before pushing so the timer shown for the server starts at this join.
        serverJoinTimestamp = OffsetDateTime.now().toEpochSecond();
        pushSnapshot();
    }

    public static void onWorldLeave() {
        // Cleared so a later server layout without a fresh join falls back to game start.
        serverJoinTimestamp = 0; // Réinitialiser le timestamp de connexion
        pushSnapshot();
    }

    /**
     * Appelé lors d'un changement de dimension.
     * Déclenche une mise à jour immédiate pour afficher la nouvelle dimension.
     */
    public static void onDimensionChange() {
        pushSnapshot();
    }

    /**
     * Like onDimensionChange and onExperienceChange, this only triggers an immediate push;
     * pushSnapshot reads deaths and level itself.
     */
    public static void onPlayerDeath() {
        pushSnapshot();
    }

    public static void onExperienceChange() {
        pushSnapshot();
    }

    public static void shutdown() {
        try {
            if (client != null) client.close();
        } catch (Exception e) {
            ThboRpcMod.LOGGER.error("Erreur lors de la fermeture RPC", e);
        }
        // shutdownNow cancels the periodic task and interrupts a push that is running.
        scheduler.shutdownNow();
    }
}
