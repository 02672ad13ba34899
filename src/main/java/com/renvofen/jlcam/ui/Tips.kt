/*
 * Returns the plural delete prompt with the count inserted when count exceeds 1, otherwise the
 * singular one, even for 0.
 */
package com.renvofen.jlcam.ui

import android.content.Context

import com.renvofen.jlcam.R

fun getFileDeleteTips(context : Context,count: Int): String =
    if (count > 1) context.getString(
        R.string.delete_files_tips,
        count.toString()
    ) else context.getString(R.string.delete_file_tips)
