package com.nortetix.fmkit;

/**
 * A request to run a FileMaker script: file, script name, parameter and how to treat a script
 * that is already running. An error from running it is kept here.
 */
public class ScriptCall {
    /** FileMaker's script control "pause": a running script waits until this one ends. */
    private static final int PAUSE = 3;

    private final String filename;
    private final String scriptName;
    private final String params;
    private final int scriptControl;
    private FmScriptException executionException;

    public ScriptCall(String filename, String scriptName, String params) {
        this.filename = filename;
        this.scriptName = scriptName;
        this.params = params;
        this.scriptControl = PAUSE;
    }

    public String getFilename() {
        return filename;
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getParams() {
        return params;
    }

    public int getScriptControl() {
        return scriptControl;
    }

    public void setExecutionException(FmScriptException executionException) {
        this.executionException = executionException;
    }
}
