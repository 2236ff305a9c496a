/*
 * Lays out the terms of service as a fixed sequence of texts: a headline, the last-updated label
 * and a welcome paragraph, then one titled block for each entry of termsSections. TermsContent
 * emits bare children with no layout of its own, so the caller's Column decides how they stack and
 * scroll.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R

/**
 * Title and text of each section, in reading order.
 */
private val termsSections = listOf(
    R.string.tos_acceptance_title to R.string.tos_acceptance_text,
    R.string.tos_app_description_title to R.string.tos_app_description_text,
    R.string.tos_model_usage_title to R.string.tos_model_usage_text,
    R.string.tos_privacy_data_title to R.string.tos_privacy_data_text,
    R.string.tos_user_responsibilities_title to R.string.tos_user_responsibilities_text,
    R.string.tos_open_source_title to R.string.tos_open_source_text,
    R.string.tos_disclaimer_title to R.string.tos_disclaimer_text,
    R.string.tos_limitation_liability_title to R.string.tos_limitation_liability_text,
    R.string.tos_changes_title to R.string.tos_changes_text,
    R.string.tos_contact_title to R.string.tos_contact_text
)

/**
 * The terms as plain text; the caller provides the scrolling column.
 */
@Composable
fun TermsContent() {
    Text(stringResource(R.string.tos_welcome), style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(R.string.tos_last_updated), style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.tos_welcome_text), style = MaterialTheme.typography.bodyMedium)
    // Each pair is split into its two resource ids and resolved with stringResource, so the
    // sections follow list order and a new section needs only a new pair in termsSections. The 16
    // dp spacer comes before every title, including the first, which separates it from the welcome
    // text.
    termsSections.forEach { (title, text) ->
        Spacer(Modifier.height(16.dp))
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(text), style = MaterialTheme.typography.bodyMedium)
    }
}
