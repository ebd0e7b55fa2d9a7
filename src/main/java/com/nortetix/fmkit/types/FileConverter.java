package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;

import java.io.File;
import java.nio.file.Path;

/**
 * Converts a FileMaker path (text, or a container that references a file) into a File or Path.
 */
public class FileConverter implements Converter {

    @Override
    public boolean canConvertTo(Class targetClass) {
        return targetClass == File.class || targetClass == Path.class;
    }

    @Override
    public Object convertData(FMData param, Class targetClass, PluginContext context) {
        if (param.isEmpty(context)) return null;
        File file = PluginUtils.fileForFMPath(param.getStringData(context));
        return targetClass == Path.class ? file.toPath() : file;
    }

    static void registerConverters() {
        FMType.addConverter(new FileConverter());
    }
}
