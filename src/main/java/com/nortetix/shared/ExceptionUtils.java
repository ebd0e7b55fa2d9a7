package com.nortetix.shared;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Telling the user about a failure.
 */
public class ExceptionUtils {
    private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

    /** Logs the failure and, where there is a display, shows its message in a dialog. */
    public static void reportAndLogException(Level level, Component parent, String message, Throwable t) {
        log.log(level, message, t);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
