/*
 * Event value holding one Boolean flag, compared by its value.
 */
package com.velnenia.events

data class VersionChangedEvent(private val versionChanged:Boolean)
