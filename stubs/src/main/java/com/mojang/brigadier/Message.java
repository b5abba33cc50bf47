// Stand-in for Brigadier's Message: text shown for a command result or error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
