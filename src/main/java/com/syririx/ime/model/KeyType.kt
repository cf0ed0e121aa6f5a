/*
 * Enumerates sixteen key kinds, from LETTER and SPACE through SETTINGS and HIDE.
 */
package com.syririx.ime.model

enum class KeyType {
    LETTER,
    SPACE,
    DELETE,
    SWITCH_CN_EN,
    SWITCH_SYM_NUM,
    SYM,
    CAPS,
    HANDSWITCH,
    ENTER,
    PUNCT,
    CURSOR,
    MOUSE,
    PAGE_NEXT,
    POSITION,
    SETTINGS,
    HIDE
}
