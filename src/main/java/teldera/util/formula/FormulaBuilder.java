package teldera.util.formula;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds in code the JSON that {@link JsonFormula} reads (see its doc comment) and hands it to a new
 * JsonFormula.
 * <p>
 * In formula, condition and output strings, each bare word that is a declared input or cache name is
 * written as {@code #name}, so {@code r = x + y} reaches JsonFormula as {@code #r = #x + #y}. Names
 * must be declared before the strings that use them.
 */
final class FormulaBuilder {

    /** A word that is not part of a "#" reference or of a longer word or number. */
    private static final Pattern WORD = Pattern.compile("(?<![#\\w])[\\p{L}_]\\w*", Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * An open block: the list that the next step goes into, and for a chain the chain object, which
     * takes the "default".
     */
    private record Block(JsonArray steps, JsonObject chain) {
    }

    private final JsonObject json = new JsonObject();
    private final Set<String> names = new HashSet<>();
    /** The innermost open block is on top; the root block is the top-level "formula" list. */
    private final Deque<Block> open = new ArrayDeque<>();

    private FormulaBuilder() {
        JsonArray root = new JsonArray();
        json.add("formula", root);
        open.push(new Block(root, null));
    }

    static FormulaBuilder inputs(String... names) {
        FormulaBuilder b = new FormulaBuilder();
        b.json.add("inputs", b.declare(names));
        return b;
    }

    static FormulaBuilder input(int n) {
        FormulaBuilder b = new FormulaBuilder();
        b.json.addProperty("input", n);
        return b;
    }

    FormulaBuilder caches(String... names) {
        json.add("caches", declare(names));
        return this;
    }

    FormulaBuilder cache(int n) {
        json.addProperty("cache", n);
        return this;
    }

    FormulaBuilder output(String output) {
        json.addProperty("output", named(output));
        return this;
    }

    /** Appends one formula string to the open block. */
    FormulaBuilder flat(String formula) {
        open.peek().steps().add(named(formula));
        return this;
    }

    FormulaBuilder array(String... formulas) {
        for (String formula : formulas) {
            flat(formula);
        }
        return this;
    }

    /** Opens a nested list, which JsonFormula flattens into the block around it, until exit(). */
    FormulaBuilder mixed() {
        JsonArray list = new JsonArray();
        open.peek().steps().add(list);
        open.push(new Block(list, null));
        return this;
    }

    FormulaBuilder ifelse(String condition, String formula, String otherwise) {
        JsonObject step = new JsonObject();
        step.addProperty("if", named(condition));
        step.addProperty("formula", named(formula));
        step.addProperty("else", named(otherwise));
        open.peek().steps().add(step);
        return this;
    }

    /** Opens a chain: cond adds its branches and def its default, until exit(). */
    FormulaBuilder chain() {
        JsonObject step = new JsonObject();
        JsonArray branches = new JsonArray();
        step.add("chain", branches);
        open.peek().steps().add(step);
        open.push(new Block(branches, step));
        return this;
    }

    /** A chain branch inside a chain, else a single condition step. */
    FormulaBuilder cond(String condition, String formula) {
        condition(condition).addProperty("formula", named(formula));
        return this;
    }

    /** Like cond(condition, formula), with a body that the next calls fill until exit(). */
    FormulaBuilder cond(String condition) {
        JsonArray body = new JsonArray();
        condition(condition).add("formula", body);
        open.push(new Block(body, null));
        return this;
    }

    FormulaBuilder def(String formula) {
        open.peek().chain().addProperty("default", named(formula));
        return this;
    }

    FormulaBuilder exit() {
        open.pop();
        return this;
    }

    /** A new JsonFormula from the JSON built so far, at every call. */
    JsonFormula buildFormula() {
        return new JsonFormula(json);
    }

    private JsonObject condition(String condition) {
        JsonObject step = new JsonObject();
        step.addProperty("condition", named(condition));
        open.peek().steps().add(step);
        return step;
    }

    private JsonArray declare(String... declared) {
        JsonArray arr = new JsonArray();
        for (String name : declared) {
            names.add(name);
            arr.add(name);
        }
        return arr;
    }

    private String named(String text) {
        return WORD.matcher(text).replaceAll(m -> names.contains(m.group()) ? "#" + m.group() : m.group());
    }
}
