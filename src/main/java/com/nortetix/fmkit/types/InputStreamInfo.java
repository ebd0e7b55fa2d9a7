/*
 * Holds an input stream together with its name, byte length and content type. It also registers a
 * converter with FMType, so that a parameter requested as this type is first converted to
 * FMBinaryInterface and then built by that container's getInputStreamInfo. registerConverters is
 * package-private, so only code in this package can register it.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.io.InputStream;

/**
 * A stream of data with its name, length and MIME type; as a parameter, a container's best data.
 */
public class InputStreamInfo {
    private final InputStream stream;
    private final String name;
    private final long length;
    private final String contentType;

    public InputStreamInfo(InputStream stream, String name, long length, String contentType) {
        this.stream = stream;
        this.name = name;
        this.length = length;
        this.contentType = contentType;
    }

    public InputStream getStream() {
        return stream;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    public String getContentType() {
        return contentType;
    }

    static void registerConverters() {
        FMType.addConverter(new Converter() {
            public boolean canConvertTo(Class targetClass) {
                return targetClass == InputStreamInfo.class;
            }

            public Object convertData(FMData param, Class targetClass, PluginContext context) {
                try {
                    // Delegates to whichever converter FMType holds for FMBinaryInterface. A null
                    // container gives null instead of a stream.
                    FMBinaryInterface container = (FMBinaryInterface) FMType.converterForClass(FMBinaryInterface.class)
                            .convertData(param, FMBinaryInterface.class, context);
                    return container == null ? null : container.getInputStreamInfo(context);
                } catch (FMType.UnsupportedTypeConversionException e) {
                    // The checked conversion failure is rethrown unchecked, because this
                    // convertData declares no exceptions.
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
