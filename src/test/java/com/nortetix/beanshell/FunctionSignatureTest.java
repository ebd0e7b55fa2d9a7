/*
 * Checks how FunctionSignature parses a prototype into a name, parameter names and argument
 * counts, and how FunctionParameter reads one parameter with its ? and ... markers, including the
 * forms each of them refuses.
 */
package com.nortetix.beanshell;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class FunctionSignatureTest {

    @Test
    void signatureGivesNamePrototypeAndArgumentCounts() {
        FunctionSignature signature = new FunctionSignature("Add( x ; y? ; more... )");
        assertEquals("Add", signature.getName());
        assertEquals(List.of("x", "y", "more"), signature.getArgNames());
        // Only x is required: y? is optional and more... takes any number of values, which maxArgs
        // reports as -1.
        assertEquals(1, signature.getMinArgs());
        assertEquals(-1, signature.getMaxArgs());
        // Optional and variable parameters are shown inside braces after the required ones.
        assertEquals("Add( x {  ; y ; more ; ... } )", signature.getSignature());
        assertEquals(0, new FunctionSignature("Now").getMaxArgs());
        assertEquals(2, new FunctionSignature("Pair( a ; b )").getMaxArgs());
    }

    @Test
    void badSignaturesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new FunctionSignature("F( x? ; y )"), "required after optional");
        assertThrows(IllegalArgumentException.class, () -> new FunctionSignature("F( x... ; y )"), "parameter after variable ones");
        assertThrows(IllegalArgumentException.class, () -> new FunctionSignature("F()"), "empty parentheses");
    }

    @Test
    void variableNamesAreWordsNotStartingWithADigit() {
        // Surrounding spaces are trimmed, and "..." does not become part of the name.
        assertTrue(FunctionParameter.valueOf(" items... ").isVarArg());
        assertEquals("items", FunctionParameter.valueOf("items...").getName());
        assertTrue(FunctionParameter.valueOf("x?").isOptional());
        for (String bad : new String[] {"", "a-b", "1x", "x?...", "?"}) {
            assertThrows(IllegalArgumentException.class, () -> FunctionParameter.valueOf(bad), bad);
        }
    }
}
