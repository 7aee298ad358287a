/*
 * Orders fixes by recordedAt descending, largest value first; equal values compare as equal.
 */
package it.veltera.camper.ui.overview

import it.veltera.camper.model.Fix

private val sheetFixesByRecordedAtDesc = compareByDescending<Fix> { it.recordedAt }
