/*
 * Runs a Groovy script as a plugin function described by a FunctionSignature, either compiling it
 * here from source through a GroovyShell or taking an existing Script instance. convertParams
 * turns raw arguments into Strings, gathering everything from a var-arg parameter onward into one
 * List. invoke then binds those values by parameter name into the script's single Binding, adds
 * the fmpro helper, runs the script and converts its return value. GUI functions run on the Swing
 * event thread while the caller waits.
 */
package com.nortetix.beanshell;

import com.nortetix.fmkit.Plugin;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.script.ScriptException;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

public class GroovyFunction implements PluginFunction, Serializable {
    private Script compiledScript;
    /**
     * One String converter is shared by all instances and set up once in the static block below.
     */
    private static Converter paramConverter;
    private boolean isGuiFunction;

    private FunctionSignature functionSignature;

    static {
        try {
            paramConverter = FMType.converterForClass(String.class);
        } catch (FMType.UnsupportedTypeConversionException e) {
            throw new RuntimeException(e); //shouldn't happen
        }
    }

    /**
     * Create a pluginfunction for the given functionSignature and script, creating it with "classLoader" as parent
     *
     * @param classLoader parent of classloader used.
     * @param functionSignature a valid FunctionSignature object.  This defines the function call.
     * @param script a valid groovy script that will be compiled and set at runtime.
     */
    GroovyFunction( ClassLoader classLoader,
                           FunctionSignature functionSignature,
                           String script, boolean isGui) {
        this.functionSignature = functionSignature;
        // The binding's map is sized to the argument count, and this same Binding object is reused
        // by every later invocation of the script.
        GroovyShell shell = new GroovyShell(classLoader, new Binding(new HashMap(this.functionSignature.getArgNames().size())));
        this.compiledScript = shell.parse(script);
        // A script without a package statement compiles into the default package, whose name is
        // empty.
        if (!compiledScript.getClass().getPackage().getName().isEmpty())
            throw new IllegalArgumentException("You cannot specify a package for FennoZo modules. Please remove the first line of your script with the package statement and try again.");
        this.isGuiFunction = isGui;
    }

    GroovyFunction(FunctionSignature functionSignature, Script compiledScript, boolean isGui) {
        this.functionSignature = functionSignature;
        this.compiledScript = compiledScript;
        this.isGuiFunction = isGui;
    }

    public String getName() {
        return functionSignature.getName();
    }

    public String getPrototype() {
        return functionSignature.getPrototype();
    }

    public int getMinArgs() {
        return functionSignature.getMinArgs();
    }

    public int getMaxArgs() {
        return functionSignature.getMaxArgs();
    }

    public int getCalculationFunctionFlags(PluginContext context) {
        return 0xff00 | 0x01;
    }

    public int getScriptStepFlags(PluginContext context) {
        return 0x7f & ~0x01;
    }

    public String[] getTypeAheadList() {
        return new String[0];
    }

    public String getDescription() {
        return null;
    }

    public Object[] convertParams(FMData[] rawParams, PluginContext pluginContext) {
        // There is one slot per declared parameter, not per raw argument: with parameters "a ;
        // b..." and raw values x, y, z, the result is ["x", List[y, z]].
        Object[] result = new Object[functionSignature.getParameters().size()];
        List<String> varArgs = null;
        for(int i = 0; i < rawParams.length; i++){
            FMData eachRaw = rawParams[i];
            String s = (eachRaw == null) ? null : (String)paramConverter.convertData(eachRaw, String.class, pluginContext);
            if(varArgs != null || functionSignature.getParameters().get(i).isVarArg()){
                if(varArgs == null){
                    // The list is sized for all remaining raw values, since every one from here on
                    // belongs to the var-arg list.
                    varArgs = new ArrayList<String>(rawParams.length - i);
                    result[i] = varArgs;
                }
                varArgs.add(s);
            }
            else{
                result[i] = s;
            }

        }
        return result;
    }

    @Override
    public Object invoke(final Plugin pluginInstance, final Object[] parameters) throws IllegalAccessException, InvocationTargetException {
        //we can do all this only because we happen to know that Plugin is a BeanShellPlugin
        if (isGuiFunction) {
            try {
                // The task is queued on the event dispatch thread, and get blocks the calling
                // thread until it completes; an exception from the script arrives as an
                // ExecutionException and is rethrown wrapped in a RuntimeException.
                FutureTask<Object> groovyScript = new FutureTask<Object>(() -> {
                     return _invoke(pluginInstance, parameters);
                });
                SwingUtilities.invokeLater(groovyScript);
                return groovyScript.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        } else
            return _invoke(pluginInstance, parameters);
    }

    private Object _invoke(final Plugin pluginInstance, final Object[] parameters) {
        BeanShellPlugin plugin = (BeanShellPlugin)pluginInstance;
        BeanShellModel model = plugin.getBeanShellModel();
        // Points the thread's context class loader at the model's loader, and it is not restored
        // after the call.
        Thread.currentThread().setContextClassLoader(model.getClassLoader());
        // Per-call state from the previous run is cleared before the new arguments are bound.
        model.clearOldVariables();
        plugin.errorVars = new HashMap<String, Object>(); // reset error vars
        Binding binding = compiledScript.getBinding();
        // Arguments are bound by position to parameter names; because convertParams returns one
        // slot per parameter, missing optional ones are set to null instead of keeping the
        // previous call's values.
        for(int i = 0; i < parameters.length; i++){
            binding.setVariable(functionSignature.getArgNames().get(i), parameters[i]);
        }
        FMPro fmpro = model.getFmpro();
        fmpro.setPluginContext(pluginInstance.getContext());
        // Scripts reach the host through the variable named fmpro, tied to the current call's
        // plugin context.
        binding.setVariable("fmpro", fmpro);
        try {
            fmpro.bringPluginDialogToFront();
        }
        catch (ScriptException e) {
            throw new RuntimeException(e);
        }

        // convert to FMType
        FMType result = BeanShellPlugin.convertedResult(pluginInstance.getContext(), compiledScript.run());
        // The binding, including any variables the script assigned, is handed to the model only
        // after the script returns.
        model.setBinding(binding);
        return result;
    }

    @Override
    public String toString() {
        return "PluginFunction{" +
                "name='" + getName() + "'" +
                '}';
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
