package it.veltera.camper.ui.overview

/**
 * One minute, in milliseconds, between status polls.
 */
private const val STATUS_INTERVAL_MS = 60_000L

// How often the follow mode re-polls the position.
private const val FOLLOWING_INTERVAL_MS = 5_000L

private const val TAG = "Overview"
