package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts text of name=value lines (the form of a plug-in's options) into a Map, in order.
 * Lines without "=" are left out; a repeated name keeps its last value.
 */
public class FMDictConverter implements Converter {

    @Override
    public boolean canConvertTo(Class targetClass) {
        return targetClass == Map.class;
    }

    @Override
    public Object convertData(FMData param, Class targetClass, PluginContext context) {
        if (param.isEmpty(context)) return null;
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : param.getStringData(context).split("\\r\\n|\\r|\\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) result.put(line.substring(0, eq).trim(), line.substring(eq + 1));
        }
        return result;
    }

    static void registerConverters() {
        FMType.addConverter(new FMDictConverter());
    }
}
