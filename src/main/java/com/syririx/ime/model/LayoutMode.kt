/*
 * Enumerates six layout modes, from SEMICIRCLE and TRIANGLE to NORMAL.
 */
package com.syririx.ime.model

enum class LayoutMode { SEMICIRCLE, TRIANGLE, QWERTY, SP26, SP12, NORMAL }
