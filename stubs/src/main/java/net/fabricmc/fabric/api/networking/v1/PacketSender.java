// Stand-in for Fabric API's packet sender (a host, not rebuilt): the mod only receives it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
