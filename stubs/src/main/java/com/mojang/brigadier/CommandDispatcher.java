// Replacement for Brigadier's CommandDispatcher (com.mojang:brigadier is not served): literal commands only.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.literal, command);
    }

    /** Suit les littéraux de la ligne et exécute la commande atteinte ; échoue si elle est inconnue ou incomplète. */
    public int execute(String input, S source) {
        Map<String, LiteralArgumentBuilder<S>> children = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split(" +")) {
            node = children.get(word);
            if (node == null) {
                throw new IllegalArgumentException("Commande inconnue : " + input);
            }
            children = node.children;
        }
        if (node.command == null) {
            throw new IllegalArgumentException("Commande incomplète : " + input);
        }
        return node.command.run(new CommandContext<>(source));
    }
}
