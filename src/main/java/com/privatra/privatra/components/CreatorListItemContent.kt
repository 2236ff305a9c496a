/*
 * Renders one lazy-list row per index as a CreatorItem: a tap passes the creator's id to
 * navigation, and delete or edit store that creator in the caller-owned state.
 */
package com.privatra.privatra.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.privatra.privatra.data.CreatorEntity

class CreatorListItemContent(
    private val items: List<*>,
    private val onNavigateToCreatorChat: (String) -> Unit,
    private val creatorToDelete: MutableState<CreatorEntity?>,
    private val creatorToEdit: MutableState<CreatorEntity?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items must all be CreatorEntity; anything else throws ClassCastException here.
        val creator = items[index] as CreatorEntity
        CreatorItem(
            creator = creator,
            onClick = { onNavigateToCreatorChat(creator.id) },
            onDelete = { creatorToDelete.value = creator },
            onEdit = { creatorToEdit.value = creator }
        )
    }
}
