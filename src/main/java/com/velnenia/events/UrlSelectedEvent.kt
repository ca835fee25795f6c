/*
 * Immutable event value carrying one selected URL string, compared by value.
 */
package com.velnenia.events

data class UrlSelectedEvent(private val selectedUrl:String)
