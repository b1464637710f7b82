// Stand-in for the Discord client (a host program, not rebuilt): it listens on discord-ipc-0 and prints each activity it receives.
package discord;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jagrosh.discordipc.IPCClient;
import com.jagrosh.discordipc.entities.Packet;

public final class Discord {
    /** Ce que Discord a reçu : chaque activité en JSON ("null" l'efface), puis "close" quand un client se ferme. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final ServerSocketChannel server;

    private Discord(ServerSocketChannel server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static Discord start() throws IOException {
        // Binds only discord-ipc-0 and deletes any socket file already there, whereas Discord
        // takes the first free name from discord-ipc-0 to discord-ipc-9.
        Path socket = IPCClient.ipcDir().resolve("discord-ipc-0");
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Discord discord = new Discord(server);
        Thread acceptor = new Thread(discord::accept, "Discord");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("[Discord] En écoute sur " + socket);
        return discord;
    }

    private void accept() {
        try {
            while (true) {
                SocketChannel client = server.accept();
                new Thread(() -> serve(client), "Discord-client").start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serve(SocketChannel client) {
        try (client) {
            while (true) {
                Packet packet = Packet.read(client);
                if (packet.op() == Packet.HANDSHAKE) {
                    JsonObject ready = new JsonObject();
                    ready.addProperty("cmd", "DISPATCH");
                    ready.addProperty("evt", "READY");
                    ready.add("data", packet.json());
                    new Packet(Packet.FRAME, ready).write(client);
                } else if (packet.op() == Packet.FRAME) {
                    JsonElement activity = packet.json().getAsJsonObject("args").get("activity");
                    show("activité " + activity, activity.toString());
                    JsonObject reply = new JsonObject();
                    reply.addProperty("cmd", "SET_ACTIVITY");
                    reply.add("data", activity);
                    reply.add("nonce", packet.json().get("nonce"));
                    new Packet(Packet.FRAME, reply).write(client);
                } else if (packet.op() == Packet.CLOSE) {
                    show("client fermé", "close");
                    return;
                }
            }
        } catch (IOException e) {
            System.out.println("[Discord] Connexion perdue : " + e.getMessage());
        }
    }

    private void show(String line, String entry) {
        System.out.println("[Discord] " + line);
        received.add(entry);
    }
}
