/*
 * Runs the example server Main over a temporary data pack, drives it with typed lines, and checks
 * both the printed lines and FormulaManager's static registry. It covers loading each formula
 * JSON, all-or-nothing reloads, the formula command and its id completion, the raw JSON sent at
 * login, and the registry calls that other code uses.
 */
package teldera.util.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's jobs as the example server in stubs/ joins its classes. */
class ServerJobsTest {
    private static final String ADD = "{\"input\": 2, \"formula\": \"#0 + #1\"}";
    private static final ResourceLocation T_ADD = new ResourceLocation("t", "add");

    @TempDir
    Path pack;
    /**
     * Holds each line the server prints; run clears it first, so a result holds one command's
     * output only.
     */
    private final List<String> out = new ArrayList<>();
    private Main server;

    private void write(String ns, String file, String content) throws IOException {
        // A file at data/<ns>/formula/<path>.json gets the id ns:path, so sub/b.json becomes
        // t:sub/b.
        Path path = pack.resolve("data").resolve(ns).resolve("formula").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    private List<String> run(String line) {
        out.clear();
        server.handle(line);
        // The list is copied so that the next run's clear cannot change a list already returned.
        return List.copyOf(out);
    }

    private Main start() throws Exception {
        // run uses server, so each test calls start first; files written later are read only
        // through the reload command.
        server = new Main(pack, out::add);
        return server;
    }

    @Test
    void startConstructsTheModAndRegistersEverySubscriber() throws Exception {
        write("t", "add.json", ADD);
        start();
        assertEquals(List.of("5.0"), run("formula t:add 2 3"));
        // A join prints what the player received as its second line.
        assertTrue(run("join Alex").get(1).contains("received"));
    }

    @Test
    void reloadReadsEachJsonFileAndReplacesTheWholeSetOrNothing() throws Exception {
        write("t", "a.json", "{ \"input\" : 1,\n  \"formula\" : \"#0 * 2\" }");
        write("t", "sub/b.json", ADD);
        // This is not a .json file, so loading skips it.
        write("t", "notes.txt", "not a formula");
        start();
        assertEquals(Set.of(new ResourceLocation("t", "a"), new ResourceLocation("t", "sub/b")),
                FormulaManager.getAll().keySet());
        // The raw JSON is kept compacted, without the spaces and newline of the file.
        assertEquals("{\"input\":1,\"formula\":\"#0 * 2\"}", FormulaManager.getAllRawJson().get(new ResourceLocation("t", "a")));

        Files.delete(pack.resolve("data/t/formula/sub/b.json"));
        write("u", "c.json", ADD);
        run("reload");
        Set<ResourceLocation> ids = Set.of(new ResourceLocation("t", "a"), new ResourceLocation("u", "c"));
        assertEquals(ids, FormulaManager.getAll().keySet());

        write("t", "a.json", "{\"input\": 1, \"formula\": \"#0 = nope(1)\"}");
        // t:a no longer loads, so the whole reload fails and both maps keep the previous ids.
        assertTrue(run("reload").get(0).startsWith("Reload failed: Failed to load formula: t:a"));
        assertEquals(ids, FormulaManager.getAll().keySet());
        assertEquals(ids, FormulaManager.getAllRawJson().keySet());
        // The old t:a still doubles, giving 6.0 for 3.
        assertEquals(List.of("6.0"), run("formula t:a 3"));
    }

    @Test
    void formulaCommandResultsAndFailures() throws Exception {
        write("t", "add.json", ADD);
        start();
        assertEquals(List.of("5.5"), run("formula t:add 2 3.5"));
        // The doubled space and the word three still give 2.0, not a failure.
        assertEquals(List.of("2.0"), run("formula t:add  2 three"));
        assertEquals(List.of("[failure] Unknown formula: t:nope"), run("formula t:nope 2 3"));
        assertEquals(List.of("[failure] Formula t:add expects at least 2 values"), run("formula t:add 2"));
        // Fewer than two values, none included, give the same failure line.
        assertEquals(List.of("[failure] Formula t:add expects at least 2 values"), run("formula t:add"));
    }

    @Test
    void idCompletionMatchesAnyPartWhateverTheCase() throws Exception {
        write("t", "alpha.json", ADD);
        write("t", "beta.json", ADD);
        write("other", "alphabet.json", ADD);
        start();
        // The tab asks for completion: alpha matches in both namespaces despite the capitals, beta
        // drops out, and the results come sorted.
        assertEquals(List.of("other:alphabet", "t:alpha"), run("formula ALPHA\t"));
    }

    @Test
    void loginSendsTheRawJsonThatTheClientRebuildsFrom() throws Exception {
        write("t", "add.json", ADD);
        write("t", "double.json", "{\"input\": 1, \"formula\": \"#0 * 2\"}");
        start();
        Map<ResourceLocation, String> raw = Map.copyOf(FormulaManager.getAllRawJson());
        IFormula before = FormulaManager.get(T_ADD);

        ServerPlayer player = new ServerPlayer(new Level(false));
        server.join("Alex", player);
        // Exactly one message goes to the player, on the ooformula:sync channel.
        assertEquals(1, player.received.size());
        assertTrue(player.received.get(0).endsWith("bytes on channel ooformula:sync"));
        assertEquals(raw, FormulaManager.getAllRawJson());
        assertEquals(raw.keySet(), FormulaManager.getAll().keySet());
        // The ids and raw JSON are unchanged, yet t:add is a new object that still gives 5.
        assertNotSame(before, FormulaManager.get(T_ADD));
        assertEquals(5, FormulaManager.get(T_ADD).accept(2, 3));

        ServerPlayer onClient = new ServerPlayer(new Level(true));
        server.join("Local", onClient);
        // A player whose Level is made with true receives nothing.
        assertTrue(onClient.received.isEmpty());
    }

    @Test
    void loginSendsNothingWithoutFormulas() throws Exception {
        start();
        ServerPlayer player = new ServerPlayer(new Level(false));
        server.join("Alex", player);
        assertTrue(player.received.isEmpty());
    }

    @Test
    void registryForOtherCode() throws Exception {
        write("t", "add.json", ADD);
        start();
        ResourceLocation unknown = new ResourceLocation("t", "nope");
        assertTrue(FormulaManager.contains(T_ADD));
        assertFalse(FormulaManager.contains(unknown));
        assertNull(FormulaManager.getOrNull(unknown));
        assertEquals("Unknown formula: t:nope",
                assertThrows(IllegalArgumentException.class, () -> FormulaManager.get(unknown)).getMessage());
        IFormula add = FormulaManager.get(T_ADD);
        assertEquals(2, add.expectInputSize());
        assertEquals(7, add.accept(3, 4));

        // applySync replaces both maps wholesale: t:add is gone and only the given id and JSON
        // remain.
        FormulaManager.applySync(Map.of(unknown, add), Map.of(unknown, ADD));
        assertEquals(Set.of(unknown), FormulaManager.getAll().keySet());
        assertEquals(Map.of(unknown, ADD), FormulaManager.getAllRawJson());
    }
}
