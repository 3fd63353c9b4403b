// Stand-in for Mojang's Brigadier: a message's text.
package com.mojang.brigadier;

@FunctionalInterface
public interface Message {
    String getString();
}
