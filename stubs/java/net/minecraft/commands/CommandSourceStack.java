// Stand-in for Minecraft's CommandSourceStack (Minecraft 1.20.1 is served by no registry here): who
// runs a command, here a console that hands each message on as a line of text.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<String> output;

    public CommandSourceStack(Consumer<String> output) {
        this.output = output;
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        output.accept("[failure] " + message.getString());
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get().getString());
    }
}
