/*
 * Runs radio playback as a media3 session service. A station request comes from startStation, a
 * saved intent, a restore or session resumption; beginPlayback turns it into a new playback
 * identity, a foreground notification and a started HlsTimeshiftEngine. The engine reports
 * TimeshiftEvents on any thread, and once it is Ready, ExoPlayer loads a local verified HLS
 * playlist. Main-thread fields such as currentStation, activeMediaItemId and playbackGeneration
 * tie player and engine callbacks to the current request, so stale ones are ignored. Player,
 * engine and network callbacks feed the status, verified-buffer and telemetry repositories, and
 * the last play intent is written through a serialized writer that restore and resumption later
 * read.
 */
package one.pivinko.radio.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import one.pivinko.radio.BuildConfig
import one.pivinko.radio.MainActivity
import one.pivinko.radio.R
import one.pivinko.radio.api.PublicStationApi
import one.pivinko.radio.api.Station
import one.pivinko.radio.api.resolveStationHlsUri
import one.pivinko.radio.hls.HlsTimeshiftEngine
import one.pivinko.radio.hls.LOCAL_PLAYBACK_OFFSET_MS
import one.pivinko.radio.hls.LocalPlaylistWriter
import one.pivinko.radio.hls.PlaybackStation
import one.pivinko.radio.hls.TimeshiftEvent
import one.pivinko.radio.hls.UrlHlsNetwork
import one.pivinko.radio.hls.VerifiedBufferSnapshot
import one.pivinko.radio.hls.shouldRebuildVerifiedPlaylistFor
import one.pivinko.radio.storage.BufferIndexDatabase
import one.pivinko.radio.storage.DataStorePlaybackPreferences
import one.pivinko.radio.storage.FileVerifiedSegmentStore
import one.pivinko.radio.storage.LastPlayIntent
import one.pivinko.radio.storage.RoomSegmentIndex
import one.pivinko.radio.storage.canRestore
import one.pivinko.radio.storage.hasStationMetadata

/**
 * onCreate builds storage, the engine, the player and the session in dependency order,
 * onStartCommand routes the actions built by the companion helpers, and onDestroy releases
 * everything in roughly the reverse order.
 */
class PlaybackService : MediaSessionService() {
    /**
     * Holds background work for storage, catalog loading and resumption; SupervisorJob keeps one
     * failed launch from cancelling the others, and onDestroy cancels the whole scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The mutable fields below are read and written on the main thread; background work posts back
     * through this handler before touching them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null from the moment a station is requested, well before audio starts, and null again
     * after stopPlayback; the telemetry ticker reschedules itself only while it is set.
     */
    private var currentStation: PlaybackStation? = null
    /**
     * Has the form stationId:generation, so station "abc" at generation 3 gives "abc:3"; it is
     * compared with the player's current media id so callbacks about an older item do not act on
     * the new one.
     */
    private var activeMediaItemId: String? = null
    /**
     * The local playlist currently loaded into the player; onMetadata needs it to rebuild the
     * media item with a new title.
     */
    private var activeLocalPlaylistUri: String? = null
    /**
     * Incremented by every reset or clear, so replaying the same station still yields a new media
     * id.
     */
    private var playbackGeneration = 0L
    /**
     * Records whether this service called startForeground itself, so stopPlayback only removes a
     * foreground state it created.
     */
    private var foregroundStarted = false
    private var trackTitle: String? = null
    /**
     * True only when the active network has both the INTERNET and VALIDATED capabilities.
     */
    private var networkAvailable = false
    /**
     * Whether the engine last reached the remote source: true on Synced and false on FetchError,
     * and copied from networkAvailable when a station starts or becomes Ready.
     */
    private var sourceReachable = false
    private val localPlaylistReloadPolicy = LocalPlaylistReloadPolicy()
    /**
     * Used by writeLastPlayIntentInOrder, so an earlier read-modify-write cannot overwrite a later
     * save.
     */
    private val lastPlayIntentWrites = Dispatchers.IO.limitedParallelism(1)
    /**
     * limitedParallelism(1) alone would let a second write run while the first is suspended inside
     * DataStore; the mutex holds it back until the first read-modify-write finishes.
     */
    private val lastPlayIntentLock = Mutex()

    private lateinit var database: BufferIndexDatabase
    private lateinit var engine: HlsTimeshiftEngine
    private lateinit var player: ExoPlayer
    private lateinit var navigationPlayer: StationNavigationPlayer
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var preferences: DataStorePlaybackPreferences
    private var mediaSession: MediaSession? = null

    /**
     * Publishes telemetry every TELEMETRY_INTERVAL_MS and stops rescheduling once currentStation
     * is null, so the chain ends on its own after a stop.
     */
    private val telemetryTicker = object : Runnable {
        override fun run() {
            publishTelemetry()
            if (currentStation != null) {
                mainHandler.postDelayed(this, TELEMETRY_INTERVAL_MS)
            }
        }
    }

    private val sessionCallback = object : MediaSession.Callback {
        // Rebuilds the station from the saved intent, asks the engine for a verified local
        // playlist and answers with one local item; a failed future, when no station is saved or
        // no verified buffer exists, means there is nothing to resume.
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            isForPlayback: Boolean
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> = ioScope.future {
            val saved = preferences.lastPlayIntent.first()
            if (saved.hasStationMetadata().not()) {
                throw IllegalStateException("No verified station is available for resumption")
            }
            val station = PlaybackStation(
                requireNotNull(saved.stationId),
                requireNotNull(saved.stationName),
                requireNotNull(saved.sourceId),
                requireNotNull(saved.remoteHlsUri)
            )
            // Runs on IO; a null result means the stored segments do not form the contiguous
            // verified buffer needed to start.
            val prepared = engine.prepareVerifiedPlayback(station)
                ?: throw IllegalStateException("No contiguous verified 12-second buffer is available")
            // Stores isForPlayback as shouldPlay, so a resumption that only prepares is not later
            // restored as playing.
            preferences.saveLastPlayIntent(saved.copy(shouldPlay = isForPlayback))
            // Fields and the player are touched on main; the MediaItemsWithStartPosition built at
            // the end of this block is the future's result.
            withContext(Dispatchers.Main) {
                // Must run before localMediaItem, which reads the new activeMediaItemId through
                // requireNotNull.
                resetPlaybackIdentity(station)
                sourceReachable = networkAvailable
                activeLocalPlaylistUri = prepared.localPlaylistUri
                localPlaylistReloadPolicy.shouldLoad(station.id, prepared.localPlaylistUri)
                VerifiedBufferStatusRepository.update(prepared.verifiedBuffer)
                PlaybackStatusRepository.update(
                    PlaybackStatus(
                        station.id,
                        PlaybackPhase.BUFFERING,
                        "Obnovuji offline přehrávání",
                        station.name
                    )
                )
                startTelemetryTicker()
                engine.start(station)
                // Start index 0 with C.TIME_UNSET asks for the item's default position, which for
                // this live item follows the target offset set in localMediaItem.
                MediaSession.MediaItemsWithStartPosition(
                    listOf(localMediaItem(station, prepared.localPlaylistUri)),
                    0,
                    C.TIME_UNSET
                )
            }
        }
    }

    private val playerListener = object : Player.Listener {
        // Only the current media item changes status: READY counts as playing only when
        // playWhenReady is set, BUFFERING picks its message by network state, and other states
        // leave status as it is; telemetry is published in every case.
        override fun onPlaybackStateChanged(playbackState: Int) {
            currentStation?.takeIf(::isCurrentMediaItem)?.let { station ->
                when (playbackState) {
                    Player.STATE_READY -> if (player.playWhenReady) {
                        PlaybackStatusRepository.update(
                            PlaybackStatus(
                                station.id,
                                PlaybackPhase.PLAYING,
                                if (networkAvailable) {
                                    "Přehrávám z ověřeného lokálního HLS"
                                } else {
                                    "Offline · přehrávám z telefonu"
                                },
                                station.name,
                                trackTitle
                            )
                        )
                    }
                    Player.STATE_BUFFERING -> PlaybackStatusRepository.update(
                        PlaybackStatus(
                            station.id,
                            PlaybackPhase.BUFFERING,
                            if (networkAvailable) {
                                "Načítám ověřená média"
                            } else {
                                "Offline buffer je vyčerpán · čekám na síť"
                            },
                            station.name,
                            trackTitle
                        )
                    )
                }
            }
            publishTelemetry()
        }

        // Persists playWhenReady rather than isPlaying, so a buffering stall does not erase the
        // wish to play; the value is read on main before the write moves to IO.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            currentStation?.takeIf(::isCurrentMediaItem)?.let {
                val shouldPlay = player.playWhenReady
                writeLastPlayIntentInOrder {
                    val saved = preferences.lastPlayIntent.first()
                    preferences.saveLastPlayIntent(saved.copy(shouldPlay = shouldPlay))
                }
            }
            publishTelemetry()
        }

        // Applies a new verified title by replacing the current item with one carrying the same
        // media id and URI but new metadata, so the item stays current while the session shows the
        // title. Stale items, absent or unchanged titles, a missing change command or no loaded
        // playlist all end it early.
        override fun onMetadata(metadata: Metadata) {
            val station = currentStation ?: return
            if (isCurrentMediaItem(station).not()) {
                return
            }
            val title = NowPlayingMetadata.verifiedTrackTitle(metadata, station.name) ?: return
            if (title == trackTitle) {
                return
            }
            if (player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS).not()) {
                return
            }
            val localPlaylistUri = activeLocalPlaylistUri ?: return
            val currentIndex = player.currentMediaItemIndex
            if (currentIndex == C.INDEX_UNSET) {
                return
            }
            player.replaceMediaItem(
                currentIndex,
                localMediaItem(station, localPlaylistUri, title)
            )
            trackTitle = title
            // Patches the title into the shown status only if that status belongs to this station,
            // keeping its phase and message.
            PlaybackStatusRepository.status.value
                .takeIf { it.stationId == station.id }
                ?.let {
                    PlaybackStatusRepository.update(
                        it.copy(stationName = station.name, trackTitle = trackTitle)
                    )
                }
        }

        // Every error on the current item leads to a rebuild, while the error code only picks the
        // status text. A new identity makes the failed item stale, the reload policy is asked for
        // a forced reload, and the engine rebuilds from verified segments.
        override fun onPlayerError(error: PlaybackException) {
            val station = currentStation ?: return
            if (isCurrentMediaItem(station).not()) {
                return
            }
            // After this, activeLocalPlaylistUri is null and the old item's media id no longer
            // matches, so listener callbacks ignore it until a new playlist is loaded.
            resetPlaybackIdentity(station)
            val message = if (shouldRebuildVerifiedPlaylistFor(
                    error.errorCode,
                    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                )
            ) {
                "Obnovuji ověřený buffer"
            } else {
                "Čekám na nový ověřený segment"
            }
            PlaybackStatusRepository.update(
                PlaybackStatus(station.id, PlaybackPhase.BUFFERING, message, station.name)
            )
            localPlaylistReloadPolicy.requestForcedReload()
            engine.rebuildFromVerified()
        }
    }

    /**
     * Each callback re-derives availability from the active network instead of relying on the
     * network passed in.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refreshNetworkAvailability()
        }

        override fun onLost(network: Network) {
            refreshNetworkAvailability()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            refreshNetworkAvailability()
        }
    }

    /**
     * The player must exist before stationNavigationPlayer wraps it, and networkAvailable is read
     * before the callback is registered so that state starts from the current network.
     */
    override fun onCreate() {
        super.onCreate()

        // Uses the same notification id and channel as the buffering notification, so media3's
        // notification takes the place of the one shown while buffering.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(NOTIFICATION_ID)
                .setChannelId(NOTIFICATION_CHANNEL)
                .setChannelName(R.string.playback_channel_name)
                .build()
                .apply { setSmallIcon(R.drawable.ic_stat_play2) }
        )

        database = BufferIndexDatabase.open(applicationContext)
        preferences = DataStorePlaybackPreferences(applicationContext)
        // The index and the store each get a RoomSegmentIndex over the same DAO, and the store and
        // the playlist writer share the verified-hls directory.
        engine = HlsTimeshiftEngine(
            scope = ioScope,
            index = RoomSegmentIndex(database.bufferIndexDao()),
            store = FileVerifiedSegmentStore(
                File(filesDir, "verified-hls"),
                RoomSegmentIndex(database.bufferIndexDao())
            ),
            network = UrlHlsNetwork(),
            localPlaylistWriter = LocalPlaylistWriter(File(filesDir, "verified-hls")),
            onEvent = ::onTimeshiftEvent
        )

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // The true flag lets the player handle audio focus, becoming-noisy handling pauses when
        // headphones disconnect, and WAKE_MODE_NETWORK keeps the CPU and Wi-Fi awake while
        // playing.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .also { it.addListener(playerListener) }

        // Starts with an empty catalog; loadPublicCatalog swaps in a populated one later.
        navigationPlayer = stationNavigationPlayer(emptyList())
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        networkAvailable = currentNetworkAvailable()
        connectivityManager.registerDefaultNetworkCallback(networkCallback)

        // The saved volume is read on IO and applied on main, because the player is used from the
        // looper it was built on.
        ioScope.launch {
            val volume = preferences.volume.first()
            mainHandler.post { player.volume = volume }
        }
        // The session exposes navigationPlayer rather than the raw ExoPlayer.
        mediaSession = MediaSession.Builder(this, navigationPlayer)
            .setSessionActivity(contentIntent())
            .setCallback(sessionCallback)
            .build()

        loadPublicCatalog()
        publishTelemetry()
    }

    /**
     * super runs first so media3 handles its own intents, and its result is returned on every
     * path, including a play intent that lacks an extra.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mediaSessionResult = super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_PLAY_STATION -> {
                // A play intent missing any of the four station extras is ignored.
                val station = intent.stationFrom() ?: return mediaSessionResult
                beginPlayback(station)
            }
            ACTION_SET_VOLUME -> setPlaybackVolume(intent, startId)
            ACTION_STOP -> stopPlayback()
            ACTION_RESTORE -> restoreIfRequested(startId)
            // A null intent (the system starting the service again) is handled as a restore; an
            // intent without an action, such as media3's own start of the service, is not.
            null -> if (intent == null) restoreIfRequested(startId)
        }
        return mediaSessionResult
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    /**
     * Swiping the task away stops the service only when no station is requested; an active station
     * keeps playing.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (currentStation == null) {
            stopSelf()
        }
    }

    /**
     * The engine stops first so it posts no further events; the ticker, network callback, player,
     * session and database follow, and the scope is cancelled last.
     */
    override fun onDestroy() {
        engine.stop()
        mainHandler.removeCallbacks(telemetryTicker)
        // runCatching absorbs the exception that unregistering throws when the callback is not
        // registered.
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        mediaSession?.run {
            player.removeListener(playerListener)
            player.release()
            release()
        }
        mediaSession = null
        database.close()
        ioScope.cancel()
        super.onDestroy()
    }

    /**
     * A request for the already current station is ignored. Otherwise it clears old media, takes a
     * new identity, goes foreground, publishes an empty verified buffer and saves the intent
     * before starting the engine. Audio begins later, when the engine's Ready event reaches
     * playLocalPlaylist.
     */
    private fun beginPlayback(station: PlaybackStation) {
        if (currentStation?.id == station.id) {
            return
        }
        if (currentStation != null) {
            // Old media is cleared so nothing from the previous station plays while the new one
            // buffers.
            player.stop()
            player.clearMediaItems()
            localPlaylistReloadPolicy.reset()
        }
        resetPlaybackIdentity(station)
        // Runs on every new station before any waiting, since a service started with
        // startForegroundService must call startForeground promptly.
        startBufferingForeground(station.name)
        sourceReachable = networkAvailable
        startTelemetryTicker()
        VerifiedBufferStatusRepository.update(VerifiedBufferSnapshot.empty(station))
        PlaybackStatusRepository.update(
            PlaybackStatus(
                station.id,
                PlaybackPhase.BUFFERING,
                "Ověřuji souvislých 12 s pro spuštění",
                station.name
            )
        )
        // Saved with shouldPlay true and full metadata so restore and resumption can rebuild this
        // exact station.
        writeLastPlayIntentInOrder {
            preferences.saveLastPlayIntent(
                LastPlayIntent(
                    station.id,
                    shouldPlay = true,
                    station.name,
                    station.sourceId,
                    station.remoteHlsUri
                )
            )
        }
        engine.start(station)
    }

    /**
     * A failed fetch leaves catalog null and keeps the current navigation player, and a session
     * already released by onDestroy is skipped.
     */
    private fun loadPublicCatalog() {
        ioScope.launch {
            val catalog = runCatching {
                PublicStationApi(BuildConfig.PLAY2_BASE_URL).stations().map { station ->
                    PlaybackStation(
                        station.id,
                        station.name,
                        station.sourceId,
                        resolveStationHlsUri(BuildConfig.PLAY2_BASE_URL, station.hlsPath)
                    )
                }
            }.getOrNull()
            mainHandler.post {
                val session = mediaSession ?: return@post
                if (catalog != null) {
                    // Replaces the session's player so station navigation can reach catalog
                    // stations.
                    navigationPlayer = stationNavigationPlayer(catalog)
                    session.player = navigationPlayer
                }
            }
        }
    }

    /**
     * onNavigate may be called off the player's looper; in that case beginPlayback is posted to
     * main.
     */
    private fun stationNavigationPlayer(catalog: List<PlaybackStation>) =
        StationNavigationPlayer(
            player = player,
            stations = catalog,
            currentStation = { currentStation },
            onNavigate = { target ->
                if (Looper.myLooper() == player.applicationLooper) {
                    beginPlayback(target)
                } else {
                    mainHandler.post { beginPlayback(target) }
                }
            }
        )

    /**
     * Called whenever playback (re)starts; bumping the generation makes every earlier media id
     * stale. For example, station s at generation 4 becomes s:5 after an error, even though the
     * station is unchanged.
     */
    private fun resetPlaybackIdentity(station: PlaybackStation) {
        playbackGeneration += 1L
        currentStation = station
        activeMediaItemId = "${station.id}:$playbackGeneration"
        activeLocalPlaylistUri = null
        trackTitle = null
    }

    /**
     * Performs the same generation bump, but leaves no current station and a null media id, so
     * onTimeshiftEvent drops all pending engine events.
     */
    private fun clearPlaybackIdentity() {
        playbackGeneration += 1L
        currentStation = null
        activeMediaItemId = null
        activeLocalPlaylistUri = null
        trackTitle = null
    }

    /**
     * Both checks are needed: the station id filters out another station, and the media id filters
     * out an older item of the same station.
     */
    private fun isCurrentMediaItem(station: PlaybackStation): Boolean =
        currentStation?.id == station.id &&
            player.currentMediaItem?.mediaId == activeMediaItemId

    /**
     * Every write of the last play intent goes through here, so writes start in the order the main
     * thread asks for them and run one at a time.
     */
    private fun writeLastPlayIntentInOrder(write: suspend () -> Unit) {
        ioScope.launch(lastPlayIntentWrites) { lastPlayIntentLock.withLock { write() } }
    }

    /**
     * The station is kept for the stopped status so the UI can still name it. Leaving the
     * foreground and stopSelf wait until shouldPlay=false is stored, so a restore made afterwards
     * reads the stop.
     */
    private fun stopPlayback() {
        val retainedStation = currentStation
        engine.stop()
        clearPlaybackIdentity()
        sourceReachable = false
        mainHandler.removeCallbacks(telemetryTicker)
        player.stop()
        player.clearMediaItems()
        localPlaylistReloadPolicy.reset()
        PlaybackStatusRepository.update(
            PlaybackStatus(
                retainedStation?.id,
                PlaybackPhase.STOPPED,
                if (retainedStation == null) {
                    "Připraveno"
                } else {
                    "Zastaveno · offline buffer zůstává uložený"
                },
                retainedStation?.name
            )
        )
        publishTelemetry()
        writeLastPlayIntentInOrder {
            val last = preferences.lastPlayIntent.first()
            preferences.saveLastPlayIntent(last.copy(shouldPlay = false))
            // Runs after the save has finished; the check below protects a station started while
            // the write was pending.
            mainHandler.post {
                // A station started since this stop keeps its notification and the service.
                if (currentStation != null) return@post
                if (foregroundStarted) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    foregroundStarted = false
                }
                stopSelf()
            }
        }
    }

    /**
     * The volume defaults to 1 when the extra is absent and is clamped to 0..1; a volume-only
     * start with no station stops with this startId so it does not keep the service alive.
     */
    private fun setPlaybackVolume(intent: Intent, startId: Int) {
        val volume = intent.getFloatExtra(EXTRA_VOLUME, 1f).coerceIn(0f, 1f)
        player.volume = volume
        ioScope.launch { preferences.saveVolume(volume) }
        if (currentStation == null) {
            stopSelf(startId)
        }
    }

    /**
     * Reads the saved intent on IO. If canRestore rejects it, the service stops with this startId;
     * otherwise beginPlayback is posted to main.
     */
    private fun restoreIfRequested(startId: Int) {
        ioScope.launch {
            val intent = preferences.lastPlayIntent.first()
            if (intent.canRestore().not()) {
                stopSelf(startId)
                return@launch
            }
            val station = PlaybackStation(
                requireNotNull(intent.stationId),
                requireNotNull(intent.stationName),
                requireNotNull(intent.sourceId),
                requireNotNull(intent.remoteHlsUri)
            )
            mainHandler.post { beginPlayback(station) }
        }
    }

    /**
     * Engine events may arrive on any thread and are handled on main. Events for another station,
     * or any event arriving after a stop, are dropped.
     */
    private fun onTimeshiftEvent(event: TimeshiftEvent) {
        mainHandler.post {
            val eventStationId = when (event) {
                is TimeshiftEvent.Buffering -> event.stationId
                is TimeshiftEvent.Ready -> event.stationId
                is TimeshiftEvent.FetchError -> event.stationId
                is TimeshiftEvent.Synced -> event.stationId
            }
            if (eventStationId != currentStation?.id || activeMediaItemId == null) {
                return@post
            }
            val station = currentStation ?: return@post
            when (event) {
                is TimeshiftEvent.Buffering -> {
                    VerifiedBufferStatusRepository.update(event.verifiedBuffer)
                    // Truncates to whole seconds, so 11_900 ms shows as 11 s.
                    val duration = event.contiguousDurationMs / 1_000L
                    PlaybackStatusRepository.update(
                        PlaybackStatus(
                            event.stationId,
                            PlaybackPhase.BUFFERING,
                            "Ověřeno $duration s · spustím od 12 s, doplňuji do 300 s",
                            station.name,
                            trackTitle
                        )
                    )
                }
                is TimeshiftEvent.Ready -> {
                    sourceReachable = networkAvailable
                    VerifiedBufferStatusRepository.update(event.verifiedBuffer)
                    // Each Ready goes through playLocalPlaylist, where the reload policy decides
                    // whether the player actually reloads.
                    playLocalPlaylist(event.stationId, event.localPlaylistUri)
                }
                is TimeshiftEvent.FetchError -> {
                    sourceReachable = false
                    // The phase stays PLAYING while audio continues from stored segments even
                    // though the source fails.
                    val isPlaying = player.isPlaying
                    val message = if (networkAvailable.not()) {
                        "Offline · pokračuji z ověřených souborů"
                    } else {
                        "Stream je dočasně nedostupný · opakuji připojení"
                    }
                    PlaybackStatusRepository.update(
                        PlaybackStatus(
                            event.stationId,
                            if (isPlaying) PlaybackPhase.PLAYING else PlaybackPhase.BUFFERING,
                            message,
                            station.name,
                            trackTitle
                        )
                    )
                    publishTelemetry()
                }
                is TimeshiftEvent.Synced -> {
                    sourceReachable = true
                    publishTelemetry()
                }
            }
        }
    }

    /**
     * Loads only when the reload policy agrees and the station is still current, then builds an
     * HLS source over DefaultDataSource, which can read the local playlist URI, and starts
     * playback.
     */
    private fun playLocalPlaylist(stationId: String, localPlaylistUri: String) {
        if (localPlaylistReloadPolicy.shouldLoad(stationId, localPlaylistUri).not()) {
            return
        }
        val station = currentStation?.takeIf { it.id == stationId } ?: return
        // Set before the item is built so onMetadata can later rebuild it with the same URI.
        activeLocalPlaylistUri = localPlaylistUri
        val source = HlsMediaSource.Factory(DefaultDataSource.Factory(this))
            .createMediaSource(localMediaItem(station, localPlaylistUri))
        player.setMediaSource(source)
        player.prepare()
        player.play()
    }

    /**
     * Media id and tag are the current activeMediaItemId, so requireNotNull throws after
     * clearPlaybackIdentity. The title defaults to the last verified one, and the live target
     * offset keeps playback LOCAL_PLAYBACK_OFFSET_MS behind the local playlist's live edge.
     */
    private fun localMediaItem(
        station: PlaybackStation,
        localPlaylistUri: String,
        verifiedTrackTitle: String? = trackTitle
    ): MediaItem {
        val artworkUri = Uri.parse("android.resource://$packageName/${R.mipmap.ic_launcher}")
        return MediaItem.Builder()
            .setMediaId(requireNotNull(activeMediaItemId))
            .setUri(localPlaylistUri)
            .setTag(requireNotNull(activeMediaItemId))
            .setMediaMetadata(
                NowPlayingMetadata.mediaMetadata(station.name, verifiedTrackTitle)
                    .buildUpon()
                    .setArtworkUri(artworkUri)
                    .build()
            )
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(LOCAL_PLAYBACK_OFFSET_MS)
                    .build()
            )
            .build()
    }

    /**
     * The channel is created first because on API 26 and later a notification posted to a channel
     * that does not exist is not shown.
     */
    private fun startBufferingForeground(stationName: String) {
        createNotificationChannel()
        updateForegroundNotification(stationName, buffering = true)
        foregroundStarted = true
    }

    /**
     * Builds an ongoing, silent, alert-once notification that opens MainActivity; calling
     * startForeground again with the same id also updates a notification that is already shown.
     */
    private fun updateForegroundNotification(stationName: String, buffering: Boolean) {
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_play2)
            .setContentTitle(stationName)
            .setContentText(PLAY2_BRAND)
            .setContentIntent(contentIntent())
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; creating a channel that already exists
        // only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.playback_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    /**
     * FLAG_IMMUTABLE is required from API 31; request code 0 with UPDATE_CURRENT reuses the same
     * pending intent each time.
     */
    private fun contentIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * VALIDATED excludes networks that claim internet access but failed the system's connectivity
     * check, such as a captive portal.
     */
    private fun currentNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Network callbacks run on a ConnectivityManager thread, so the read and the state change are
     * posted to main. While a station is set, the status message is one of four chosen by the
     * online and playing flags.
     */
    private fun refreshNetworkAvailability() {
        mainHandler.post {
            networkAvailable = currentNetworkAvailable()
            currentStation?.let { station ->
                val isPlaying = player.isPlaying
                val message = when {
                    networkAvailable && isPlaying -> "Online · doplňuji ověřený buffer"
                    networkAvailable -> "Online · obnovuji přehrávání"
                    isPlaying -> "Offline · přehrávám z telefonu"
                    else -> "Offline · čekám na připojení"
                }
                PlaybackStatusRepository.update(
                    PlaybackStatus(
                        station.id,
                        if (isPlaying) PlaybackPhase.PLAYING else PlaybackPhase.BUFFERING,
                        message,
                        station.name,
                        trackTitle
                    )
                )
            }
            publishTelemetry()
        }
    }

    private fun startTelemetryTicker() {
        mainHandler.removeCallbacks(telemetryTicker)
        mainHandler.post(telemetryTicker)
    }

    /**
     * All position fields are null without a station. Buffer ahead is clamped at 0, so position
     * 30_000 with buffered position 42_000 gives 12_000 ms. The live offset is null while the
     * player reports C.TIME_UNSET.
     */
    private fun publishTelemetry() {
        val station = currentStation
        val current = station?.let { player.currentPosition.coerceAtLeast(0L) }
        val mediaBufferMs = current?.let { position ->
            (player.bufferedPosition - position).coerceAtLeast(0L)
        }
        val remainingMs = current?.let { position ->
            remainingDurationMs(player.duration, position, C.TIME_UNSET)
        }
        val localLiveOffsetMs = station
            ?.takeIf { player.currentLiveOffset != C.TIME_UNSET }
            ?.let { player.currentLiveOffset.coerceAtLeast(0L) }

        PlaybackTelemetryRepository.update(
            PlaybackTelemetry(
                stationId = station?.id,
                network =
                    if (networkAvailable) NetworkAvailability.ONLINE else NetworkAvailability.OFFLINE,
                sourceReachable = sourceReachable,
                mediaBufferAheadMs = mediaBufferMs,
                localPlaylistRemainingMs = remainingMs,
                localLiveOffsetMs = localLiveOffsetMs,
                currentPositionMs = current,
                isActuallyPlaying = station != null && player.isPlaying,
                updatedAtElapsedRealtimeMs = SystemClock.elapsedRealtime()
            )
        )
    }

    /**
     * Returns null unless all four station extras are present.
     */
    private fun Intent.stationFrom(): PlaybackStation? {
        val id = getStringExtra(EXTRA_STATION_ID) ?: return null
        val name = getStringExtra(EXTRA_STATION_NAME) ?: return null
        val source = getStringExtra(EXTRA_SOURCE_ID) ?: return null
        val hls = getStringExtra(EXTRA_REMOTE_HLS_URI) ?: return null
        return PlaybackStation(id, name, source, hls)
    }

    companion object {
        private const val ACTION_PLAY_STATION = "one.pivinko.radio.action.PLAY_STATION"
        const val ACTION_RESTORE = "one.pivinko.radio.action.RESTORE"
        const val ACTION_STOP = "one.pivinko.radio.action.STOP"
        private const val ACTION_SET_VOLUME = "one.pivinko.radio.action.SET_VOLUME"
        private const val EXTRA_STATION_ID = "station_id"
        private const val EXTRA_STATION_NAME = "station_name"
        private const val EXTRA_SOURCE_ID = "source_id"
        private const val EXTRA_REMOTE_HLS_URI = "remote_hls_uri"
        private const val EXTRA_VOLUME = "volume"
        private const val NOTIFICATION_CHANNEL = "playback"
        private const val NOTIFICATION_ID = 20
        /**
         * Period of the telemetry ticker.
         */
        private const val TELEMETRY_INTERVAL_MS = 1_000L

        /**
         * Resolves the HLS path against the base URL here, so the service receives an absolute
         * URI. startForegroundService is used because beginPlayback goes foreground.
         */
        fun startStation(context: Context, station: Station) {
            val intent = Intent(context, PlaybackService::class.java)
                .setAction(ACTION_PLAY_STATION)
                .putExtra(EXTRA_STATION_ID, station.id)
                .putExtra(EXTRA_STATION_NAME, station.name)
                .putExtra(EXTRA_SOURCE_ID, station.sourceId)
                .putExtra(
                    EXTRA_REMOTE_HLS_URI,
                    resolveStationHlsUri(BuildConfig.PLAY2_BASE_URL, station.hlsPath)
                )
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Does nothing unless the saved intent has station metadata; otherwise it sends the same
         * play action with the saved values.
         */
        fun startSavedStation(context: Context, saved: LastPlayIntent) {
            if (saved.hasStationMetadata().not()) {
                return
            }
            val intent = Intent(context, PlaybackService::class.java)
                .setAction(ACTION_PLAY_STATION)
                .putExtra(EXTRA_STATION_ID, saved.stationId)
                .putExtra(EXTRA_STATION_NAME, saved.stationName)
                .putExtra(EXTRA_SOURCE_ID, saved.sourceId)
                .putExtra(EXTRA_REMOTE_HLS_URI, saved.remoteHlsUri)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Stop, volume and restore use plain startService, since these actions may end in stopSelf
         * without ever calling startForeground.
         */
        fun stop(context: Context) {
            context.startService(
                Intent(context, PlaybackService::class.java).setAction(ACTION_STOP)
            )
        }

        /**
         * The volume is clamped here and again in setPlaybackVolume.
         */
        fun setVolume(context: Context, volume: Float) {
            context.startService(
                Intent(context, PlaybackService::class.java)
                    .setAction(ACTION_SET_VOLUME)
                    .putExtra(EXTRA_VOLUME, volume.coerceIn(0f, 1f))
            )
        }

        fun requestRestore(context: Context) {
            context.startService(
                Intent(context, PlaybackService::class.java).setAction(ACTION_RESTORE)
            )
        }
    }
}
