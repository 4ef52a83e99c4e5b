/*
 * Lets an item report whether it can be uninstalled, then attempt it.
 */
package com.obtatec.launcher.structs;

public interface Uninstallable {
    public boolean canUninstall();
    public boolean uninstall();
}
