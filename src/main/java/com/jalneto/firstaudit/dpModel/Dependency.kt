/*
 * Immutable value pairing a sort number and connection with optional items.
 */
package com.jalneto.firstaudit.dpModel

data class Dependency(val sortnumber: Int, val connection: Int, val items: List<Item> = emptyList())
