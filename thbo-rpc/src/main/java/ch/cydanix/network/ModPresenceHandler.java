package ch.cydanix.network;

import ch.cydanix.ThboRpcMod;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Gestionnaire de présence du mod côté client.
 *
 * Ce handler répond aux requêtes du serveur pour indiquer que le mod est présent.
 * Utilise Fabric Networking API avec payloads personnalisés.
 */
public class ModPresenceHandler {

    // Identifiants de canal - doivent correspondre au serveur
    public static final class_2960 PRESENCE_CHECK_ID = class_2960.method_60655("wreg", "presence_check");
    /**
     * Both ids must match the server's channel names exactly, namespace included.
     */
    public static final class_2960 PRESENCE_RESPONSE_ID = class_2960.method_60655("wreg", "presence_response");

    // Version du mod envoyée dans la réponse
    public static final String MOD_VERSION = "1.1.5";

    /**
     * Payload pour la requête de vérification de présence (S2C)
     */
    public record PresenceCheckPayload(String nonce) implements class_8710 {
        public static final class_8710.class_9154<PresenceCheckPayload> ID = new class_8710.class_9154<>(PRESENCE_CHECK_ID);
        /**
         * The wire format is a single string, the nonce.
         */
        public static final class_9139<class_9129, PresenceCheckPayload> CODEC = class_9139.method_56438(
            (value, buf) -> buf.method_10814(value.nonce),
            buf -> new PresenceCheckPayload(buf.method_19772())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Payload pour la réponse de présence (C2S)
     */
    public record PresenceResponsePayload(String nonce, String version, long timestamp) implements class_8710 {
        public static final class_8710.class_9154<PresenceResponsePayload> ID = new class_8710.class_9154<>(PRESENCE_RESPONSE_ID);
        /**
         * Encoder and decoder must keep the same field order: nonce, version, timestamp. Any
         * mismatch corrupts the read.
         */
        public static final class_9139<class_9129, PresenceResponsePayload> CODEC = class_9139.method_56438(
            (value, buf) -> {
                buf.method_10814(value.nonce);
                buf.method_10814(value.version);
                buf.method_52974(value.timestamp);
            },
            buf -> new PresenceResponsePayload(
                buf.method_19772(),
                buf.method_19772(),
                buf.readLong()
            )
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Enregistre le handler de présence sur le canal du serveur.
     * Doit être appelé pendant l'initialisation côté client.
     */
    public static void register() {
        ThboRpcMod.LOGGER.info("Enregistrement du ModPresenceHandler...");

        // Enregistrer les types de payloads
        PayloadTypeRegistry.playC2S().register(PresenceResponsePayload.ID, PresenceResponsePayload.CODEC);
        // Both directions are registered: the check is decoded when received, and the response is
        // encoded when sent.
        PayloadTypeRegistry.playS2C().register(PresenceCheckPayload.ID, PresenceCheckPayload.CODEC);

        // Enregistrer le handler de réception
        ClientPlayNetworking.registerGlobalReceiver(PresenceCheckPayload.ID, (payload, context) -> {
            try {
                // The nonce is returned unchanged in the response. The timestamp is the client's
                // wall-clock time in milliseconds.
                ThboRpcMod.LOGGER.info("Requête de présence reçue du serveur (nonce: {})", payload.nonce());

                // Créer la réponse
                PresenceResponsePayload response = new PresenceResponsePayload(
                    payload.nonce(),
                    MOD_VERSION,
                    System.currentTimeMillis()
                );

                // Envoyer la réponse sur le thread client
                context.client().execute(() -> {
                    // Runs later on the client thread, so an exception here is not caught by the
                    // surrounding try.
                    ClientPlayNetworking.send(response);
                    ThboRpcMod.LOGGER.info("Réponse de présence envoyée au serveur");
                });
            } catch (Exception e) {
                ThboRpcMod.LOGGER.error("Erreur lors du traitement de la requête de présence", e);
            }
        });

        ThboRpcMod.LOGGER.info("ModPresenceHandler enregistré avec succès");
    }
}
