/*
 * Compiles Groovy source text into class bytes with a Groovy CompilationUnit and returns each
 * generated class as a name with its bytes, so the caller can define the classes in a loader of
 * its choice. One source can produce several classes. main compiles a file, defines each class
 * through a small ClassLoader subclass, and runs the resulting Script.
 */
package com.nortetix.beanshell.compilation;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.tools.GroovyClass;

public class FunctionCompiler
{
    /**
     * Every compile call writes to this same directory under java.io.tmpdir.
     */
    private final File outputDir = new File(System.getProperty("java.io.tmpdir"), "GroovyCompiler");


    public List<CompiledClass> compile(String functionName, String script, ClassLoader cl)
    {
        CompilationUnit unit = new CompilationUnit(new CompilerConfiguration());
        // Wrapping cl lets the compiler resolve classes visible to it. With a null cl, the unit
        // uses its default loader.
        if (cl != null)
            unit.setClassLoader(new GroovyClassLoader(cl));
        // functionName is the name of the source unit.
        unit.addSource(functionName,script);
        unit.getConfiguration().setTargetDirectory(outputDir);
        unit.compile();

        // All classes the unit generated are copied out, not just the one named after the source.
        List<GroovyClass> compiledClasses = unit.getClasses();
        List<CompiledClass> result = new ArrayList<CompiledClass>(compiledClasses.size());

        for(GroovyClass eachClass: compiledClasses) {
            String fullyQualified = eachClass.getName();
            result.add(new CompiledClass(fullyQualified, eachClass.getBytes()));
        }
        return result;
    }

        public static void main(String[] args) throws Exception
    {

        CompilationUnit unit = new CompilationUnit();
        unit.addSource("MyHelloClass", new FileInputStream("Plugins/BeanShell/support/compile_me/hello.groovy"));
        unit.compile();

        TestClassLoader loader = new TestClassLoader();

        for(Object eachClass: unit.getClasses()) {
            GroovyClass compiled = (GroovyClass) eachClass;
            System.out.println("Compiled: "+compiled);
            byte[] bytes = compiled.getBytes();
            Class loaded = loader.defineGroovyClass(compiled.getName(), bytes);
            System.out.println("Loaded class: "+loaded);
        }


        // The name given to addSource, which main loads and runs as a Script.
        Class<?> compiled = loader.loadClass("MyHelloClass");
        ((Script)compiled.newInstance()).run();
    }

    private static class TestClassLoader extends ClassLoader
    {
        /**
         * Makes the protected defineClass callable so main can define compiled bytes directly.
         */
        public Class defineGroovyClass(String name, byte[] bytes)
        {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
