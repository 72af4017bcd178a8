/*
 * Adds only a prerequisite check to AbstractInstall; the check never fails and stores the shell in
 * the inherited shell field.
 */
package com.zendazo.util.install;

/**
 * The install that the installer's install.properties names: it unpacks the payload named by
 * "com.zendazo.util.install.DefaultInstall.resourceName" into the targetDir setting.
 */
public class DefaultInstall extends AbstractInstall {

    /**
     * Keeps a GUI shell as the parent of the progress monitor; a silent install keeps none.
     * There is nothing else to check.
     */
    public boolean checkPrerequisits(InstallShell shell) {
        // Any other shell, null included, leaves that field as it was.
        if (shell instanceof GUIInstallShell) {
            this.shell = shell;
        }
        return true;
    }
}
