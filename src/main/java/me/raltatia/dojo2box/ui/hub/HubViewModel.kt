package me.raltatia.dojo2box.ui.hub

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.remote.dto.BananaboxStatusResponse
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.state.UiState
import me.raltatia.dojo2core.kernel.state.retryBackoffSec
import me.raltatia.dojo2core.net.parseRetryAfter

private const val TAG = "HubViewModel"

// Lädt Bananabox-Status für die Hub-Widgets.
class HubViewModel(
    private val logger: DojoLogger = DojoLogger.default,
) : ViewModel() {
    /**
     * NotConfigured until load receives a non-null API.
     */
    private val _uiState = MutableStateFlow<UiState<BananaboxStatusResponse>>(UiState.NotConfigured)
    val uiState: StateFlow<UiState<BananaboxStatusResponse>> = _uiState.asStateFlow()

    // Anzahl aufeinanderfolgender Fehlschläge, Grundlage für den Backoff.
    @Volatile private var retryAttempt = 0

    /** Zuletzt geladene `BananaboxApi`; ein erneuter [load] mit derselben API ohne `force` wird übersprungen. */
    @Volatile private var lastApi: BananaboxApi? = null

    /** The running status request. A newer load or a null API cancels it, so its late reply is dropped. */
    private var job: Job? = null

    /**
     * Laedt Status gegen [api]. [api] = null bedeutet „keine gültige Server-URL verfügbar“.
     * Mit [force] wird auch bei unveränderter [api] neu geladen.
     *
     * Bei Erfolg wechselt das [UiState] direkt von [UiState.Loading] auf [UiState.Success].
     */
    fun load(
        api: BananaboxApi?,
        force: Boolean = false,
    ) {
        // Clearing lastApi means a later non-null API always loads, even if it is the previous
        // instance.
        if (api == null) {
            job?.cancel()
            lastApi = null
            _uiState.value = UiState.NotConfigured
            return
        }
        // Same API instance (reference identity) and already loading or loaded: skip. Retrying
        // after an Error therefore needs force = true.
        if (!force && api === lastApi && _uiState.value !is UiState.NotConfigured) {
            return
        }
        // Set before launching, so a repeat call with this API during the request is skipped.
        lastApi = api
        _uiState.value = UiState.Loading
        job?.cancel()
        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getStatus().execute()
                ensureActive()
                if (r.isSuccessful) {
                    val body = r.body()
                    if (body != null) {
                        // Only a success with a body resets the backoff counter. An empty body
                        // leaves it unchanged.
                        retryAttempt = 0
                        _uiState.value = UiState.Success(body)
                    } else {
                        // Erfolgreiche Antwort ohne Body.
                        _uiState.value =
                            UiState.Error(
                                message = "Empty response (${r.code()})",
                            )
                    }
                } else {
                    // Incremented before computing the wait, so the first failure passes 1 to
                    // retryBackoffSec.
                    retryAttempt++
                    val code = r.code()
                    logger.warn(TAG, "Status HTTP $code")
                    // Bei 503 hat ein Retry-After-Header Vorrang vor dem Backoff.
                    val wait =
                        if (code == 503) parseRetryAfter(r.raw())?.toInt() ?: retryBackoffSec(retryAttempt) else retryBackoffSec(retryAttempt)
                    _uiState.value =
                        UiState.Error(
                            message = errorMessage(code),
                            httpCode = code,
                            retryAfterSec = wait,
                        )
                }
            } catch (c: CancellationException) {
                // Rethrown so cancellation of viewModelScope ends the coroutine; the generic catch
                // below would otherwise swallow it.
                throw c
            } catch (e: Exception) {
                ensureActive()
                // Server nicht erreichbar oder Anfrage fehlgeschlagen.
                retryAttempt++
                logger.error(TAG, "Load failed", e)
                _uiState.value =
                    UiState.Error(
                        message = e.message ?: "Connection failed",
                        retryAfterSec = retryBackoffSec(retryAttempt),
                        detail = NETWORK_DETAIL,
                    )
            }
        }
    }

    companion object {
        private const val NETWORK_DETAIL =
            "Could not reach the server. Verify the URL in Settings is correct, the server is running, and your device has network access."

        // Mappt einen HTTP-Code auf die UI-Fehlermeldung.
        internal fun errorMessage(code: Int): String =
            when {
                // Must stay above the 5xx range check, since when takes the first matching branch.
                code == 503 -> "Server busy"
                code in 500..599 -> "Server error ($code)"
                else -> "Unexpected response ($code)"
            }
    }
}
