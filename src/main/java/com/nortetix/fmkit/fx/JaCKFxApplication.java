package com.nortetix.fmkit.fx;

import java.util.concurrent.CountDownLatch;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Dialog;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * The plug-in process's JavaFX application: started once, on first use, so that dialogs have
 * the JavaFX thread and the host services (opening a web page) they need. It shows no window of
 * its own and keeps running when the last dialog closes.
 */
public class JaCKFxApplication extends Application {
    private static final CountDownLatch started = new CountDownLatch(1);
    private static volatile JaCKFxApplication instance;
    private static volatile Throwable failure;
    private static boolean launched;

    @Override
    public void start(Stage primaryStage) {
        Platform.setImplicitExit(false);
        instance = this;
        started.countDown();
    }

    /**
     * Starts the JavaFX toolkit on a thread of its own the first time, and waits for it.
     *
     * @throws IllegalStateException if JavaFX can't start (for example, with no display)
     */
    public static JaCKFxApplication getInstance() {
        synchronized (JaCKFxApplication.class) {
            if (!launched) {
                launched = true;
                Thread launcher = new Thread(() -> {
                    try {
                        Application.launch(JaCKFxApplication.class);
                    } catch (Throwable t) {
                        failure = t;
                        started.countDown();
                    }
                }, "JavaFX launcher");
                launcher.setDaemon(true);
                launcher.start();
            }
        }
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (instance == null) {
            throw new IllegalStateException("JavaFX could not start", failure);
        }
        return instance;
    }

    /** Places the dialog in the middle of the main screen when it is shown. */
    public static void centerDialog(Dialog<?> dialog) {
        dialog.setOnShown(event -> {
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            dialog.setX(screen.getMinX() + (screen.getWidth() - dialog.getWidth()) / 2);
            dialog.setY(screen.getMinY() + (screen.getHeight() - dialog.getHeight()) / 2);
        });
    }
}
