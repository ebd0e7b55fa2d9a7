/*
 * Builds a plug-in from two Groovy function definitions with generatePlugin, then loads the
 * generated jar into its own FileMakerHost and calls the functions. Other tests show
 * SMCreatePlugin refusing without a licence and run FunctionCompiler's main in a child JVM. Each
 * test that makes a host quits it in a finally block.
 */
package com.nortetix.beanshell;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.FileMakerHost;

/** SMCreatePlugin's generation, begun behind its licence check, and the plug-in it makes. */
class GeneratedPluginTest {
    static final File BEANSHELL_JAR = new File("target/plugins/fmkit-BeanShellPlugin.jar");

    @Test
    void generatedPluginRunsItsModules() throws Exception {
        File folder = Files.createTempDirectory("generated").toFile();
        File nativePlugin = new File(folder, "BeanShell.fmx");
        Files.writeString(nativePlugin.toPath(), "stands in for the native plug-in library");
        List<FunctionDefinition> functions = List.of(
                new FunctionDefinition("Area( width ; height )", "(width as BigDecimal) * (height as BigDecimal)", false),
                new FunctionDefinition("Shout( text ; times? )", "(text.toUpperCase() + '!') * ((times ?: '1') as int)", false));
        // Output goes to folder/out, named after the first argument, as Calc.jar and Calc.fmx, and
        // the result text names both paths.
        String result = new BeanShellModel(new FMPro(null)).generatePlugin("Calc", "CALC", "CA", "Calculations", "1.0", "0",
                null, nativePlugin, new File(folder, "out"), "someone", functions, BEANSHELL_JAR,
                Map.of("pluginClassName", BeanShellPlugin.class.getName()));
        File generatedJar = new File(folder, "out/Calc.jar");
        File generatedNative = new File(folder, "out/Calc.fmx");
        assertTrue(result.contains(generatedJar.getPath()) && result.contains(generatedNative.getPath()), result);
        // ISO-8859-1 maps each byte to one char, so any binary content after the copied text still
        // decodes.
        assertTrue(new String(Files.readAllBytes(generatedNative.toPath()), StandardCharsets.ISO_8859_1)
                .startsWith("stands in for the native plug-in library"), "the native file carries the jar");

        FileMakerHost host = new FileMakerHost(generatedJar.getPath());
        try {
            // Both definitions appear alongside the five functions named with the "CA" prefix
            // given to generatePlugin, and comparing as sets ignores order.
            assertEquals(java.util.Set.of("Area( width ; height )", "Shout( text {  ; times } )", "CAVersion", "CALastError",
                    "CAGetVariable( variableName )", "CASetErrorCapture( errorCapture )", "CARegister( licenseKey; registeredTo )"),
                    new java.util.HashSet<>(host.getSignatures()));
            // Area multiplies as BigDecimal, so 2.5 times 3 gives 7.5, and Shout repeats "HI!"
            // twice because times is given.
            assertEquals("= 7.5\n", host.execute("Area(2.5; 3)"));
            assertEquals("= HI!HI!\n", host.execute("Shout(\"hi\"; 2)"));
        } finally {
            host.execute("quit");
        }
    }

    @Test
    void createPluginNeedsALicence() throws Exception {
        FileMakerHost host = new FileMakerHost(BEANSHELL_JAR.getPath());
        try {
            host.execute("RegisterGroovy(\"Twice( x )\"; \"(x as int) * 2\")");
            String folder = Files.createTempDirectory("refused").toString();
            // The call returns ERROR, and SMLastError starts with the licence refusal.
            assertEquals("= ERROR\n", host.execute("SMCreatePlugin(\"Calc\"; \"CALC\"; \"CA\"; \"\"; \"1.0\"; \"" + folder + "\"; 0)"));
            assertTrue(host.execute("SMLastError()").startsWith("= This license type is not supported."));
        } finally {
            host.execute("quit");
        }
    }

    @Test
    void compilerMainRunsHelloGroovy() throws Exception {
        // Runs in the checkout's root, where the shipped Plugins/BeanShell/support/compile_me/hello.groovy is.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.nortetix.beanshell.compilation.FunctionCompiler")
                .redirectErrorStream(true).start();
        // The child uses this JVM's java binary and class path, with stderr merged into stdout,
        // and reading to the end before waitFor keeps a full pipe from stalling it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("Hello from 42"), output);
    }
}
