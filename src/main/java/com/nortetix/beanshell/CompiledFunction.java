/*
 * Exposes a Groovy script class that already sits in a class loader as a plugin function. Its
 * name, prototype and argument counts come from a FunctionSignature parsed from the definition's
 * signature. The script class is loaded and instantiated lazily on the first convertParams or
 * invoke call. Both calls are then forwarded to the GroovyFunction built around that instance.
 */
package com.nortetix.beanshell;

import com.nortetix.fmkit.Plugin;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.types.FMData;

import groovy.lang.Script;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public class CompiledFunction implements PluginFunction {
    private FunctionSignature functionSignature;
    private com.nortetix.beanshell.GroovyFunction groovyFunction;
    private FunctionDefinition functionDefinition;
    private ClassLoader classLoader;

    CompiledFunction(ClassLoader classLoader, FunctionDefinition functionDefinition){
        this.functionDefinition = functionDefinition;
        functionSignature = new FunctionSignature(functionDefinition.getSignature());
        this.classLoader = classLoader;
    }

    @Override
    public String getName() {
        return functionSignature.getName();
    }

    public short getFunctionID() {
        // Keeps only the low 16 bits of the name's String hash code, so a hash of 65541 (65536 +
        // 5) gives ID 5.
        return (short)getName().hashCode();
    }

    @Override
    public String getPrototype() {
        return functionSignature.getPrototype();
    }

    @Override
    public int getMinArgs() {
        return functionSignature.getMinArgs();
    }

    @Override
    public int getMaxArgs() {
        return functionSignature.getMaxArgs();
    }

    @Override
    public int getCalculationFunctionFlags(PluginContext context) {
        // Evaluates to 0xff01.
        return 0xff00 | 0x01;
    }

    @Override
    public int getScriptStepFlags(PluginContext context) {
        // Evaluates to 0x7e, which is the low seven bits with bit 0 cleared.
        return 0x7f & ~0x01;
    }

    @Override
    public String[] getTypeAheadList() {
        return new String[0];
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Object[] convertParams(FMData[] rawParams, PluginContext pluginContext) {
        return getGroovyFunction().convertParams(rawParams, pluginContext);
    }

    @Override
    public Object invoke(Plugin pluginInstance, Object[] parameters) throws IllegalAccessException, InvocationTargetException {
        return getGroovyFunction().invoke(pluginInstance, parameters);
    }

    private PluginFunction getGroovyFunction() {
        // Built once and cached, so later calls reuse the same script instance and its binding.
        if(groovyFunction == null){
            try {
                String s = functionDefinition.getClassName();
                // getClassName appends ".script", but the loaded class name does not have it. For
                // example, "fennozo_Module_NDIX.script" is loaded as
                // "fennozo_Module_NDIX".
                if(s.endsWith(".script"))
                    s = s.substring(0, s.lastIndexOf(".script"));
                Class<?> clazz = classLoader.loadClass(s);
                // The loaded class must be a groovy Script subclass with an accessible no-argument
                // constructor; otherwise newInstance or the cast fails and lands in the catch
                // below.
                Script compiledScript = (Script)clazz.newInstance();
                groovyFunction = new com.nortetix.beanshell.GroovyFunction(functionSignature, compiledScript, functionDefinition.isGuiFunction());
            }catch(ThreadDeath e){
                throw e;
            }catch(java.lang.Throwable e){
                throw new RuntimeException("Unable to instantiate compiled FennoZo function: " + functionSignature.getSignature(), e);
            }
        }
        return groovyFunction;
    }

    @Override
    @Nullable
    public Method getJavaMethod() {
        return null;
    }

    @Override
    public void setEnumStartingIndex(int whichParam, int startingIndex) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }
}
