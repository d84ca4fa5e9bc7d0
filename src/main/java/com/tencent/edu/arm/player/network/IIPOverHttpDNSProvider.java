package com.tencent.edu.arm.player.network;

/**
 * Resolves hosts over HTTP DNS for the player; held by ARMConfig. Nothing in the app provides one,
 * so the player resolves hosts the ordinary way.
 */
public interface IIPOverHttpDNSProvider {
}
