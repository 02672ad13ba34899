/*
 * Shows the saved log file in a scrollable dialog with a button to close it and a button to copy
 * its text. show puts a TextView inside a NestedScrollView, shows the AlertDialog, then reads
 * SLog.logFile line by line on the calling thread and sets the text. hide and isShowing act on the
 * last dialog that show built. The companion gives one shared instance.
 */
package com.drameria.loglib

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class LogDetailsDialog {

    private var dialog: AlertDialog? = null
    private var logTextView: TextView? = null

    fun show(context: Context) {
        val dialog = NestedScrollView(context)
        val lp = LinearLayout.LayoutParams(
            ViewGroup
                .LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams
                .WRAP_CONTENT
        )
        // These margins are raw pixels, not dp, so they look smaller on dense screens.
        lp.topMargin = 24
        lp.bottomMargin = 24
        lp.leftMargin = 32
        lp.rightMargin = 32

        logTextView = TextView(context)
        logTextView!!.textSize = 14f
        dialog.addView(logTextView, lp)
        this.dialog = AlertDialog.Builder(context)
            .setView(dialog)
            .setPositiveButton(R.string.text_confirm) { _, _ ->

            }
            .setNegativeButton(R.string.text_copy_text) { _, _ ->
                // Copy the displayed log text to the clipboard
                if (logTextView?.text.toString().isNotEmpty()) {
                    val copyManager = context.getSystemService(
                        Context.CLIPBOARD_SERVICE
                    ) as ClipboardManager
                    // This runs only when the text is not empty, so a missing or unreadable log
                    // file copies nothing.
                    copyManager.setPrimaryClip(
                        ClipData.newPlainText(
                            null,
                            logTextView?.text.toString()
                        )
                    )
                }
            }.show()

        val textFileName: File = SLog.logFile
        val content = StringBuilder()
        try {
            val reader = BufferedReader(InputStreamReader(FileInputStream(textFileName), "UTF-8"))
            // closed however the reading ends
            reader.use {
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // Each line gets a separator in front of it, so the text starts with an empty
                    // line and the file's own line endings are dropped.
                    content.append(System.lineSeparator() + line)
                }
            }
        } catch (e: Exception) {
            // If the log file does not exist yet, opening it throws here, and the dialog stays
            // open with empty text.
            e.printStackTrace()
        }
        logTextView?.text = content.toString()
    }

    fun hide() {
        if (dialog != null) {
            dialog?.dismiss()
        }
    }

    fun isShowing(): Boolean {
        if (dialog != null) {
            return dialog?.isShowing == true
        }
        return false
    }


    companion object {
        /**
         * The instance is built on first access, and the lock makes every caller get the same one.
         */
        val instance: LogDetailsDialog by lazy(
            mode = LazyThreadSafetyMode.SYNCHRONIZED,
            initializer = {
                LogDetailsDialog()
            }
        )

    }

}
