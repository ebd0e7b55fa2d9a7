/*
 * Checks how MethodScanner finds FMFunction methods on a Plugin subclass and turns a prototype
 * string into parameter counts. Functions holds one method per case, including prototypes that do
 * not fit their Java signatures. method() fetches each one by name for StaticFunction and
 * parsePrototype.
 */
package com.nortetix.fmkit;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MethodScannerTest {

    /**
     * Each annotated method pairs a prototype with a Java signature; tooFew, unbracedVarargs and
     * varargsWithoutArray supply the mismatches the scanner must refuse.
     */
    static class Functions extends Plugin {
        @FMFunction(prototype = "a; b {; c ; d}")
        public String optional(String a, String b, String c, String d) { return a; }

        @FMFunction(prototype = "first {; more...}")
        public String variable(String first, String... more) { return first; }

        @FMFunction(prototype = "x {; more...}")
        public String varargsWithoutArray(String x, String y) { return x; }

        @FMFunction(prototype = "a; b")
        public String tooFew(String a) { return a; }

        @FMFunction(prototype = "x; more...")
        public String unbracedVarargs(String x, String[] more) { return x; }

        /**
         * Public but not annotated, so the scanner must leave it out.
         */
        public com.nortetix.fmkit.types.FMType notAnnotated() { return null; }

        public QuadChar getShortId() { return new QuadChar("TEST"); }
        public String getName() { return "test"; }
        public String getHelpText() { return ""; }
        protected VersionInfo getVersion() { return null; }
    }

    static Method method(String name) {
        // getMethods also lists inherited public methods. An unknown name fails the test with that
        // name as the message.
        for (Method m : Functions.class.getMethods()) if (m.getName().equals(name)) return m;
        throw new AssertionError(name);
    }

    @Test
    void findsOnlyAnnotatedMethodsBelowPlugin() {
        assertEquals(java.util.Set.of("optional", "variable", "varargsWithoutArray", "tooFew", "unbracedVarargs"),
                MethodScanner.findFMFunctions(Functions.class).stream().map(Method::getName).collect(Collectors.toSet()));
    }

    @Test
    void prototypeGivesRequiredOptionalAndVariableArguments() throws Exception {
        StaticFunction optional = new StaticFunction(method("optional"));
        // "a; b {; c ; d}" gives two required and two optional arguments, so 2 to 4. A trailing
        // "more..." makes the maximum -1, with no upper limit.
        assertEquals(2, optional.getMinArgs());
        assertEquals(4, optional.getMaxArgs());
        StaticFunction variable = new StaticFunction(method("variable"));
        assertEquals(1, variable.getMinArgs());
        assertEquals(-1, variable.getMaxArgs());
        // Passing null as the method parses the prototype alone, with no signature to check it
        // against. Spaces around the names are trimmed.
        MethodScanner.ParamInfo info = MethodScanner.parsePrototype(null, " a ; {b}; c ");
        assertEquals("a b c", info.params.stream().map(p -> p.name).collect(Collectors.joining(" ")));
        assertFalse(info.params.get(0).optional);
        assertTrue(info.params.get(1).optional);
        assertTrue(info.params.get(2).optional, "optional stays on after a closing brace");
        // "mode=1" is not counted, so only a and b remain.
        assertEquals(2, MethodScanner.parsePrototype(null, "a; mode=1; b").params.size(), "segments with '=' are no parameters");
    }

    @Test
    void prototypeThatDoesNotFitTheMethodIsRefused() {
        // Each prototype disagrees with its method: too few Java parameters, a variable tail
        // outside braces, and a variable tail whose Java parameter is not an array.
        assertThrows(IllegalArgumentException.class, () -> MethodScanner.parsePrototype(method("tooFew"), "a; b"));
        assertThrows(IllegalArgumentException.class, () -> MethodScanner.parsePrototype(method("unbracedVarargs"), "x; more..."));
        assertThrows(IllegalArgumentException.class, () -> MethodScanner.parsePrototype(method("varargsWithoutArray"), "x {; y; more...}"));
        // An empty prototype yields no parameters.
        assertEquals(0, MethodScanner.parsePrototype(null, "").params.size());
    }
}
