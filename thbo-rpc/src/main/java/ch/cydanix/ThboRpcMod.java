package ch.cydanix;

import ch.cydanix.command.RpcCommand;
import ch.cydanix.network.ModPresenceHandler;
import ch.cydanix.rpc.RpcManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThboRpcMod implements ClientModInitializer {
    public static final String MOD_ID = "thbo-rpc";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        LOGGER.info("=== DÉMARRAGE DU MOD THBO DISCORD RPC ===");
        LOGGER.info("Mod ID: {}", MOD_ID);
        LOGGER.info("Version Java: {}", System.getProperty("java.version"));
        LOGGER.info("OS: {}", System.getProperty("os.name"));

        LOGGER.info("Initialisation du gestionnaire RPC...");
        // Initialised before any listener is registered, so no event can reach the manager first.
        RpcManager.init();
        LOGGER.info("Gestionnaire RPC initialisé");

        // Charger le mod de présence
        ModPresenceHandler.register();

        LOGGER.info("Enregistrement des event listeners...");

        // Variable pour savoir si on a récupéré les stats initiales
        final boolean[] statsRequested = {false};

        // Détecter la connexion au serveur
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            LOGGER.info("Connecté au serveur - activation RPC");
            RpcManager.onWorldJoin();
            // Only decides whether the next request is logged, so each connection logs its first
            // request once.
            statsRequested[0] = false; // Réinitialiser pour la prochaine connexion
        });

        // Détecter la déconnexion
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LOGGER.info("Event DISCONNECT - Déconnexion");
            RpcManager.onWorldLeave();
        });

        // Les événements mort et niveau sont détectés via les mixins

        // Utiliser une variable pour détecter les changements de dimension
        final net.minecraft.class_5321<net.minecraft.class_1937>[] lastDimension = new net.minecraft.class_5321[]{null};

        // Compteur de ticks pour ne vérifier que toutes les secondes (20 ticks)
        final int[] tickCounter = {0};

        // Détecter les changements de dimension en vérifiant dans le tick client
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Ne vérifier que toutes les 20 ticks (1 fois par seconde)
            tickCounter[0]++;
            // 20 ticks is one second at the game's 20 ticks per second; the counter also runs in
            // the menus, so the first check after a join lands within 20 ticks.
            if (tickCounter[0] >= 20) {
                tickCounter[0] = 0;

                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                // With no world nothing is sent and lastDimension is kept, so rejoining in another
                // dimension than the one left counts as a change.
                if (mc.field_1687 != null) {
                    // Demander les statistiques au serveur à chaque vérification (morts et niveau via le mixin)
                    if (mc.field_1724 != null && mc.method_1562() != null) {
                        // Sent at every check while in a world, not once per connection; a failure
                        // is logged and retried a second later.
                        try {
                            // Demander les statistiques complètes au serveur
                            mc.method_1562().method_52787(new net.minecraft.class_2799(net.minecraft.class_2799.class_2800.field_12775));
                            if (!statsRequested[0]) LOGGER.info("✓ Demande de statistiques envoyée au serveur");
                            statsRequested[0] = true;
                        } catch (Exception e) {
                            LOGGER.error("Erreur lors de la demande de statistiques", e);
                        }
                    }

                    // Vérifier le changement de dimension
                    net.minecraft.class_5321<net.minecraft.class_1937> currentDimension = mc.field_1687.method_27983();
                    // Null until the first check with a world: that check only records the
                    // dimension.
                    if (lastDimension[0] != null && !lastDimension[0].equals(currentDimension)) {
                        LOGGER.info("Changement de dimension détecté");
                        RpcManager.onDimensionChange();
                    }
                    lastDimension[0] = currentDimension;
                }
            }
        });

        LOGGER.info("Event listeners enregistrés");

        // Enregistrer la commande client /rpc
        LOGGER.info("Enregistrement de la commande /rpc...");
        // The command is added only when the callback fires with its dispatcher; the log lines
        // inside show whether that happened.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            LOGGER.info("Callback d'enregistrement de commande appelé");
            RpcCommand.register(dispatcher);
            LOGGER.info("Commande /rpc enregistrée avec succès");
        });

        LOGGER.info("=== MOD THBO DISCORD RPC INITIALISÉ AVEC SUCCÈS ===");
    }
}
