/*
 * A dialog that shows a RegisterDialogPane and tries to keep its window above other windows by
 * setting always-on-top on the stage it wraps.
 */
package com.nortetix.fmkit;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

import org.jetbrains.annotations.Nullable;

public class RegisterDialog extends Dialog<ButtonType> {
    public final static Logger log = Logger.getLogger(RegisterDialog.class.getName());

    /**
     * Lazily creates one shared dialog; later calls return that same dialog and ignore the pane
     * they pass.
     */
    public static RegisterDialog getInstance(@Nullable RegisterDialogPane dialogPane) {
        if (instance == null) {
            instance = new RegisterDialog(dialogPane);
        }
        return instance;
    }
    private static RegisterDialog instance;

    public RegisterDialog(RegisterDialogPane dialogPane) {
        super();
        setDialogPane(dialogPane);

        // Reach into the Dialog's private stage via reflection to keep it always on top
        try {
            Field dialogField = Dialog.class.getDeclaredField("dialog");
            dialogField.setAccessible(true);
            Object heavyweightDialog = dialogField.get(this);

            Field stageField = heavyweightDialog.getClass().getDeclaredField("stage");
            stageField.setAccessible(true);
            Stage stage = (Stage) stageField.get(heavyweightDialog);
            stage.setAlwaysOnTop(true);
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            // If the internal fields are not found or cannot be read, the error is only logged and
            // the dialog still works, just without staying on top.
            log.log(Level.SEVERE, "An error occurred while accessing private Dialog fields", e );
        }
    }
}
