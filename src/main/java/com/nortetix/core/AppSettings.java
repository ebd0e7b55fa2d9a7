/*
 * Acts as a process-wide Properties singleton. getProperty looks a key up in this order: launch
 * arguments of the form "-key value", then loaded and default properties, then an optional lookup
 * function. Lookup results are cached, and a failed lookup is cached as a marker that reads as
 * null. init may be called only once. getSharedInstance creates an empty instance when init has
 * not run. applySettings writes values into a bean's one-String setters, properties first and then
 * arguments, so an argument wins when both set the same setter.
 */
package com.nortetix.core;

import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class AppSettings extends Properties
{
    private static final Logger log = Logger.getLogger(AppSettings.class.getName());

    /**
     * Cached in place of a failed lookup, so the lookup function is not called again for that key.
     * getProperty turns it into null.
     */
    private final static String MISSING = "NO_PROPERTY_DEFINED";

    private final String[] args;
    /**
     * One less than the number of arguments, so a key in last position is never read with a
     * missing value. It is 0 when there are no arguments, and -1 for an empty array; neither
     * starts the scan.
     */
    private final int argKeyLength;

    private static AppSettings sharedInstance;
    private final Function<String, String> lookupFunction;

    public static AppSettings init(Class<?> mainClass, String propertiesPath, Properties defaults, @NotNull String[] applicationArgs)
    {
        InputStream propertiesStream = null;
        // A resource is read only when both class and path are given. A path that does not resolve
        // throws IllegalArgumentException.
        if (mainClass != null && propertiesPath != null)
        {
            propertiesStream = mainClass.getResourceAsStream(propertiesPath);
            if (propertiesStream == null)
                throw new IllegalArgumentException("Could not load input stream for file " + propertiesPath);
        }

        try
        {
            return init(propertiesStream, defaults, applicationArgs);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Closes the resource stream whether or not loading succeeded.
            if (propertiesStream != null)
                IOUtils.closeQuietly(propertiesStream);
        }
    }

    public static AppSettings init(InputStream propertiesStream, Properties defaults, String[] applicationArgs) throws IOException
    {
        // A second call throws IllegalStateException instead of replacing the instance.
        if (sharedInstance != null)
            throw new IllegalStateException("init() cannot be called more than once.");
        sharedInstance = new AppSettings(propertiesStream, defaults, applicationArgs, null);
        return sharedInstance;
    }

    public static AppSettings init()
    {
        return init(null);
    }

    public static AppSettings init(Function<String, String> lookupFunction)
    {
        if (sharedInstance != null)
            throw new IllegalStateException("init() cannot be called more than once.");
        try
        {
            // No properties, defaults or arguments; only the lookup function is set.
            sharedInstance = new AppSettings(null, null, null, lookupFunction);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return sharedInstance;
    }

    public static AppSettings getSharedInstance()
    {
        if (sharedInstance == null)
        {
            // Logs a warning with a stack trace, then falls back to an empty instance with no
            // lookup function.
            log.log(Level.WARNING, "AppSettings.init() was not called. This can be ignored, but it is preferable to call it explicitly, " +
                            "to avoid threading issues.", new RuntimeException("Stack trace only"));
            init();
        }

        return sharedInstance;
    }

    private AppSettings(InputStream propertiesStream, Properties defaults, String[] applicationArgs, Function<String, String> lookupFunction) throws IOException
    {
        super(defaults);
        if (propertiesStream != null)
            load(propertiesStream);
        args = applicationArgs;
        if (args == null)
            argKeyLength = 0;
        else
            argKeyLength = args.length - 1;

        this.lookupFunction = lookupFunction;
    }

    public String[] getApplicationArgs()
    {
        return args;
    }

    public void applySettings(Object target)
    {
        try
        {
            // Arguments are applied after properties, so "-key value" overrides a property with
            // the same key.
            Map<String, Method> setters = scanSetters(target.getClass());
            applyProperties(target, setters);
            applyArgs(target, setters);
        }
        catch (IllegalAccessException | IntrospectionException | InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }

    }

    private Map<String, Method> scanSetters(Class<?> targetClass) throws IntrospectionException
    {
        BeanInfo beanInfo = Introspector.getBeanInfo(targetClass);
        PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
        Map<String, Method> result = new HashMap<>(descriptors.length);
        for(PropertyDescriptor descriptor: descriptors) {
            Method writer = descriptor.getWriteMethod();
            if (writer != null)
                result.put(descriptor.getName().toLowerCase(), writer);
        }
        return result;
    }

    private void applyProperties(Object target, Map<String, Method> setters) throws IllegalAccessException, InvocationTargetException
    {
        // propertyNames also lists keys from the defaults. super.getProperty skips launch
        // arguments and the lookup function.
        for(Enumeration<?> en=propertyNames(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            String value = super.getProperty(key );

            // Only one-String setters take a value, and a failed lookup's marker is no value.
            Method writer = setters.get(key.toLowerCase());
            if (writer != null && takesOneStringParam(writer) && !MISSING.equals(value))
                writer.invoke(target, value);
        }
    }

    private void applyArgs(Object target, Map<String, Method> setters) throws IllegalAccessException, InvocationTargetException
    {
        for(int n=0;args != null && n<args.length;n++) {
            // For "-TempFilesDir /x", the key "tempfilesdir" finds its setter and ++n consumes
            // "/x". A flag with no setter, or with no following value, is skipped, and the next
            // argument is then checked as a possible key.
            if (args[n].startsWith("-")) {
                String key = args[n].substring(1).toLowerCase();
                Method writer = setters.get(key);
                if (writer != null && takesOneStringParam(writer) && n + 1 < args.length) {
                    String value = args[++n];
                    writer.invoke(target, value);
                }
            }
        }
    }

    private boolean takesOneStringParam(Method writer)
    {
        return writer.getParameterTypes().length == 1 && writer.getParameterTypes()[0] == String.class;
    }

    public synchronized boolean containsKey(Object key)
    {
        // Also true for keys given as launch arguments or supplied by the lookup function. The
        // check can run the lookup and cache its result; a cached failed lookup is no key.
        return (super.containsKey(key) && !MISSING.equals(super.get(key))) || getProperty(key.toString()) != null;

    }

    public String getProperty(String key)
    {
        // Launch arguments win over stored properties, and only the first matching value is used.
        String[] matchingArgs = launchParamsAfterKey("-"+key);
        String result;
        if (matchingArgs.length>0)
            result = matchingArgs[0];
        else
            result = super.getProperty(key);

        // A cached failed lookup returns null without calling the lookup function again.
        if ( MISSING.equals(result))
            return null;
        else
        if (result == null && lookupFunction != null) {
            result = lookupFunction.apply(key);
            // Caches the lookup result. A null result is stored as MISSING because setProperty
            // ignores null values.
            setProperty(key, result == null ? MISSING : result);
        }
        return result;
    }

    /**
     * Returns the values following each occurrence of the key passed in. Case-insensitive search
     */

    public String[] launchParamsAfterKey(String key)
    {
        LinkedList<String> result = new LinkedList<>();
        key = key.toLowerCase();
        // Matching ignores case, and i is advanced past each value so a value is never taken as a
        // key. Given args ["-port","80","-PORT","81"] and key "-port", the result is ["80","81"].
        for(int i=0;i< argKeyLength; i++) {
            String eachParam = args[i].toLowerCase();
            if (eachParam.equals(key))
                result.add(args[++i]);

        }
        return result.toArray(new String[] {} );
    }

    public Object setProperty(@NotNull String key, String value)
    {
        // The value is not stored, and null is returned. Callers can no longer remove a key by
        // setting it to null.
        if(value == null) {
            log.config("You cannot store a null value in AppSettings (key is "+key+"); ignoring.");
            return null;
        }

        return super.setProperty(key, value);
    }

    public File getTempDir() {
        // Falls back to java.io.tmpdir when tempFilesDir has no value.
        return new File(getProperty("tempFilesDir",System.getProperty("java.io.tmpdir") ));

    }

    public boolean getBoolean(String key)
    {
        // Only "true", in any case, gives true. A missing key gives false.
        return Boolean.parseBoolean(getProperty(key));
    }

    public String dumpSettings()
    {
        List<String> lines = new ArrayList<>(size());

        // Lists only entries stored in this table: loaded values, set values, cached lookups and
        // MISSING markers. Defaults and launch arguments are not included.
        for(Map.Entry<?,?> entry: entrySet()) {
            String key = entry.getKey().toString();
            Object value;

            // Masks any key containing "password" or "secret", in any case.
            if (key.toLowerCase().contains("password") || key.toLowerCase().contains("secret"))
                value = "xxxxx";
            else
                value = entry.getValue();

            lines.add(key+'='+value);
        }
        return String.join(StringUtils.CR, lines);
    }
}
