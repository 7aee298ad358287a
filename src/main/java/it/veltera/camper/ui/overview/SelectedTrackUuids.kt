package it.veltera.camper.ui.overview

import it.veltera.camper.model.Track

/**
 * Resolves the effective list of selected track UUIDs: the stored selection, or the first
 * track when nothing is stored.
 */
internal suspend fun selectedTrackUuids(
    tracks: List<Track>,
    selection: Selection,
): List<String> {
    // A stored selection is used even when it is empty. Only a null selection falls back to the
    // first track.
    val stored = selection.trackUuids ?: tracks.firstOrNull()?.uuid?.let { setOf(it) }.orEmpty()
    // The result follows the order of tracks. Stored UUIDs with no matching track are dropped.
    return tracks.filter { it.uuid in stored }.map { it.uuid }
}
