/*
 * Checks Script, which runs a file through the BeanShell interpreter. Each test writes its text to
 * a temporary file and executes it, then reads either a system property the script set or the
 * ScriptException the run threw. It also covers the static helpers that double backslashes in
 * paths.
 */
package com.zendazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bsh.EvalError;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8; TemporaryFolder deletes the file after each test.
     */
    private Script script(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return new Script(f);
    }

    /**
     * Returns the ScriptException from running the text, and fails the test if the script ends
     * normally; the return after fail only satisfies the compiler.
     */
    private ScriptException failure(String text) throws Exception {
        try {
            script(text).execute();
        } catch (ScriptException e) {
            return e;
        }
        fail("no ScriptException");
        return null;
    }

    @Test
    public void executeEvaluatesTheFileInItsInterpreter() throws Exception {
        // The result leaves the script through a system property, which the next line reads:
        // twice(21) gives 42.
        script("int twice(int n) { return 2 * n; }\n"
                + "System.setProperty(\"script.result\", \"\" + twice(21));\n").execute();
        assertEquals("42", System.getProperty("script.result"));
    }

    @Test
    public void fixPathDoublesEveryBackslash() {
        // In Java source each \\ is one backslash, so C:\a\b becomes C:\\a\\b; quoteEscPaths also
        // quotes each path and joins them with a comma and a space.
        assertEquals("C:\\\\a\\\\b", Script.fixPath("C:\\a\\b"));
        assertEquals("\"C:\\\\a\", \"b\"", Script.quoteEscPaths(new String[] {"C:\\a", "b"}));
    }

    @Test
    public void scriptErrorsArriveAsScriptException() throws Exception {
        // An undefined method reaches the caller as a nested EvalError, and the message ends with
        // the line it failed on, here 2.
        ScriptException e = failure("x = 1;\nundefinedMethod();\n");
        assertTrue(e.getNestedException() instanceof EvalError);
        assertTrue(e.getMessage(), e.getMessage().endsWith(" on line 2"));

        // An exception thrown by the script itself keeps its own message.
        e = failure("throw new java.io.IOException(\"from script\");");
        assertEquals("from script", e.getMessage());

        // Errors are wrapped as well as exceptions: the failed native load arrives as the nested
        // UnsatisfiedLinkError.
        e = failure("System.loadLibrary(\"no-such-library\");");
        assertTrue(e.getNestedException() instanceof UnsatisfiedLinkError);
    }
}
