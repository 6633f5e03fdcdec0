/*
 * The AppUpdater plugin that MainActivity registers with the bridge. No method of it is called,
 * so it exposes none.
 */
package com.ralnevio.pro;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
}
