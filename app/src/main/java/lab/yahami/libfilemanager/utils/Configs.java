/*
 * Build-time switch; with DEBUG false, LibLog prints nothing.
 */
package lab.yahami.libfilemanager.utils;

public class Configs {
    public static final boolean DEBUG = false;
}
