/*
 * Draws the radio's one screen from the state flow of a StationListViewModel and sends every tap
 * and slider move back to that view model. RadioScreen gets the view model through a factory that
 * pairs a PublicStationApi at BuildConfig.PLAY2_BASE_URL with DataStorePlaybackPreferences, then
 * collects its state. It lays everything out in one scrolling column, top to bottom: load status,
 * category and station pickers, playback controls, favorites, volume, playback status, telemetry
 * and buffer facts. Playback actions take the Context, while list actions such as load,
 * selectCategory and toggleFavorite do not. SelectableButton, phaseText and seconds are local
 * formatting helpers.
 */
package one.pivinko.radio

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import one.pivinko.radio.api.PublicStationApi
import one.pivinko.radio.playback.NetworkAvailability
import one.pivinko.radio.playback.PlaybackPhase
import one.pivinko.radio.storage.DataStorePlaybackPreferences
import one.pivinko.radio.ui.StationListViewModel
import one.pivinko.radio.ui.StationListViewModelFactory

@Composable
fun PivinkoRadioTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}

@Composable
fun RadioScreen() {
    val context = LocalContext.current
    // viewModel() builds through the factory only when no view model exists yet for this owner.
    // Later recompositions get the same instance, so the factory that is newly built here on each
    // recomposition goes unused then.
    val viewModel: StationListViewModel = viewModel(
        factory = StationListViewModelFactory(
            PublicStationApi(BuildConfig.PLAY2_BASE_URL),
            DataStorePlaybackPreferences(context),
        ),
    )
    // collectAsState turns each read of state below into a snapshot read, so every new state value
    // recomposes whatever read it.
    val state by viewModel.state.collectAsState()
    // safeDrawingPadding sits before verticalScroll, so the insets stay fixed while the content
    // scrolls inside them. The 16 dp padding lies inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null contentDescription keeps the logo out of accessibility, since it only decorates.
        Image(
            painter = painterResource(R.drawable.pivinko_logo),
            contentDescription = null,
            modifier = Modifier.size(64.dp),
        )
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)

        // Loading and error are checked separately, so both lines can show at once.
        if (state.loading) Text("Načítám stanice…")
        state.error?.let { error ->
            Text("Stanice se nepodařilo načíst: $error", color = MaterialTheme.colorScheme.error)
            // Retry simply calls load again; the error line goes away once state.error becomes
            // null.
            Button(onClick = viewModel::load) { Text("Zkusit znovu") }
        }

        // The selected category and station are drawn filled, the others outlined.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Category buttons follow the iteration order of the categories map's keys.
            state.categories.keys.forEach { category ->
                SelectableButton(category, category == state.selectedCategory) {
                    viewModel.selectCategory(category)
                }
            }
        }
        // Only stations of the selected category are listed. Selection is matched by id, so two
        // stations with the same name are never both marked.
        viewModel.selectedCategoryStations().forEach { station ->
            SelectableButton(station.name, station.id == state.selectedStationId) {
                viewModel.select(station)
            }
        }

        // Without a selection the toggle still starts the saved offline station.
        val selected = viewModel.selectedStation()
        selected?.let { Text("Vybráno: ${it.name}", style = MaterialTheme.typography.titleMedium) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The toggle reads Zastavit only while a station id is playing or buffering and either
            // nothing is selected or the selection is that station. Example: b plays while a is
            // selected, so active is false and the label is Přehrát.
            val active = (state.playbackPhase == PlaybackPhase.PLAYING || state.playbackPhase == PlaybackPhase.BUFFERING) &&
                state.playbackStationId != null &&
                (state.selectedStationId == null || state.selectedStationId == state.playbackStationId)
            Button(onClick = { viewModel.togglePlayback(context) }) { Text(if (active) "Zastavit" else "Přehrát") }
            if (selected != null) {
                // Plays the selection directly, whatever the toggle would do.
                OutlinedButton(onClick = { viewModel.playSelected(context) }) { Text("Hrát vybranou") }
            }
        }
        // Previous, next and the favorite toggle show only with a selection; toggleFavorite gets
        // no station argument.
        if (selected != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.previous(context) }) { Text("Předchozí") }
                OutlinedButton(onClick = { viewModel.next(context) }) { Text("Další") }
            }
            OutlinedButton(onClick = viewModel::toggleFavorite) {
                // The label is chosen by looking up the selected id in favoriteStationIds.
                Text(if (selected.id in state.favoriteStationIds) "Odebrat z oblíbených" else "Přidat do oblíbených")
            }
        }

        val favorites = viewModel.favoriteStations()
        // The heading shows only when at least one favorite exists. Each row plays its station or
        // removes it by id.
        if (favorites.isNotEmpty()) Text("Oblíbené", style = MaterialTheme.typography.titleMedium)
        favorites.forEach { station ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.playFavorite(context, station) }) { Text("Hrát ${station.name}") }
                OutlinedButton(onClick = { viewModel.removeFavorite(station.id) }) { Text("Odebrat ${station.name}") }
            }
        }

        // Volume is the Slider's default 0 to 1 fraction, shown as a truncated percent: 0.456
        // shows as 45 %.
        Text("Hlasitost ${(state.volume * 100).toInt()} %")
        // onValueChange fires on every drag step, so setVolume runs many times in one drag. The
        // content description gives the slider the label Hlasitost, by which AppHost.slide finds
        // it.
        Slider(
            value = state.volume,
            onValueChange = { viewModel.setVolume(context, it) },
            modifier = Modifier.semantics { contentDescription = "Hlasitost" },
        )

        Text("Stav: ${phaseText(state.playbackPhase)}", style = MaterialTheme.typography.titleMedium)
        state.playbackStationName?.let { Text("Stanice: $it") }
        state.playbackTrackTitle?.let { Text("Hraje: $it") }
        // Each of these lines appears only while its value is non-null.
        state.playbackDetail?.let { Text(it) }

        val telemetry = state.playbackTelemetry
        // Any availability other than ONLINE is shown as offline.
        Text("Síť: ${if (telemetry.network == NetworkAvailability.ONLINE) "online" else "offline"}")
        Text("Zdroj dostupný: ${if (telemetry.sourceReachable) "ano" else "ne"}")
        telemetry.mediaBufferAheadMs?.let { Text("Buffer přehrávače: ${seconds(it)}") }
        telemetry.localPlaylistRemainingMs?.let { Text("Zbývá v playlistu: ${seconds(it)}") }
        telemetry.localLiveOffsetMs?.let { Text("Za živým vysíláním: ${seconds(it)}") }
        telemetry.currentPositionMs?.let { Text("Pozice: ${seconds(it)}") }
        Text("Přehrávač hraje: ${if (telemetry.isActuallyPlaying) "ano" else "ne"}")

        // Shows the verified buffer's segment count, whole seconds and bytes, and only when there
        // is one.
        state.verifiedBuffer?.let { buffer ->
            Text("Ověřený buffer: ${buffer.segmentCount} segmentů · ${seconds(buffer.durationMs)} · ${buffer.byteCount} B")
        }
        state.offlineStation?.stationName?.let { Text("Uložená offline stanice: $it") }
    }
}

/**
 * Sets the selected semantics property on both variants, so accessibility services and semantics
 * readers see the selection, not only the style.
 */
@Composable
private fun SelectableButton(text: String, selected: Boolean, onClick: () -> Unit) {
    val modifier = Modifier.semantics { this.selected = selected }
    if (selected) {
        Button(onClick = onClick, modifier = modifier) { Text(text) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) { Text(text) }
    }
}

/**
 * The when is an expression without an else, so a new phase fails to compile until it gets a text
 * here.
 */
private fun phaseText(phase: PlaybackPhase): String = when (phase) {
    PlaybackPhase.STOPPED -> "zastaveno"
    PlaybackPhase.SELECTED -> "vybráno"
    PlaybackPhase.BUFFERING -> "načítám"
    PlaybackPhase.PLAYING -> "hraje"
    PlaybackPhase.ERROR -> "chyba"
}

/**
 * Integer division truncates: 12_999 ms shows as 12 s and 999 ms as 0 s.
 */
private fun seconds(ms: Long): String = "${ms / 1_000} s"
