/*
 * Returns null for every item of any type, ignoring its value.
 */
package it.veltera.camper.ui.overview

private val SheetNestedNoKey: (Any?) -> Nothing? = { _ -> null }
