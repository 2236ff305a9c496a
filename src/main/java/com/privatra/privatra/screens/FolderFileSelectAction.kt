package com.privatra.privatra.screens

// Selects the folder file whose path is the first element of the pair.
private class FolderFileSelectAction(
    private val onSelectFolderFile: (String) -> Unit,
    private val item: Pair<String, String>
) : kotlin.Function0<Unit> {
    override operator fun invoke() {
        // Only the pair's first element is passed; the second is unused here.
        onSelectFolderFile(item.first)
    }
}
