/*
 * Returns true only when the first visible index has changed since the last call (the new index is
 * stored) and the list's final item is visible.
 */
package com.renvator.evv.extensions

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

fun LazyListState.shouldLoadMore(rememberedIndex: MutableState<Int>) : Boolean  {
    val firstVisibleItemIndex = this.firstVisibleItemIndex
    if(rememberedIndex.value != firstVisibleItemIndex) {
        rememberedIndex.value = firstVisibleItemIndex
        return this.layoutInfo.visibleItemsInfo.lastOrNull()?.index == this.layoutInfo.totalItemsCount - 1
    } else return false
}
