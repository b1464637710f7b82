/*
 * Registers a client-side /rpc command whose reload subcommand asks RpcManager for a forced Rich
 * Presence update and then sends the player a confirmation message.
 */
package ch.cydanix.command;

import ch.cydanix.ThboRpcMod;
import ch.cydanix.rpc.RpcManager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public class RpcCommand {
    
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        ThboRpcMod.LOGGER.info("RpcCommand.register() - Enregistrement de la commande /rpc");
        
        // Only the "rpc reload" path gets an executor, so typing "rpc" alone matches no runnable
        // command.
        dispatcher.register(
            ClientCommandManager.literal("rpc")
                .then(ClientCommandManager.literal("reload")
                    .executes(RpcCommand::reload))
        );
        
        ThboRpcMod.LOGGER.info("Commande /rpc reload enregistr\u00e9e dans le dispatcher");
    }

    private static int reload(CommandContext<FabricClientCommandSource> context) {
        ThboRpcMod.LOGGER.info("Commande /rpc reload ex\u00e9cut\u00e9e par l'utilisateur");
        // Called before the feedback is sent, so the player is told about the reload after the
        // update has been requested.
        RpcManager.forceUpdate();
        context.getSource().sendFeedback(class_2561.method_43470("\u00a7aDiscord Rich Presence recharg\u00e9e !"));
        ThboRpcMod.LOGGER.info("Feedback envoy\u00e9 au joueur");
        // Brigadier counts 1 as success; the value is the same whatever forceUpdate did.
        return 1;
    }
}
