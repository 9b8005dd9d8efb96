// Stand-in for the internals of a 1.20.6 server (FriendlyByteBuf): a netty buffer with the game's
// variable-length integers and enums. The methods with short names are the ones the plug-in
// calls: l() reads a var-int, x() a byte, p() a var-int, b(Class) an enum.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.buffer.DefaultByteBufHolder;

import java.nio.charset.StandardCharsets;

public class PacketDataSerializer extends DefaultByteBufHolder implements ByteBufHolder {

    public PacketDataSerializer(ByteBuf buffer) {
        super(buffer);
    }

    public ByteBuf buf() {
        return content();
    }

    public int l() {
        int value = 0, position = 0;
        byte current;
        do {
            current = content().readByte();
            value |= (current & 0x7F) << position;
            position += 7;
            if (position > 35) throw new RuntimeException("VarInt too big");
        } while ((current & 0x80) != 0);
        return value;
    }

    public int p() {
        return l();
    }

    public byte x() {
        return content().readByte();
    }

    public boolean readBoolean() {
        return content().readBoolean();
    }

    public <T extends Enum<T>> T b(Class<T> enumClass) {
        return enumClass.getEnumConstants()[l()];
    }

    public PacketDataSerializer writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            content().writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        content().writeByte(value);
        return this;
    }

    public PacketDataSerializer writeByte(int value) {
        content().writeByte(value);
        return this;
    }

    public PacketDataSerializer writeBoolean(boolean value) {
        content().writeBoolean(value);
        return this;
    }

    public PacketDataSerializer writeDouble(double value) {
        content().writeDouble(value);
        return this;
    }

    public PacketDataSerializer writeFloat(float value) {
        content().writeFloat(value);
        return this;
    }

    public PacketDataSerializer writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    /**
     * Writes any length here; the server's writeUtf throws for strings over 32767 characters.
     */
    public PacketDataSerializer writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        content().writeBytes(bytes);
        return this;
    }

    /**
     * No length check here; the server's readUtf rejects strings over 32767 characters or past
     * their byte bound.
     */
    public String readUtf() {
        byte[] bytes = new byte[l()];
        content().readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
