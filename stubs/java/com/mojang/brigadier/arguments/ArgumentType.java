// Stand-in for Brigadier's ArgumentType (com.mojang:brigadier, which no registry here serves).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public interface ArgumentType<T> {
    /** Reads the argument at the cursor; IllegalArgumentException when the text is no such argument. */
    T parse(StringReader reader);
}
