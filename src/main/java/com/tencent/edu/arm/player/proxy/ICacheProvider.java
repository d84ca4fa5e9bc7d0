package com.tencent.edu.arm.player.proxy;

/**
 * Provides the media cache to the player; held by ARMConfig. Nothing in the app provides one, so
 * the player caches through its IPlayCache.
 */
public interface ICacheProvider {
}
