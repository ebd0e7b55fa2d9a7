package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;

import java.awt.Window;

/**
 * Base of the company's plug-ins: where to get help, and the window that owns their dialogs.
 */
public abstract class NortetixPlugin extends Plugin {

    /**
     * The support page, from the plug-in's deployment.properties; null when there is none, and
     * then no Help is offered.
     */
    public String getSupportUrl() {
        try {
            return DeploymentInfo.getForClass(getClass()).getURL();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * The owner of the plug-in's dialogs. FileMaker's windows belong to another process, so
     * there is none: null.
     */
    public Window getFrame() {
        return null;
    }
}
