package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

/**
 * Converts FileMaker data into a Java value of a class it accepts.
 */
public interface Converter {
    boolean canConvertTo(Class targetClass);

    Object convertData(FMData param, Class targetClass, PluginContext context);
}
