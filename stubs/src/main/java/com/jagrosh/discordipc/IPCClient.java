// Replacement for DiscordIPC's IPCClient (com.jagrosh.discordipc is not served): a client of Discord's local IPC socket.
package com.jagrosh.discordipc;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.jagrosh.discordipc.entities.Packet;
import com.jagrosh.discordipc.entities.RichPresence;
import com.jagrosh.discordipc.exceptions.NoDiscordClientException;

public final class IPCClient {
    private final long clientId;
    private IPCListener listener;
    private SocketChannel channel;
    private volatile boolean closed;

    public IPCClient(long clientId) {
        this.clientId = clientId;
    }

    public void setListener(IPCListener listener) {
        this.listener = listener;
    }

    /** Dossier des sockets de Discord : le premier défini de $XDG_RUNTIME_DIR, $TMPDIR, $TMP, $TEMP, sinon /tmp. */
    public static Path ipcDir() {
        return Stream.of("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP").map(System::getenv).filter(Objects::nonNull)
                .findFirst().map(Path::of).orElse(Path.of("/tmp"));
    }

    /** Se connecte au premier socket discord-ipc-0…9 qui répond au handshake par READY. */
    public void connect() throws NoDiscordClientException {
        JsonObject handshake = new JsonObject();
        handshake.addProperty("v", 1);
        handshake.addProperty("client_id", Long.toString(clientId));
        for (int i = 0; i < 10; i++) {
            try {
                // Opens only Unix domain sockets under ipcDir(), whereas DiscordIPC reaches
                // Discord on Windows through named pipes.
                SocketChannel socket = SocketChannel.open(UnixDomainSocketAddress.of(ipcDir().resolve("discord-ipc-" + i)));
                new Packet(Packet.HANDSHAKE, handshake).write(socket);
                if (Packet.read(socket).op() != Packet.FRAME) {
                    socket.close();
                    continue;
                }
                channel = socket;
                Thread reader = new Thread(this::readReplies, "IPCClient-Reader");
                reader.setDaemon(true);
                reader.start();
                listener.onReady(this);
                return;
            } catch (IOException e) {
                // Pas de Discord sur ce socket : essayer le suivant
            }
        }
        throw new NoDiscordClientException();
    }

    public void sendRichPresence(RichPresence presence) {
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", presence == null ? JsonNull.INSTANCE : presence.toJson());
        JsonObject command = new JsonObject();
        command.addProperty("cmd", "SET_ACTIVITY");
        command.add("args", args);
        command.addProperty("nonce", UUID.randomUUID().toString());
        send(new Packet(Packet.FRAME, command));
    }

    public void close() {
        if (channel == null) {
            return;
        }
        closed = true;
        JsonObject bye = new JsonObject();
        send(new Packet(Packet.CLOSE, bye));
        try {
            channel.close();
        } catch (IOException ignored) {
            // Déjà fermé
        }
        listener.onClose(this, bye);
    }

    private synchronized void send(Packet packet) {
        try {
            packet.write(channel);
        } catch (IOException e) {
            listener.onDisconnect(this, e);
        }
    }

    private void readReplies() {
        try {
            while (true) {
                listener.onPacketReceived(this, Packet.read(channel));
            }
        } catch (IOException e) {
            if (!closed) {
                listener.onDisconnect(this, e);
            }
        }
    }
}
