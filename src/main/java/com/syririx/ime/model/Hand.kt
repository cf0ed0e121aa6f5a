/*
 * Enumerates two hand values, RIGHT and LEFT, with no further data.
 */
package com.syririx.ime.model

enum class Hand { RIGHT, LEFT }
