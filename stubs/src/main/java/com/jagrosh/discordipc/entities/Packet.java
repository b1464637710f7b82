// Replacement for DiscordIPC's Packet (com.jagrosh.discordipc is not served): one IPC frame,
// [opcode, int32 little-endian][length, int32 little-endian][UTF-8 JSON].
package com.jagrosh.discordipc.entities;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public record Packet(int op, JsonObject json) {
    public static final int HANDSHAKE = 0;
    public static final int FRAME = 1;
    /**
     * Only opcodes 0 to 2 are defined here, while Discord's IPC protocol and DiscordIPC's OpCode
     * also have PING (3) and PONG (4).
     */
    public static final int CLOSE = 2;

    public static Packet read(ReadableByteChannel in) throws IOException {
        ByteBuffer header = readFully(in, 8);
        int op = header.getInt();
        ByteBuffer body = readFully(in, header.getInt());
        return new Packet(op, JsonParser.parseString(StandardCharsets.UTF_8.decode(body).toString()).getAsJsonObject());
    }

    public void write(WritableByteChannel out) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(op).putInt(body.length).put(body).flip();
        while (frame.hasRemaining()) {
            out.write(frame);
        }
    }

    private static ByteBuffer readFully(ReadableByteChannel in, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (in.read(buffer) < 0) {
                throw new EOFException("Pipe IPC fermé");
            }
        }
        return buffer.flip();
    }
}
