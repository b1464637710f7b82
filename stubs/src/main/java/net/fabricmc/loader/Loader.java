// Stand-in for Fabric Loader (a host, not rebuilt): it starts the client mods on the classpath and applies their mixins' TAIL injections.
package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Loader {
    private record Injection(Object mixin, Method handler) {
    }

    private static final Map<String, List<Injection>> TAIL_INJECTIONS = new ConcurrentHashMap<>();

    /** Lit chaque fabric.mod.json du classpath, applique ses mixins, puis crée et lance ses entrypoints client. */
    public static void launch() throws Exception {
        ClassLoader classLoader = Loader.class.getClassLoader();
        for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            JsonObject mod = read(url);
            System.out.println("[Loader] Mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                applyMixins(read(classLoader.getResource(config.getAsString())));
            }
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
    }

    private static void applyMixins(JsonObject config) throws ReflectiveOperationException {
        // Only the config's client list is loaded, while Mixin configs also list mixins for both
        // sides under mixins and server-only ones under server.
        for (JsonElement name : config.getAsJsonArray("client")) {
            Class<?> mixinClass = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
            Object mixin = mixinClass.getDeclaredConstructor().newInstance();
            for (Method handler : mixinClass.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                // Only the first @At of a handler is read and only TAIL is kept. The host calls
                // Loader.tail by hand instead of Mixin rewriting the target's bytecode, so other
                // injection points are ignored.
                if (inject != null && inject.at()[0].value().equals("TAIL")) {
                    handler.setAccessible(true);
                    for (String target : inject.method()) {
                        // Les noms intermédiaires sont uniques : le nom seul, sans descripteur, désigne la méthode
                        TAIL_INJECTIONS.computeIfAbsent(target.replaceAll("\\(.*", ""), k -> new ArrayList<>())
                                .add(new Injection(mixin, handler));
                    }
                }
            }
        }
    }

    /** Appelé à la fin d'une méthode ciblée : chaque injection TAIL reçoit ses arguments et un CallbackInfo. */
    public static void tail(String method, Object... args) {
        Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
        handlerArgs[args.length] = new CallbackInfo(method, false);
        for (Injection injection : TAIL_INJECTIONS.getOrDefault(method, List.of())) {
            try {
                injection.handler().invoke(injection.mixin(), handlerArgs);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
