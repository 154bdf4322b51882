// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol;

/**
 * A packet type, known by its protocol, its sender and its name.
 */
public class PacketType
{
    private final String protocol;
    private final String sender;
    private final String name;

    public PacketType(String protocol, String sender, String name)
    {
        this.protocol = protocol;
        this.sender = sender;
        this.name = name;
    }

    public String getProtocol()
    {
        return this.protocol;
    }

    public String getSender()
    {
        return this.sender;
    }

    public String name()
    {
        return this.name;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    public static class Play
    {
        /**
         * Packets the client sends to the server.
         */
        public static class Client
        {
            public static final PacketType POSITION      = new PacketType("PLAY", "CLIENT", "POSITION");
            public static final PacketType POSITION_LOOK = new PacketType("PLAY", "CLIENT", "POSITION_LOOK");
        }
    }
}
