package ch.cydanix.mixin;

import ch.cydanix.ThboRpcMod;
import ch.cydanix.rpc.RpcManager;

import net.minecraft.class_2617;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin pour intercepter les packets de statistiques.
 * Permet de détecter instantanément : morts, changements de niveau, etc.
 */
@Mixin(class_634.class)
public class StatisticsPacketMixin {

    // Variables statiques pour suivre les valeurs précédentes
    private static int lastDeaths = -1;
    /**
     * -1 means no reading yet, so the first packet only records values and fires no event. Both
     * fields are static and carry over between worlds.
     */
    private static int lastLevel = -1;

    /**
     * Injected at TAIL, so this runs after the original method body has finished.
     */
    @Inject(method = "method_11129", at = @At("TAIL"))
    private void onStatisticsReceived(class_2617 packet, CallbackInfo ci) {
        var mc = net.minecraft.class_310.method_1551();
        
        // Returns without touching the stored values, so the next packet that has a player is
        // compared against the last real reading.
        if (mc.field_1724 == null) {
            return;
        }

        try {
            // Lire le nombre de morts depuis les statistiques locales du joueur
            int currentDeaths = mc.field_1724.method_3143().method_15025(
                net.minecraft.class_3468.field_15419.method_14956(net.minecraft.class_3468.field_15421)
            );

            
            // Niveau d'expérience du joueur local
            int currentLevel = mc.field_1724.field_7520;

            // Vérifier si les morts ont augmenté
            if (lastDeaths != -1 && lastDeaths < currentDeaths) {
                // Only an increase counts as a death; a lower count is just stored. For the level,
                // any change fires, including a decrease.
                ThboRpcMod.LOGGER.info("💀 Mort détectée instantanément via StatisticsS2CPacket : {} -> {}", lastDeaths, currentDeaths);
                RpcManager.onPlayerDeath();
            }

            // Vérifier si le niveau a changé
            if (lastLevel != -1 && lastLevel != currentLevel) {
                ThboRpcMod.LOGGER.info("⭐ Niveau changé détecté instantanément : {} -> {}", lastLevel, currentLevel);
                RpcManager.onExperienceChange();
            }

            // Mettre à jour les valeurs pour la prochaine comparaison
            lastDeaths = currentDeaths;
            lastLevel = currentLevel;

        } catch (Exception e) {
            // On error the stored values are left as they were, so the next packet compares
            // against the older reading.
            ThboRpcMod.LOGGER.error("Erreur lors de l'interception du packet de statistiques", e);
        }
    }
}
