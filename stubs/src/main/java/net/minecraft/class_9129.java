// Stand-in for Minecraft's packet buffer (class_9129, RegistryByteBuf), not the game: a byte buffer read where it was written.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class class_9129 {
    private final ByteBuffer bytes = ByteBuffer.allocate(32767);
    private int readerIndex;

    public class_9129 method_10814(String string) {
        byte[] utf8 = string.getBytes(StandardCharsets.UTF_8);
        // Writes a two-byte length, where Minecraft writes a VarInt length before the UTF-8 bytes.
        bytes.putShort((short) utf8.length).put(utf8);
        return this;
    }

    public String method_19772() {
        byte[] utf8 = new byte[bytes.getShort(readerIndex)];
        bytes.get(readerIndex + 2, utf8);
        readerIndex += 2 + utf8.length;
        return new String(utf8, StandardCharsets.UTF_8);
    }

    public class_9129 method_52974(long value) {
        bytes.putLong(value);
        return this;
    }

    public long readLong() {
        long value = bytes.getLong(readerIndex);
        readerIndex += 8;
        return value;
    }
}
