/*
 * Enumerates two orientation values, PORTRAIT and LANDSCAPE, carrying no data.
 */
package com.syririx.ime.model

enum class Orientation { PORTRAIT, LANDSCAPE }
