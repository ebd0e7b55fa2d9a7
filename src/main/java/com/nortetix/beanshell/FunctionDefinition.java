package com.nortetix.beanshell;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class FunctionDefinition implements Serializable
{
    final static long serialVersionUID = 1L;

    private final String signature;
    private final String script;
    private boolean guiFunction;

    public FunctionDefinition(String signature, String script, boolean guiFunction)
    {
        this.signature = signature;
        this.script = script;
        this.guiFunction = guiFunction;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getScript()
    {
        return script;
    }

    public String getClassName()
    {
        // The name is derived from the signature's hashCode: its decimal text is Base64-encoded
        // and '=' padding becomes 'X'. For example, hashCode -5 gives "-5", then "LTU=", then
        // "fennozo_Module_LTUX.script". Signatures with equal hash codes get the same name.
        return "fennozo_Module_" + new String(Base64.getEncoder().encode(String.valueOf(signature.hashCode()).getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8).replace('=', 'X') + ".script";
    }

    @Override
    public String toString()
    {
        return "FunctionDefinition{" +
                "signature='" + signature + '\'' +
                '}';
    }

    public boolean isGuiFunction()
    {
        return guiFunction;
    }
}
