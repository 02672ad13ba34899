/*
 * Immutable pair of a name and a command, held by Menu.MenuItem in targetMenuItem.
 */
package com.renvofen.jlcam.camera.settings

class TargetTimeMenuItem(val name: String, val cmd: String)
