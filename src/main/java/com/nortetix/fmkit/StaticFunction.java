package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A FileMaker function served by a public Java method of the plug-in marked {@link FMFunction}.
 * The prototype decides how many arguments FileMaker passes; each is converted to the type of
 * its Java parameter, an array parameter takes all the remaining arguments, and parameters
 * without an argument get null (0 or false for primitives).
 */
public class StaticFunction implements PluginFunction {
    private final Method method;
    private final FMFunction annotation;
    private final Converter[] converters;
    private final int minArgs;
    private final int maxArgs;
    private String name;

    /**
     * @throws IllegalArgumentException if the prototype and the method's parameters don't match
     * @throws FMType.UnsupportedTypeConversionException if a parameter type can't be converted
     */
    public StaticFunction(Method method) throws FMType.UnsupportedTypeConversionException {
        this.method = method;
        this.annotation = method.getAnnotation(FMFunction.class);
        this.name = method.getName();
        MethodScanner.ParamInfo info = MethodScanner.parsePrototype(method, getPrototype());
        int required = 0;
        for (MethodScanner.PrototypeParameter parameter : info.params) {
            if (!parameter.optional) required++;
        }
        minArgs = required;
        maxArgs = info.varargs ? -1 : info.params.size();

        Class<?>[] types = method.getParameterTypes();
        converters = new Converter[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isArray() ? types[i].getComponentType() : types[i];
            converters[i] = type.isEnum() ? new FMText.EnumConverter(type) : FMType.converterForClass(type);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getPrototype() {
        return annotation == null ? "" : annotation.prototype();
    }

    @Override
    public int getMinArgs() {
        return minArgs;
    }

    /** -1 when the function takes any number of arguments. */
    @Override
    public int getMaxArgs() {
        return maxArgs;
    }

    @Override
    public int getCalculationFunctionFlags(PluginContext context) {
        return DISPLAY_IN_ALL_DIALOGS | EVALUATE_ON_SERVER;
    }

    /** 0 unless the function is also a script step. */
    @Override
    public int getScriptStepFlags(PluginContext context) {
        return annotation != null && annotation.showInScriptSteps() ? ALL_DEVICE_COMPATIBLE : 0;
    }

    @Override
    public String[] getTypeAheadList() {
        return annotation == null ? new String[0] : annotation.typeAheadText();
    }

    @Override
    public String getDescription() {
        return annotation == null ? "" : annotation.description();
    }

    @Override
    public Object[] convertParams(FMData[] params, PluginContext context) {
        Class<?>[] types = method.getParameterTypes();
        Object[] result = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i].isArray()) {
                Class<?> component = types[i].getComponentType();
                int count = Math.max(0, params.length - i);
                Object array = Array.newInstance(component, count);
                for (int n = 0; n < count; n++) {
                    Array.set(array, n, converters[i].convertData(params[i + n], component, context));
                }
                result[i] = array;
            } else if (i < params.length) {
                result[i] = converters[i].convertData(params[i], types[i], context);
            } else if (types[i].isPrimitive()) {
                result[i] = Array.get(Array.newInstance(types[i], 1), 0);
            }
        }
        return result;
    }

    /** Calls the method; a result that is not an FMType becomes the FMType that suits it best. */
    @Override
    public Object invoke(Plugin theInvokee, Object[] params) throws IllegalAccessException, InvocationTargetException {
        Object result = method.invoke(theInvokee, params);
        return result instanceof FMType || result == null ? result : FMType.bestTypeForJavaObject(theInvokee.getContext(), result);
    }

    @Override
    public Method getJavaMethod() {
        return method;
    }

    /** Sets which FileMaker number stands for the first constant of an enum parameter. */
    @Override
    public void setEnumStartingIndex(int whichParam, int startingIndex) {
        ((FMText.EnumConverter) converters[whichParam]).setStartingIndex(startingIndex);
    }

    @Override
    public String toString() {
        return name + "(" + getPrototype() + ")";
    }
}
