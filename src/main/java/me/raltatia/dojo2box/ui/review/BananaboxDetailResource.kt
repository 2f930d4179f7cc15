package me.raltatia.dojo2box.ui.review

import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.remote.dto.EntryDetailResponse
import me.raltatia.dojo2box.data.remote.dto.EntryUpdateRequest
import me.raltatia.dojo2core.kernel.sync.ConflictResource
import me.raltatia.dojo2core.kernel.sync.ETag
import me.raltatia.dojo2core.kernel.sync.SaveOutcome

/**
 * [ConflictResource] für einen einzelnen Bananabox-Eintrag.
 *
 * [fetch] holt den Eintrag (Text + Datum + ETag); [save] PATCHt mit [lastSynced] (dem zuletzt
 * bestätigten Serverstand) als Vergleichsbasis: nur die Felder, die sich gegenüber [lastSynced]
 * geändert haben, gehen raus.
 *
 * Nach einem erfolgreichen [save] von Wert X wird [lastSynced] sofort auf X gesetzt, unabhängig
 * davon, was der Server zurückgibt.
 */
class BananaboxDetailResource(
    private val api: BananaboxApi,
    private val id: String,
) : ConflictResource<ReviewEntryValue> {
    // Die vollständige Antwort des zuletzt erfolgreichen [fetch], für Felder, die
    // [ReviewEntryValue] nicht abbildet.
    var lastDetail: EntryDetailResponse? = null
        /**
         * Written only by fetch, after a response with a body.
         */
        private set

    // Der zuletzt vom Server bestätigte Wert — die Vergleichsbasis für Delta-PATCHes; von [fetch] initialisiert.
    @Volatile private var lastSynced: ReviewEntryValue? = null

    override suspend fun fetch(): Pair<ReviewEntryValue, ETag> {
        val r = api.getEntry(id).execute()
        if (!r.isSuccessful) {
            val code = r.code()
            throw DetailLoadException(
                httpCode = code,
                retryAfterOverrideSec = retryAfterOverride(code, r.raw()),
                message = "Server error ($code)",
            )
        }
        val body = r.body() ?: throw DetailLoadException(r.code(), null, "Empty response (${r.code()})")
        lastDetail = body
        val value = ReviewEntryValue(text = body.text, date = body.entryDate)
        // Every fetch resets the diff base, so a reload after a conflict diffs later saves against
        // fresh server data.
        lastSynced = value
        return value to ETag(body.etag)
    }

    override suspend fun save(
        value: ReviewEntryValue,
        etag: ETag,
    ): SaveOutcome {
        // Diff-only PATCH gegen den zuletzt bestätigten Serverstand. Ohne bekannten Stand
        // (`lastSynced == null`) werden alle Felder gesendet.
        val base = lastSynced
        // Unchanged fields are sent as null. E.g. base text "a", date d and value text "b", date d
        // sends only text = "b".
        val req =
            EntryUpdateRequest(
                text = value.text.takeIf { base == null || it != base.text },
                entryDate = value.date.takeIf { base == null || it != base.date },
            )
        val r = api.updateEntry(id, req, etag.value).execute()
        if (r.isSuccessful) {
            // An empty success body returns before lastSynced is updated, so the next save still
            // diffs against the older base.
            val body = r.body() ?: return SaveOutcome.ServerError(r.code(), "Empty response (${r.code()})")
            // Basis ist der gesendete [value], nicht die Serverantwort.
            lastSynced = value
            return SaveOutcome.Success(ETag(body.etag))
        }
        // 409 and 428 map to dedicated outcomes. Other failures carry the error body text, or
        // "Unknown error".
        return when (r.code()) {
            409 -> SaveOutcome.Conflict
            428 -> SaveOutcome.PreconditionRequired
            else -> SaveOutcome.ServerError(r.code(), r.errorBody()?.string() ?: "Unknown error")
        }
    }
}
