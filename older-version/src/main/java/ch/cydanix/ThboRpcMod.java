package ch.cydanix;

import ch.cydanix.network.ModPresenceHandler;
import ch.cydanix.rpc.RpcManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * THBO Discord RPC - Mod client-side (Fabric).
 *
 * Affiche la présence Discord du joueur avec des informations dynamiques :
 * - Nombre de joueurs en ligne / max
 * - Nombre de morts et niveau du joueur (via les statistiques)
 * - Dimension actuelle
 */
public final class ThboRpcMod implements ClientModInitializer {

    /**
     * Also the logger name, so every line this mod logs carries it.
     */
    public static final String MOD_ID = "thbo-rpc";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        LOGGER.info("=== DÉMARRAGE DU MOD THBO DISCORD RPC ===");
        LOGGER.info("Mod ID: {}", MOD_ID);
        LOGGER.info("Version Java: {}", System.getProperty("java.version"));
        LOGGER.info("OS: {}", System.getProperty("os.name"));


        // Initialisation du RPC
        LOGGER.info("Initialisation du gestionnaire RPC...");
        // Runs before any listener is registered, so no join, leave or tick event reaches the
        // manager ahead of its init.
        RpcManager.init();
        LOGGER.info("Gestionnaire RPC initialisé");

        // Enregistrer le handler de présence
        ModPresenceHandler.register();

        // Event listeners
        LOGGER.info("Enregistrement des event listeners...");
        
        
        // Variable pour suivre si on a déjà demandé les stats
        final boolean[] statsRequested = {false};

        // Quand on rejoint un monde
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            LOGGER.info("Connecté au serveur - activation RPC");
            RpcManager.onWorldJoin();
            // The flag only decides whether a request is logged; clearing it logs the first
            // request of each connection once.
            statsRequested[0] = false; // Réinitialiser pour la prochaine session
        });

        // Quand on quitte un monde
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LOGGER.info("Event DISCONNECT - Déconnexion");
            RpcManager.onWorldLeave();
        });

        // Détecter les changements de dimension + demander les stats automatiquement
        final net.minecraft.class_5321<net.minecraft.class_1937>[] lastDimension = new net.minecraft.class_5321[]{null};
        // One-element arrays, like statsRequested and lastDimension, because lambdas capture only
        // effectively final locals but may change an element.
        final int[] tickCounter = {0};
        
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Counts in the menus too, so the first check after a join comes anywhere within 20
            // ticks.
            tickCounter[0]++;
            
            // Tous les 20 ticks (1 seconde)
            if (tickCounter[0] >= 20) {
                tickCounter[0] = 0;
                
                var mc = net.minecraft.class_310.method_1551();
                // Without a world nothing is sent and lastDimension keeps its value, so rejoining
                // in another dimension than the one left reports a change.
                if (mc.field_1687 != null) {
                    // Demander les stats à chaque vérification (morts et niveau via le mixin)
                    if (mc.field_1724 != null && mc.method_1562() != null) {
                        try {
                            mc.method_1562().method_52787(new net.minecraft.class_2799(net.minecraft.class_2799.class_2800.field_12775));
                            if (!statsRequested[0]) LOGGER.info("✓ Demande de statistiques envoyée au serveur");
                            statsRequested[0] = true;
                        } catch (Exception e) {
                            // Caught so a failed send stays inside the tick listener; the next
                            // check tries again.
                            LOGGER.error("Erreur lors de la demande de statistiques", e);
                        }
                    }
                    
                    // Détecter les changements de dimension
                    net.minecraft.class_5321<net.minecraft.class_1937> currentDimension = mc.field_1687.method_27983();
                    // Null only until the first check with a world, which records the dimension
                    // without reporting a change.
                    if (lastDimension[0] != null && !lastDimension[0].equals(currentDimension)) {
                        LOGGER.info("Changement de dimension détecté");
                        RpcManager.onDimensionChange();
                    }
                    lastDimension[0] = currentDimension;
                }
            }
        });

        LOGGER.info("Event listeners enregistrés");
        LOGGER.info("=== MOD THBO DISCORD RPC INITIALISÉ AVEC SUCCÈS ===");
    }
}
