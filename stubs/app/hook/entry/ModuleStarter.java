// Stand-in for the outside "hook" module loader (app.hook.entry.ModuleStarter); nothing defines it here.
package app.hook.entry;

import android.app.Activity;

/**
 * Starts the hook module for the launcher activity; the stand-in loads no module.
 */
public class ModuleStarter {

    public static void start(Activity activity) {
    }
}
