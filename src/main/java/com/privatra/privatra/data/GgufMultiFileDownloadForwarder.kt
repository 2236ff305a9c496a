/*
 * Passes each download status straight to the wrapped downstream collector, without changing,
 * filtering or buffering it.
 */
package com.privatra.privatra.data

import kotlinx.coroutines.flow.FlowCollector

internal class GgufMultiFileDownloadForwarder(
    val downstream: FlowCollector<DownloadStatus>
) : FlowCollector<DownloadStatus> {
    override suspend fun emit(value: DownloadStatus) {
        this.downstream.emit(value)
    }
}
