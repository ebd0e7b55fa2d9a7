package com.nortetix.beanshell;

import com.nortetix.beanshell.compilation.CompiledClass;
import com.nortetix.beanshell.compilation.FunctionCompiler;
import com.nortetix.fmkit.PluginContext;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * The engine of the BeanShell plug-in: runs Groovy scripts with their variables and {@code fmpro},
 * keeps the variables of the last run, loads classes from the jars the user loaded, and builds
 * stand-alone plug-ins from registered functions.
 */
public class BeanShellModel {
    private final FMPro fmpro;
    private ClassLoader classLoader = BeanShellModel.class.getClassLoader();
    /** The variables of the last script run; null once new variables are set. */
    private Binding binding;

    public BeanShellModel(FMPro fmpro) {
        this.fmpro = fmpro;
    }

    public FMPro getFmpro() {
        return fmpro;
    }

    /**
     * Where the plug-in jar starts in the file: 0 for a jar; for a native plug-in file that carries
     * the jar at its end, the offset of the jar's first entry.
     */
    public static long pluginJarSkipAmount(File pluginFile) throws IOException {
        return jarStart(Files.readAllBytes(pluginFile.toPath()), pluginFile);
    }

    /** Where the first jar entry starts in the file's bytes. */
    private static int jarStart(byte[] bytes, File pluginFile) throws IOException {
        for (int i = 0; i + 3 < bytes.length; i++) {
            if (bytes[i] == 'P' && bytes[i + 1] == 'K' && bytes[i + 2] == 3 && bytes[i + 3] == 4) return i;
        }
        throw new IOException(pluginFile + " holds no jar");
    }

    /** The plug-in jar's bytes, wherever in the file they start. */
    public static InputStream getPluginJarStream(File pluginFile) throws IOException {
        byte[] bytes = Files.readAllBytes(pluginFile.toPath());
        int start = jarStart(bytes, pluginFile);
        return new ByteArrayInputStream(bytes, start, bytes.length - start);
    }

    /** Scripts and compiled modules load classes from these jars (then from the plug-in's own). */
    public void setAdditionalClasspathUrls(URL[] urls) {
        classLoader = new URLClassLoader(urls, BeanShellModel.class.getClassLoader());
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Runs the script with the variables and {@code fmpro} (which calls FileMaker through the
     * context), and keeps its variables for {@link #getFennoZoVariable(String)}.
     */
    public Object evaluateGroovy(String script, Map<String, Object> variables, PluginContext context) throws CompilationFailedException {
        fmpro.setPluginContext(context);
        Binding scriptBinding = new Binding();
        variables.forEach(scriptBinding::setVariable);
        scriptBinding.setVariable("fmpro", fmpro);
        Thread.currentThread().setContextClassLoader(classLoader);
        binding = scriptBinding;
        return new GroovyShell(classLoader, scriptBinding).evaluate(script);
    }

    public void setBinding(Binding binding) {
        this.binding = binding;
    }

    public void clearOldVariables() {
        binding = null;
    }

    /**
     * @throws IllegalStateException if the last script run had no variable of that name
     */
    public Object getFennoZoVariable(String name) {
        if (binding == null || !binding.hasVariable(name)) {
            throw new IllegalStateException("There is no variable named '" + name + "' from the last script run");
        }
        return binding.getVariable(name);
    }

    /**
     * Builds a stand-alone plug-in from the functions: each is compiled under its class name, and
     * the classes, META-INF/modules.dat (their count, then per function its script, signature, GUI
     * flag and index) and a manifest that makes it a runtime plug-in go into a copy of the plug-in
     * jar. The jar is written to the folder as name.jar; with a native plug-in file for Windows,
     * also a copy of that file carrying the jar at its end; with a Mac plug-in folder, a copy of
     * it holding the jar (and the modules as fennozo_modules.jar).
     *
     * @return what was written, for the user
     */
    public String generatePlugin(String pluginName, String quadChar, String prefix, String helpText, String version,
                                 String orderId, File macSourcePluginDir, File windowsSourcePlugin, File outputDir,
                                 String registeredTo, List<FunctionDefinition> functions, File pluginJar,
                                 Map<String, String> pluginJarAttributes) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        pluginJarAttributes.forEach(attributes::putValue);
        attributes.putValue("is-fennozo-runtime", "true");
        attributes.putValue("plugin-name", pluginName);
        attributes.putValue("plugin-options", quadChar + "1nnYnYn");
        attributes.putValue("plugin-help", helpText);
        attributes.putValue("plugin-version", version);
        if (prefix != null && !prefix.isEmpty()) attributes.putValue("plugin-prefix", prefix);

        ByteArrayOutputStream jarBytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(jarBytes, manifest);
             JarInputStream source = new JarInputStream(getPluginJarStream(pluginJar))) {
            for (JarEntry entry = source.getNextJarEntry(); entry != null; entry = source.getNextJarEntry()) {
                String name = entry.getName().toUpperCase();
                if (name.equals("META-INF/MODULES.DAT") || (name.startsWith("META-INF/") && name.matches(".*\\.(SF|RSA|DSA|EC)$"))) continue;
                jar.putNextEntry(new JarEntry(entry.getName()));
                source.transferTo(jar);
            }
            ByteArrayOutputStream modules = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(modules)) {
                out.writeInt(functions.size());
                short index = 0;
                for (FunctionDefinition function : functions) {
                    for (CompiledClass compiled : new FunctionCompiler().compile(function.getClassName(), function.getScript(), classLoader)) {
                        jar.putNextEntry(new JarEntry(compiled.getName().replace('.', '/') + ".class"));
                        jar.write(compiled.getBytes());
                    }
                    out.writeObject(function.getScript());
                    out.writeObject(function.getSignature());
                    out.writeBoolean(function.isGuiFunction());
                    out.writeShort(index++);
                }
            }
            jar.putNextEntry(new JarEntry("META-INF/modules.dat"));
            jar.write(modules.toByteArray());
        }

        Files.createDirectories(outputDir.toPath());
        List<String> written = new ArrayList<>();
        File generatedJar = new File(outputDir, pluginName + ".jar");
        Files.write(generatedJar.toPath(), jarBytes.toByteArray());
        written.add(generatedJar.getPath());
        if (windowsSourcePlugin != null && !windowsSourcePlugin.equals(pluginJar)) {
            String sourceName = windowsSourcePlugin.getName();
            File plugin = new File(outputDir, pluginName + sourceName.substring(Math.max(0, sourceName.lastIndexOf('.'))));
            byte[] source = Files.readAllBytes(windowsSourcePlugin.toPath());
            int nativeLength = source.length;
            try {
                nativeLength = jarStart(source, windowsSourcePlugin);
            } catch (IOException noJarInside) {
                // the whole file is the native part
            }
            ByteArrayOutputStream combined = new ByteArrayOutputStream();
            combined.write(source, 0, nativeLength);
            combined.write(jarBytes.toByteArray());
            Files.write(plugin.toPath(), combined.toByteArray());
            written.add(plugin.getPath());
        }
        if (macSourcePluginDir != null) {
            Path target = new File(outputDir, pluginName + ".fmplugin").toPath();
            try (Stream<Path> paths = Files.walk(macSourcePluginDir.toPath())) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path copy = target.resolve(macSourcePluginDir.toPath().relativize(path).toString());
                    if (Files.isDirectory(path)) Files.createDirectories(copy);
                    else Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Path java = target.resolve("Contents/Resources/Java");
            Files.createDirectories(java);
            Files.write(java.resolve("plugin.jar"), jarBytes.toByteArray());
            Files.write(java.resolve("fennozo_modules.jar"), jarBytes.toByteArray());
            written.add(target.toString());
        }
        return "Created plug-in " + pluginName + " (" + quadChar + ") version " + version + " with " + functions.size()
                + " functions for " + registeredTo + ", order " + orderId + ": " + String.join(", ", written);
    }
}
