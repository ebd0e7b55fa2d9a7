/*
 * Wraps a parsed Groovy script as a plugin function whose name, prototype and argument bounds come
 * from its signature. Incoming FileMaker values are converted to Strings, then invoke binds each
 * one under its argument name in the script's binding, together with the model's "fmpro" object.
 * It then runs the script, converts the result through BeanShellPlugin and passes the binding back
 * to the model.
 */
package com.nortetix.beanshell;

import com.nortetix.fmkit.FunctionSignature;
import com.nortetix.fmkit.Plugin;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Implements {@link PluginFunction} with a compiled Groovy script.
 * Note that invoke() clears old variables in the model.
 */
public class GroovyFunction implements PluginFunction, Serializable
{
    /**
     * The script keeps one binding, so every invoke writes into the same variable map rather than
     * a fresh one.
     */
    private Script compiledScript;
    private static Converter paramConverter;
    private boolean isGuiFunction;
    private FunctionSignature functionSignature;

    static
    {
        try
        {
            // A single String converter is shared by all instances; if it cannot be created, the
            // RuntimeException makes loading this class fail.
            paramConverter = FMType.converterForClass(String.class);
        }
        catch (FMType.UnsupportedTypeConversionException e)
        {
            throw new RuntimeException(e);
        }
    }

    public GroovyFunction(ClassLoader classLoader, FunctionSignature signature, String script, boolean isGui)
    {
        functionSignature = signature;

        GroovyShell shell = new GroovyShell(classLoader,
                new Binding(new HashMap(functionSignature.getArgNames().size())));
        compiledScript = shell.parse(script);

        isGuiFunction = isGui;
    }

    public GroovyFunction(FunctionSignature functionSignature, Script compiledScript, boolean isGui)
    {
        this.functionSignature = functionSignature;
        this.compiledScript = compiledScript;
        isGuiFunction = isGui;
    }

    public String getName()
    {
        return functionSignature.getName();
    }

    public short getFunctionID()
    {
        // The ID is the name's hashCode cut to 16 bits, so a hashCode of 65537 (0x10001) gives ID
        // 1.
        return (short)getName().hashCode();
    }

    public String getPrototype()
    {
        return functionSignature.getPrototype();
    }

    public int getMinArgs()
    {
        return functionSignature.getMinArgs();
    }

    public int getMaxArgs()
    {
        return functionSignature.getMaxArgs();
    }

    public int getFlags()
    {
        return 0xff00;
    }

    public boolean isGuiFunction()
    {
        return isGuiFunction;
    }

    public Object[] convertParams(FMData[] rawParams)
    {
        // The array is created as String[], so only Strings or null can go in; a null raw
        // parameter stays null.
        Object[] result = new String[rawParams.length];

        for (int i = 0; i < rawParams.length; i++)
        {
            FMData eachRaw = rawParams[i];

            result[i] = eachRaw == null ? null :
                    paramConverter.convertData(eachRaw, String.class);
        }

        return result;
    }

    public Object invoke(Plugin pluginInstance, Object[] parameters) throws IllegalAccessException,
            InvocationTargetException
    {
        BeanShellPlugin plugin = (BeanShellPlugin)pluginInstance;
        BeanShellModel model = plugin.getBeanShellModel();
        // The model's class loader becomes the thread's context loader before the script runs.
        Thread.currentThread().setContextClassLoader(model.getClassLoader());
        model.clearOldVariables();
        Binding binding = compiledScript.getBinding();

        // Parameter i is bound to argument name i, so there must be no more parameters than
        // argument names.
        for (int i = 0; i < parameters.length; i++)
            binding.setVariable((String) functionSignature.getArgNames().get(i), parameters[i]);

        // install the fmpro variable at invocation time
        binding.setVariable("fmpro", model.getFmpro());

        FMType result = BeanShellPlugin.convertedResult(compiledScript.run());
        // hand the binding back to the model
        model.setBinding(binding);

        return result;
    }

    /**
     * For debugging, mostly.
     * @return a description of this function
     */
    @Override
    public String toString()
    {
        return "PluginFunction" + "{" +
                "name='" + getName() + "'" +
                "}";
    }
}
