package stubs;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** For the tests: a call through the FileMaker stand-in that must answer with a result. */
public class HostCalls {
    /** The result the call printed after "= "; fails the test when it printed anything else. */
    public static String call(FileMakerHost host, String line) {
        String result = host.execute(line);
        assertTrue(result.startsWith("= "), line + " gave " + result);
        return result.substring(2, result.length() - 1);
    }
}
