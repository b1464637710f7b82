package ch.cydanix.rpc;

import ch.cydanix.ThboRpcMod;

import com.google.gson.JsonArray;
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
import net.minecraft.class_3468;
import net.minecraft.class_634;

public final class RpcManager {
    private static final long APP_ID = 0L; // ID de ton application Discord
    private static final long UPDATE_PERIOD_SECONDS = 20; // Fréquence de mise à jour

    private static IPCClient client;
    /**
     * The single daemon thread runs the periodic pushes one at a time and does not keep the JVM
     * alive. pushSnapshot is also called from listener callbacks and the on* methods on their own
     * threads, so pushes are not serialised overall.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "THBO-RPC");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set only in onReady and cleared on close or disconnect. pushSnapshot sends nothing while it
     * is false.
     */
    private static final AtomicBoolean connected = new AtomicBoolean(false);

    // Variables pour stocker les infos des packets
    private static volatile int onlineCount = 0;
    /**
     * Written by updatePlayerCount and read by pushSnapshot on other threads. A value of 0 or less
     * means unknown and is ignored.
     */
    private static volatile int maxCount = 0;

    // Timestamp de lancement du jeu (ne change jamais)
    private static volatile long gameStartTimestamp = 0;

    // Timestamp de connexion au serveur actuel (pour le timer du serveur)
    private static volatile long serverJoinTimestamp = 0;

    // Timestamp du dernier retour au menu principal
    private static volatile long menuReturnTimestamp = 0;

    /**
     * Connection is attempted once here. If it fails, the scheduled task still runs every period
     * but returns early, because connected stays false.
     */
    public static void init() {
        ThboRpcMod.LOGGER.info("Initialisation Discord RPC");

        // Initialiser le timestamp de lancement du jeu
        gameStartTimestamp = OffsetDateTime.now().toEpochSecond();

        try {
            // Créer le client IPC
            client = new IPCClient(APP_ID);

            // Configurer le listener
            client.setListener(new IPCListener() {
                @Override
                public void onPacketSent(IPCClient client, Packet packet) {
                    // Packet envoyé avec succès (ne rien faire ici pour éviter le spam)
                }

                @Override
                public void onPacketReceived(IPCClient client, Packet packet) {
                    // Packet reçu de Discord (ne rien faire ici pour éviter le spam)
                }

                @Override
                public void onActivityJoin(IPCClient client, String secret) {}

                @Override
                public void onActivitySpectate(IPCClient client, String secret) {}

                @Override
                public void onActivityJoinRequest(IPCClient client, String secret, User user) {}

                @Override
                public void onReady(IPCClient ipc) {
                    connected.set(true);
                    ThboRpcMod.LOGGER.info("✓ Discord RPC connecté");
                    // Pushes as soon as the connection is ready instead of waiting for the next
                    // scheduled run.
                    pushSnapshot();
                }

                @Override
                public void onClose(IPCClient ipc, JsonObject json) {
                    connected.set(false);
                }

                @Override
                public void onDisconnect(IPCClient ipc, Throwable t) {
                    connected.set(false);
                }
            });

            // Se connecter
            client.connect();

        } catch (NoDiscordClientException e) {
            ThboRpcMod.LOGGER.warn("Discord n'est pas lancé - RPC désactivé");
        } catch (Exception e) {
            ThboRpcMod.LOGGER.error("Erreur lors de l'initialisation Discord RPC", e);
        }

        // Planifier les mises à jour périodiques
        scheduler.scheduleAtFixedRate(() -> {
            try {
                pushSnapshot();
            } catch (Exception e) {
                ThboRpcMod.LOGGER.error("Erreur lors de la mise à jour RPC", e);
            }
        }, 2, UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS);

        // Shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(RpcManager::shutdown, "THBO-RPC-Shutdown"));
    }

    private static void pushSnapshot() {
        // client stays null if the IPCClient constructor threw.
        if (client == null || !connected.get()) {
            return;
        }

        class_310 mc = class_310.method_1551();

        // Par défaut, considérer qu'on n'est pas sur un serveur
        int online = 0;
        // Used as the max unless the count label or updatePlayerCount supplies one.
        int max = 16;
        boolean onServer = false;

        String state;
        String details;
        long timestampToUse;

        if (mc != null && mc.field_1687 != null) {
            // On est dans un monde/serveur
            String dimension = "Monde inconnu";
            try {
                String dimensionId = mc.field_1687.method_27983().method_29177().toString();
                // Substring checks are tried in this order, so any id containing "end" that was
                // not matched earlier is shown as the End.
                if (dimensionId.contains("overworld")) {
                    dimension = "Dans l'Overworld";
                } else if (dimensionId.contains("the_nether") || dimensionId.contains("nether")) {
                    dimension = "Dans le Nether";
                } else if (dimensionId.contains("the_end") || dimensionId.contains("end")) {
                    dimension = "Dans l'End";
                } else {
                    dimension = "Dimension custom";
                }
            } catch (Exception e) {
                // Garder la valeur par défaut
            }

            // Vérifier si on est sur un serveur multi ou en solo
            class_634 netHandler = mc.method_1562();
            // Both values must be non-null for the multiplayer branch. Otherwise the solo branch
            // is used.
            if (netHandler != null && mc.method_1558() != null) {
                // On est sur un serveur multi
                onServer = true;
                state = dimension;
                details = mc.method_1558().field_3761; // Nom du serveur

                // Utiliser le timestamp de connexion au serveur pour le timer
                timestampToUse = (serverJoinTimestamp > 0) ? serverJoinTimestamp : gameStartTimestamp;

                // Nombre de joueurs d'après la liste de joueurs, 1 par défaut
                online = netHandler.method_2880() != null ? netHandler.method_2880().size() : 1;

                // Essayer de récupérer le maximum depuis le label du nombre de joueurs
                if (mc.method_1558().field_3753 != null) {
                    try {
                        String countLabel = mc.method_1558().field_3753.getString();
                        // Format typique: "3/100" ou similar
                        if (countLabel.contains("/")) {
                            String[] parts = countLabel.split("/");
                            if (parts.length == 2) {
                                max = Integer.parseInt(parts[1].trim());
                            }
                        }
                    } catch (Exception e) {
                        // Impossible de parser, garder les valeurs par défaut
                    }
                }

                // Si on a les totaux du packet player_info, les utiliser
                if (maxCount > 0) {
                    max = maxCount;
                }
                if (onlineCount > 0) {
                    online = onlineCount;
                }
            } else {
                // On est en solo dans un monde
                state = dimension;
                details = mc.method_1542() ? "Partie solo" : "En jeu";

                // Utiliser le timestamp de lancement du jeu pour le timer solo
                timestampToUse = gameStartTimestamp;
            }
        } else {
            // On est au menu principal
            state = "Dans les menus";
            details = "Prêt à jouer";

            // Utiliser le timestamp de retour au menu si disponible
            timestampToUse = (menuReturnTimestamp > 0) ? menuReturnTimestamp : gameStartTimestamp;
        }

        try {
            RichPresence.Builder builder = new RichPresence.Builder();

            // Type d'activité (visible dans "Joue à...")
            builder.setActivityType(ActivityType.Playing);

            // Timestamp (timer qui compte le temps écoulé)
            builder.setStartTimestamp(timestampToUse);

            // Première ligne (état/dimension) - toujours affichée
            builder.setState(state);

            // Deuxième ligne (détails du serveur ou solo)
            builder.setDetails(details);

            // Grande image (logo du serveur)
            builder.setLargeImage("logo_serveur", "Serveur Vanilla Whitelisté");

            // Petite image (morts et niveau du joueur, ou version)
            if (mc.field_1724 != null) {
                int deaths = mc.field_1724.method_3143().method_15025(
                        class_3468.field_15419.method_14956(class_3468.field_15421)
                );
                int level = mc.field_1724.field_7520;

                // Afficher les morts et le niveau
                if (deaths > 0) {
                    // "1 mort" for one death, "2 morts" for two.
                    builder.setSmallImage("minecraft", "💀 " + deaths + " mort" + (deaths > 1 ? "s" : "") + " | Niveau " + level);
                } else {
                    builder.setSmallImage("minecraft", "Niveau " + level);
                }
            } else {
                // Pas de joueur, afficher la version de Minecraft
                String minecraftVersion = "1.21.10";
                try {
                    // Keeps the literal above if this call throws.
                    minecraftVersion = mc.method_1515();
                } catch (Exception e) {
                    // Garder la valeur par défaut
                }
                builder.setSmallImage("minecraft", "Minecraft " + minecraftVersion);
            }

            // Boutons cliquables
            JsonArray buttons = new JsonArray();

            JsonObject button1 = new JsonObject();
            button1.addProperty("label", "Rejoindre le Discord");
            button1.addProperty("url", "https://discord.gg/example");
            buttons.add(button1);

            JsonObject button2 = new JsonObject();
            button2.addProperty("label", "Site web");
            button2.addProperty("url", "https://server.example/");
            buttons.add(button2);

            builder.setButtons(buttons);

            // Party (nombre de joueurs - seulement si on a des infos valides)
            if (onServer && online > 0) {
                builder.setParty("srv", online, max, PartyPrivacy.Public);
            }

            // Envoyer au client
            client.sendRichPresence(builder.build());

        } catch (Exception e) {
            ThboRpcMod.LOGGER.error("Erreur lors de l'envoi de la présence", e);
        }
    }

    /**
     * Met à jour le nombre de joueurs en ligne et le maximum
     */
    public static void updatePlayerCount(int online, int max) {
        // No push happens here. The new counts appear on the next snapshot.
        onlineCount = online;
        maxCount = max;
    }

    /**
     * Force une mise à jour immédiate du RPC
     */
    public static void forceUpdate() {
        // Runs on the caller's thread, so it can overlap a scheduled push.
        pushSnapshot();
    }

    /**
     * Appelé quand le joueur rejoint un serveur/monde
     */
    public static void onWorldJoin() {
        serverJoinTimestamp = OffsetDateTime.now().toEpochSecond();
        pushSnapshot();
    }

    /**
     * Appelé quand le joueur quitte un serveur/monde
     */
    public static void onWorldLeave() {
        // Cleared so a multiplayer snapshot taken before the next onWorldJoin falls back to game
        // launch.
        serverJoinTimestamp = 0;
        menuReturnTimestamp = OffsetDateTime.now().toEpochSecond();
        pushSnapshot();
    }

    /**
     * Appelé quand le joueur change de dimension
     */
    public static void onDimensionChange() {
        pushSnapshot();
    }

    /**
     * Appelé quand le joueur meurt
     */
    public static void onPlayerDeath() {
        pushSnapshot();
    }

    /**
     * Appelé quand le niveau d'expérience change
     */
    public static void onExperienceChange() {
        pushSnapshot();
    }

    /**
     * The client is closed before the scheduler is stopped, so a push already running may still
     * reach the closed client. Its exception is caught inside pushSnapshot.
     */
    public static void shutdown() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            ThboRpcMod.LOGGER.error("Erreur lors de la fermeture RPC", e);
        }

        scheduler.shutdownNow();
    }
}
