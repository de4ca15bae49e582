// Stand-in for Minecraft 1.20.1's PacketByteBuf (not the real game): a netty ByteBuf over another one,
// with VarInts and length-prefixed UTF-8 strings.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    public class_2540(ByteBuf parent) {
        super(parent);
    }

    /** PacketByteBuf.writeVarInt */
    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** PacketByteBuf.readVarInt */
    public int method_10816() {
        int value = 0;
        int position = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 127) << position++ * 7;
            if (position > 5) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((current & 128) == 128);
        return value;
    }

    /** PacketByteBuf.writeString */
    public class_2540 method_10814(String string) {
        // Only the character count is checked, with IllegalArgumentException; the game throws
        // EncoderException and also limits the encoded byte length.
        if (string.length() > MAX_STRING_LENGTH) {
            throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** PacketByteBuf.readString */
    public String method_19772() {
        int length = method_10816();
        if (length > MAX_STRING_LENGTH * 3 || length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is invalid: " + length);
        }
        if (length > readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
        }
        // The decoded string's character count is not checked against the limit here, unlike the
        // game.
        String string = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        return string;
    }
}
