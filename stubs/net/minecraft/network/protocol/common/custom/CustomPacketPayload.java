/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A payload sent on a custom channel. */
public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** A payload's channel id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
