package com.privatra.privatra.screens

// Deletes the folder file given by the pair.
private class FolderFileDeleteAction(private val onDeleteFolderFile: (String, String) -> Unit, private val item: Pair<String, String>) : kotlin.Function0<Unit> {
    override operator fun invoke() {
        // Passes both elements, first then second, unlike the select action.
        onDeleteFolderFile(item.first, item.second)
    }
}
