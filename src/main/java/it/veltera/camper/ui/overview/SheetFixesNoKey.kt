/*
 * Key function that returns null for every fix, whatever it holds.
 */
package it.veltera.camper.ui.overview

import it.veltera.camper.model.Fix

private val SheetFixesNoKey: (Fix) -> Nothing? = { _ -> null }
