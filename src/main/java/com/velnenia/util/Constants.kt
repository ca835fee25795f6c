/*
 * Shared constants; SELECTED_URL_INDEX, -1, is the default saved index that SharedPrefUtil
 * returns.
 */
package com.velnenia.util

object Constants {
    const val NUMBER_OF_RETRY = 1
    const val BASE_FOLDER_NAME = "profile"
    const val SELECTED_URL_INDEX = -1
    const val PREV_POSITION = -1
}
