/*
 * Holds one parsed parameter of a function signature: valueOf turns text such as "items...?" into
 * an immutable name plus var-arg and optional flags.
 */
package com.nortetix.beanshell;

final class FunctionParameter {
    private final String name;
    private final boolean varArg;
    private final boolean optional;

    FunctionParameter(String name, boolean varArg, boolean optional) {
        this.name = name;
        this.varArg = varArg;
        this.optional = optional;
    }

    /**
     * Single function parameter.
     * Permutations:
     * <ul>
     * <li><em>name</em></li>
     * <li><em>name</em>?</li>
     * <li><em>name</em>...</li>
     * <li><em>name</em>...?</li>
     * </ul>
     */
    static FunctionParameter valueOf(String eachSigPart) throws IllegalArgumentException{
        eachSigPart = eachSigPart.trim();
        boolean varArg = false;
        boolean optional = false;

        // The optional mark is stripped first, so "name...?" parses as both var-arg and optional,
        // while "name?..." leaves "name?" and fails the name check.
        if(eachSigPart.endsWith("?")){
            eachSigPart = eachSigPart.substring(0, eachSigPart.length()-1);
            optional = true;
        }
        if(eachSigPart.endsWith("...")){
            eachSigPart = eachSigPart.substring(0, eachSigPart.length()-3);
            varArg = true;
        }
        // An empty part, such as a blank slot between semicolons, also fails this pattern, since
        // \w+ needs at least one word character.
        if (!eachSigPart.matches("\\w+"))
            throw new IllegalArgumentException("Invalid parameter name '" + eachSigPart + "': parameter names can only contain alphanumeric characters and underscores");
        else if (Character.isDigit(eachSigPart.charAt(0)))
            throw new IllegalArgumentException("Invalid parameter name '" + eachSigPart + "': parameter names cannot start with a digit");
        return new FunctionParameter(eachSigPart, varArg, optional);
    }

    public String getName() {
        return name;
    }

    public boolean isVarArg() {
        return varArg;
    }

    public boolean isOptional() {
        return optional;
    }
}
