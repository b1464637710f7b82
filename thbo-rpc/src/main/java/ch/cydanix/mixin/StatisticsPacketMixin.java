/*
 * Runs after the handler method named in @Inject finishes, reads two values from the client player
 * and compares them with those seen on the previous call. A rise in currentDeaths triggers
 * RpcManager.onPlayerDeath, and any change in currentLevel triggers onExperienceChange, so the
 * presence is refreshed.
 */
package ch.cydanix.mixin;

import ch.cydanix.ThboRpcMod;
import ch.cydanix.rpc.RpcManager;

import net.minecraft.class_2617;
import net.minecraft.class_310;
import net.minecraft.class_3468;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class StatisticsPacketMixin {

    /**
     * -1 means nothing has been read yet, so the first call only stores the values; joining with 3
     * deaths fires no event.
     */
    private static int lastDeaths = -1;

    private static int lastLevel = -1;

    @Inject(method = "method_11129(Lnet/minecraft/class_2617;)V", at = @At("TAIL"))
    private void onStatisticsReceived(class_2617 packet, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }

        try {
            // Récupérer les statistiques actuelles
            int currentDeaths = mc.field_1724.method_3143().method_15025(
                    class_3468.field_15419.method_14956(class_3468.field_15421)
            );
            int currentLevel = mc.field_1724.field_7520;

            // Détecter une mort
            if (lastDeaths != -1 && lastDeaths < currentDeaths) {
                // Only an increase counts; a drop such as 5 -> 0 just updates the stored value.
                ThboRpcMod.LOGGER.info("💀 Mort détectée instantanément via StatisticsS2CPacket : {} -> {}", lastDeaths, currentDeaths);
                RpcManager.onPlayerDeath();
            }

            // Détecter un changement de niveau
            if (lastLevel != -1 && lastLevel != currentLevel) {
                ThboRpcMod.LOGGER.info("⭐ Niveau changé détecté instantanément : {} -> {}", lastLevel, currentLevel);
                RpcManager.onExperienceChange();
            }

            lastDeaths = currentDeaths;
            lastLevel = currentLevel;

        } catch (Exception e) {
            // Errors are logged and swallowed; if one occurs before the stored values are updated,
            // they stay as they were.
            ThboRpcMod.LOGGER.error("Erreur lors de l'interception du packet de statistiques", e);
        }
    }
}
