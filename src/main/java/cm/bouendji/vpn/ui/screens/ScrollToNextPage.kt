package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to the page after the current one. */
private suspend fun scrollToNextPage(pager: PagerState) {
    // No bound is applied here; callers decide whether a page after the current one exists.
    pager.animateScrollToPage(pager.currentPage + 1)
}
