// Stand-in for Minecraft's dedicated server with Forge (neither is served by any registry here): an
// example host that does Forge's part for the mod and no more. It reads mods.toml, constructs the
// @Mod class, registers the mod's @Mod.EventBusSubscriber classes on the FORGE bus, loads a data-pack
// folder, registers the commands, then reads console lines:
//   reload          loads the data pack again
//   join <name>     logs a player in, whose client prints what it received
//   <text><Tab>     prints the completions of <text>
//   anything else   runs as a command from the console
// Start: mvn -q compile exec:java [-Dexec.args=<data-pack folder>]  (default stubs/datapack)
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;

import teldera.util.formula.FormulaCommand;
import teldera.util.formula.FormulaManager;
import teldera.util.formula.FormulaNetwork;
import teldera.util.formula.OOFormula;

public final class Main {
    /** The mod's classes, as the loader's scan of the mod jar would find them. */
    private static final List<Class<?>> MOD_CLASSES =
            List.of(OOFormula.class, FormulaCommand.class, FormulaManager.class, FormulaNetwork.class);
    private static final ProfilerFiller PROFILER = new ProfilerFiller() {
    };

    private final Path dataPack;
    private final ResourceManager resources;
    private final Consumer<String> out;
    private final CommandSourceStack console;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Main(Path dataPack, Consumer<String> out) throws IOException, ReflectiveOperationException {
        this.dataPack = dataPack;
        this.resources = new ResourceManager(dataPack);
        this.out = out;
        this.console = new CommandSourceStack(out);
        loadMod();
        reload();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    private static void loadMod() throws IOException, ReflectiveOperationException {
        String modsToml;
        try (InputStream in = Main.class.getResourceAsStream("/META-INF/mods.toml")) {
            modsToml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]*)\"").matcher(modsToml);
        if (!modId.find()) {
            throw new IllegalStateException("mods.toml declares no modId");
        }
        for (Class<?> modClass : MOD_CLASSES) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId.group(1))) {
                modClass.getDeclaredConstructor().newInstance();
            }
            Mod.EventBusSubscriber subscriber = modClass.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId.group(1))
                    && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                MinecraftForge.EVENT_BUS.register(modClass);
            }
        }
    }

    /** Loads the data pack; on a failure the listeners' earlier state stays. */
    public void reload() {
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        try {
            for (SimplePreparableReloadListener<?> listener : event.getListeners()) {
                listener.reload(resources, PROFILER);
            }
            out.accept("Loaded data pack " + dataPack);
        } catch (RuntimeException e) {
            out.accept("Reload failed: " + e.getMessage() + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
        }
    }

    public void handle(String line) {
        if (line.endsWith("\t")) {
            String typed = line.substring(0, line.length() - 1);
            dispatcher.getCompletionSuggestions(typed, console).join().getList().forEach(out);
        } else if (line.equals("reload")) {
            reload();
        } else if (line.startsWith("join ")) {
            join(line.substring("join ".length()).trim(), new ServerPlayer(new Level(false)));
        } else if (!line.isBlank()) {
            try {
                dispatcher.execute(line, console);
            } catch (RuntimeException e) {
                console.m_81352_(Component.m_237113_(String.valueOf(e.getMessage())));
            }
        }
    }

    /** Logs the player in; its client prints a line for each packet it received. */
    public void join(String name, ServerPlayer player) {
        out.accept(name + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        player.received.forEach(packet -> out.accept("[" + name + "'s client] received " + packet));
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Main server = new Main(Path.of(args.length > 0 ? args[0] : "stubs/datapack"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.handle(line);
        }
    }
}
