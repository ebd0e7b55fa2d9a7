package com.nortetix.beanshell.compilation;

/**
 * A class made by the compiler: its fully qualified name and its bytecode.
 */
public class CompiledClass {
    private final String name;
    private final byte[] bytes;

    public CompiledClass(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
