/*
 * Holds the captured pages as an immutable CaptureState behind a StateFlow. Every change goes
 * through update, which swaps in a modified copy of the whole state. Page ids come from the
 * nextPageId counter, which only grows between clears, so a removed id is not reused. Bitmaps are
 * recycled when their page is removed, replaced with a different bitmap, cleared, or when the view
 * model is destroyed, so callers must not draw from a bitmap after any of these.
 */
package me.raltatia.dojo2box.ui.capture

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CaptureViewModel : ViewModel() {

    private val _state = MutableStateFlow(CaptureState())
    val state: StateFlow<CaptureState> = _state.asStateFlow()

    fun addPage(bitmap: Bitmap) {
        _state.update { current ->
            current.copy(
                pages = current.pages + CapturedPage(id = current.nextPageId, bitmap = bitmap),
                nextPageId = current.nextPageId + 1,
            )
        }
    }

    fun importPages(bitmaps: List<Bitmap>) {
        _state.update { current ->
            var id = current.nextPageId
            // Post-increment hands out consecutive ids: with nextPageId 5 and three bitmaps the
            // pages get 5, 6 and 7, and nextPageId becomes 8.
            val newPages = bitmaps.map { bitmap -> CapturedPage(id = id++, bitmap = bitmap) }
            current.copy(
                pages = current.pages + newPages,
                nextPageId = id,
            )
        }
    }

    fun removePage(pageId: Int) {
        _state.update { current ->
            val page = current.pages.find { it.id == pageId }
            // The bitmap is freed before its page leaves the list; an unknown id finds nothing and
            // leaves the pages unchanged.
            page?.bitmap?.recycle()
            current.copy(
                pages = current.pages.filter { it.id != pageId },
            )
        }
    }

    fun reorderPages(fromIndex: Int, toIndex: Int) {
        _state.update { current ->
            val mutable = current.pages.toMutableList()
            // Both indices must be in range or this throws, and toIndex counts after the removal:
            // moving 0 to 2 in [A, B, C] gives [B, C, A].
            val item = mutable.removeAt(fromIndex)
            mutable.add(toIndex, item)
            current.copy(pages = mutable.toList())
        }
    }

    fun updatePage(pageId: Int, updated: CapturedPage) {
        _state.update { current ->
            current.copy(
                pages = current.pages.map { page ->
                    if (page.id == pageId) {
                        // The old bitmap is only recycled when the replacement carries a different
                        // one, so an edit that changes only paths keeps its bitmap alive.
                        if (page.bitmap != updated.bitmap) {
                            page.bitmap.recycle()
                        }
                        updated
                    } else {
                        page
                    }
                }
            )
        }
    }

    fun clearPages() {
        _state.update { current ->
            current.pages.forEach { it.bitmap.recycle() }
            // The fresh default state also discards the current nextPageId.
            CaptureState()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Frees the bitmaps of any pages still held when the view model is destroyed.
        _state.value.pages.forEach { it.bitmap.recycle() }
    }
}
