/*
 * A FileProvider subclass with no added behaviour, giving the log library its own provider class.
 */
package com.drameria.loglib

import androidx.core.content.FileProvider

class LogFileProvider : FileProvider()
