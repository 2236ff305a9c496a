/*
 * Builds three editors for a model's settings: two bottom sheets and one dialog, all over one
 * ModelSettingsState. rememberModelSettings creates that state once and fills it from
 * ModelPreferences whenever the model changes. The controls write straight into the state's
 * MutableStates, and nothing is stored until a Save, OK or reset button launches a coroutine. That
 * coroutine awaits the save or remove call and only then calls onSaved with the model. So a caller
 * reloading the model reads the new config. The private ModelMenu, IntSlider, FloatSlider and
 * SwitchRow composables are the building blocks all three share.
 */
package com.privatra.privatra.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.privatra.privatra.R
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelConfig
import com.privatra.privatra.data.ModelPreferences
import kotlinx.coroutines.launch

/**
 * A model's settings as the sheets edit them, filled from what is saved; the defaults are what a
 * model without saved settings runs with.
 */
private class ModelSettingsState {
    /**
     * Null means no backend is saved. Every CPU chip tests "!= GPU", so null shows as CPU until
     * the user picks a chip.
     */
    val backend = mutableStateOf<LlmInference.Backend?>(null)
    val useNpu = mutableStateOf(false)
    /**
     * load reads these four defaults from a fresh instance, so changing one here changes both the
     * starting value and what a reset restores. The other defaults are repeated as literals in
     * load and must be changed in both places.
     */
    val maxTokens = mutableStateOf(512)
    val topK = mutableStateOf(40)
    val topP = mutableStateOf(0.95f)
    val temperature = mutableStateOf(0.8f)
    val disableVision = mutableStateOf(false)
    val disableAudio = mutableStateOf(false)
    val gpuLayers = mutableStateOf(0)
    val enableThinking = mutableStateOf(true)
    val agentTools = mutableStateOf(false)
    val systemPrompt = mutableStateOf("")
    /**
     * Kept as text because it backs a text field. It is parsed only on save, where an empty or
     * unparseable value falls back to 2048.
     */
    val contextWindow = mutableStateOf("2048")
    // The controls show once the saved values are in, so that loading never undoes an edit.
    val loaded = mutableStateOf(false)

    /**
     * load(null) puts every field back to its default, which is how the chat sheet's reset
     * refreshes its controls.
     */
    fun load(config: ModelConfig?) {
        val defaults = ModelSettingsState()
        // A saved name that matches no Backend entry gives null, which shows as CPU.
        backend.value = config?.preferredBackend?.let { name -> LlmInference.Backend.entries.firstOrNull { it.name == name } }
        // NPU counts as on for any non-empty deviceId. The chat sheet saves "" for off and the
        // feature sheet saves null, and both read back as off here.
        useNpu.value = !config?.deviceId.isNullOrEmpty()
        maxTokens.value = config?.maxTokens ?: defaults.maxTokens.value
        topK.value = config?.topK ?: defaults.topK.value
        topP.value = config?.topP ?: defaults.topP.value
        temperature.value = config?.temperature ?: defaults.temperature.value
        disableVision.value = config?.disableVision ?: false
        disableAudio.value = config?.disableAudio ?: false
        gpuLayers.value = config?.ttsGpuLayers ?: 0
        enableThinking.value = config?.ttsEnableThinking ?: true
        agentTools.value = config?.agentToolsEnabled ?: false
        systemPrompt.value = config?.systemPrompt ?: ""
        // For example, a saved 4096 becomes "4096", and no saved value becomes "2048".
        contextWindow.value = (config?.contextWindowSize ?: 2048).toString()
        loaded.value = true
    }
}

/**
 * Ties a ModelSettingsState to the composition and reloads it whenever model changes. A null model
 * loads the defaults, because no config is looked up.
 */
@Composable
private fun rememberModelSettings(model: LLMModel?, preferences: ModelPreferences): ModelSettingsState {
    // Not keyed, so the same object survives model changes, and loaded stays true after the first
    // load.
    val state = remember { ModelSettingsState() }
    LaunchedEffect(model) { state.load(model?.let { preferences.getModelConfig(it.name) }) }
    return state
}

/**
 * The chat's settings: which model, on which backend, with which sampling, context and system
 * prompt. Saving or resetting hands the model to onSaved so it loads with them.
 */
@Composable
fun ChatSettingsSheet(
    model: LLMModel?,
    models: List<LLMModel>,
    onSelectModel: (LLMModel) -> Unit,
    onSaved: (LLMModel) -> Unit,
    onUnload: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // A new ModelPreferences is built only when the context changes.
    val preferences = remember(context) { ModelPreferences(context) }
    val scope = rememberCoroutineScope()
    val settings = rememberModelSettings(model, preferences)
    val lambdas = ComposableSingletons.ChatSettingsSheet
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            ModelMenu(models, onSelectModel, lambdas.selectModelLabelLambda, lambdas.memoryIconLambda)
            // Until a model is chosen and its saved settings are in, only the model menu shows.
            if (model == null || !settings.loaded.value) return@Column
            lambdas.selectBackendLabelLambda()
            Row {
                // Picking CPU or GPU turns NPU off. Picking NPU leaves backend as it was, so the
                // last CPU/GPU choice is still saved alongside the NPU device.
                FilterChip(!settings.useNpu.value && settings.backend.value != LlmInference.Backend.GPU,
                    { settings.backend.value = LlmInference.Backend.CPU; settings.useNpu.value = false },
                    lambdas.backendCpuLabelLambda, leadingIcon = lambdas.computerIconLambda)
                FilterChip(!settings.useNpu.value && settings.backend.value == LlmInference.Backend.GPU,
                    { settings.backend.value = LlmInference.Backend.GPU; settings.useNpu.value = false },
                    lambdas.backendGpuLabelLambda, leadingIcon = lambdas.speedIconLambda)
                // The NPU chip is offered only for "gguf" and "qnn_npu" models.
                if (model.modelFormat == "gguf" || model.modelFormat == "qnn_npu") {
                    FilterChip(settings.useNpu.value, { settings.useNpu.value = true }, lambdas.backendNpuLabelLambda, leadingIcon = lambdas.boltIconLambda)
                }
            }
            // Integer settings go through IntSlider, which truncates the slider's float. Ranges:
            // max tokens 64–4096, top-k 1–100, GPU layers 0–99.
            IntSlider(R.string.max_tokens, settings.maxTokens, 64f..4096f, lambdas.maxTokensThumb)
            IntSlider(R.string.top_k, settings.topK, 1f..100f, lambdas.topKThumb)
            FloatSlider(R.string.top_p, settings.topP, 0f..1f, lambdas.topPThumb)
            FloatSlider(R.string.temperature, settings.temperature, 0f..2f, lambdas.temperatureThumb)
            IntSlider(R.string.gpu_layers_label, settings.gpuLayers, 0f..99f, lambdas.gpuLayersThumb)
            SwitchRow(R.string.enable_thinking, settings.enableThinking)
            // Inverted, because the stored flag is a "disable" while the switch reads "enable".
            // When the model lacks vision or audio, the flag keeps its loaded value and is still
            // saved.
            if (model.supportsVision) SwitchRow(R.string.enable_vision, settings.disableVision, inverted = true)
            if (model.supportsAudio) SwitchRow(R.string.enable_audio, settings.disableAudio, inverted = true)
            SwitchRow(R.string.agent_tools_label, settings.agentTools)
            OutlinedTextField(
                value = settings.contextWindow.value,
                onValueChange = { settings.contextWindow.value = it.filter(Char::isDigit) },
                label = { Text(stringResource(R.string.context_window_size)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = settings.systemPrompt.value,
                onValueChange = { settings.systemPrompt.value = it },
                label = { Text(stringResource(R.string.model_system_prompt_label)) },
                placeholder = lambdas.modelSystemPromptHintLambda,
                modifier = Modifier.fillMaxWidth()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reset removes the saved config, then shows the defaults, then hands over the
                // model. The order matters: a reload triggered by onSaved then finds no config.
                TextButton(onClick = {
                    scope.launch {
                        removeModelConfig(preferences, model)
                        settings.load(null)
                        onSaved(model)
                    }
                }, content = lambdas.resetToDefaultsText)
                Button(onClick = {
                    scope.launch {
                        // NPU is stored as deviceId NPU_DEVICE, or "" when off. Some settings are
                        // passed as their MutableState objects rather than their values.
                        saveModelConfig(
                            settings.backend.value, settings.maxTokens.value, if (settings.useNpu.value) NPU_DEVICE else "",
                            settings.contextWindow.value.toIntOrNull() ?: 2048, preferences, model, settings.topK, settings.topP,
                            settings.temperature, settings.disableVision, settings.disableAudio, settings.gpuLayers,
                            settings.enableThinking, settings.agentTools, settings.systemPrompt
                        )
                        // Runs only after the save returns, so the reload sees the new config.
                        onSaved(model)
                    }
                }) { Text(stringResource(R.string.save)) }
            }
            // Unloading saves nothing; edits not yet saved stay only in the sheet.
            OutlinedButton(onClick = onUnload, content = lambdas.unloadModelRowContent)
        }
    }
}

/**
 * One model's sampling settings and backend, as a dialog.
 */
@Composable
fun ModelConfigsDialog(model: LLMModel, onSaved: (LLMModel) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember(context) { ModelPreferences(context) }
    val scope = rememberCoroutineScope()
    val settings = rememberModelSettings(model, preferences)
    // lambdas supplies the dialog's slider thumbs, chip labels and button contents.
    val lambdas = ComposableSingletonsModelConfigsDialog
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.model_configs_title) + ": " + model.name) },
        text = {
            if (settings.loaded.value) Column(Modifier.verticalScroll(rememberScrollState())) {
                IntSlider(R.string.max_tokens, settings.maxTokens, 64f..4096f, lambdas.maxTokensThumb)
                IntSlider(R.string.top_k, settings.topK, 1f..100f, lambdas.topKThumb)
                FloatSlider(R.string.top_p, settings.topP, 0f..1f, lambdas.topPThumb)
                FloatSlider(R.string.temperature, settings.temperature, 0f..2f, lambdas.temperatureThumb)
                Row {
                    // There is no NPU choice here. Any non-GPU backend, including null, shows as
                    // CPU.
                    FilterChip(settings.backend.value != LlmInference.Backend.GPU, { settings.backend.value = LlmInference.Backend.CPU }, lambdas.cpuLabel)
                    FilterChip(settings.backend.value == LlmInference.Backend.GPU, { settings.backend.value = LlmInference.Backend.GPU }, lambdas.gpuLabel)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                scope.launch {
                    // Only sampling, max tokens and backend can be changed here. The disable flags
                    // are passed as loaded, and the NPU device, GPU layers, thinking, tools,
                    // prompt and context window are not passed.
                    saveModelConfig(
                        settings.maxTokens.value, settings.backend.value, preferences, model, settings.topK,
                        settings.topP, settings.temperature, settings.disableVision, settings.disableAudio
                    )
                    // The dialog closes only after the save and onSaved have run.
                    onSaved(model)
                    onDismiss()
                }
            }, content = lambdas.okButtonContent)
        },
        dismissButton = {
            Row {
                TextButton(onClick = {
                    scope.launch {
                        // Removes the saved config through removeConfigForModel. The state is not
                        // reset, because the dialog closes right after.
                        removeConfigForModel(preferences, model)
                        onSaved(model)
                        onDismiss()
                    }
                }, content = lambdas.resetToDefaultsButtonContent)
                // Cancel discards edits, since nothing is stored before OK.
                TextButton(onClick = onDismiss, content = lambdas.cancelButtonContent)
            }
        }
    )
}

/**
 * The settings of a tool screen's model: which model, backend, answer length, GPU layers and
 * thinking. Sampling stays at the tools' fixed values.
 */
@Composable
fun FeatureModelSettingsSheet(
    model: LLMModel?,
    models: List<LLMModel>,
    onSelectModel: (LLMModel) -> Unit,
    onSaved: (LLMModel) -> Unit,
    onUnload: () -> Unit,
    sliderThumb: @Composable (SliderState) -> Unit = ComposableSingletonsFeatureModelSettingsSheet.sliderThumb,
    sliderThumbAlt: @Composable (SliderState) -> Unit = ComposableSingletonsFeatureModelSettingsSheet.sliderThumbAlt,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val preferences = remember(context) { ModelPreferences(context) }
    val scope = rememberCoroutineScope()
    // The sheet edits the same state type as the chat sheet, but only the backend, NPU, max
    // tokens, GPU layers and thinking reach the save.
    val settings = rememberModelSettings(model, preferences)
    val lambdas = ComposableSingletonsFeatureModelSettingsSheet
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            ModelMenu(models, onSelectModel, lambdas.selectModelLabel, lambdas.memoryIcon)
            // Only the model menu shows until a model is chosen and loaded.
            if (model == null || !settings.loaded.value) return@Column
            lambdas.selectBackendLabel()
            Row {
                FilterChip(!settings.useNpu.value && settings.backend.value != LlmInference.Backend.GPU,
                    { settings.backend.value = LlmInference.Backend.CPU; settings.useNpu.value = false },
                    lambdas.cpuLabel, leadingIcon = lambdas.computerIcon)
                FilterChip(!settings.useNpu.value && settings.backend.value == LlmInference.Backend.GPU,
                    { settings.backend.value = LlmInference.Backend.GPU; settings.useNpu.value = false },
                    { Text(stringResource(R.string.backend_gpu)) }, leadingIcon = lambdas.speedIcon)
                // Unlike the chat sheet, the NPU chip shows for every model format.
                FilterChip(settings.useNpu.value, { settings.useNpu.value = true }, lambdas.npuLabel, leadingIcon = lambdas.boltIcon)
            }
            // The slider thumbs come from the caller's parameters, which default to the shared
            // singletons.
            IntSlider(R.string.max_tokens, settings.maxTokens, 64f..4096f, sliderThumb)
            IntSlider(R.string.gpu_layers_label, settings.gpuLayers, 0f..99f, sliderThumbAlt)
            SwitchRow(R.string.enable_thinking, settings.enableThinking)
            Button(onClick = {
                scope.launch {
                    // NPU off is passed as null here, not "". load treats null and "" alike.
                    saveFeatureModelConfig(
                        settings.maxTokens.value, settings.backend.value, if (settings.useNpu.value) NPU_DEVICE else null,
                        preferences, model, settings.gpuLayers, settings.enableThinking
                    )
                    // Called once the save has finished, so the model reloads with what was
                    // stored.
                    onSaved(model)
                }
            }) { Text(stringResource(R.string.save)) }
            // Unloading does not save pending edits.
            OutlinedButton(onClick = onUnload, content = lambdas.unloadModelButtonContent)
        }
    }
}

// The engine SDK's name for the device's NPU.
private const val NPU_DEVICE = "npu"

/**
 * A button that opens a list of every model. Choosing one closes the list first, then calls
 * onSelect. An empty list opens a menu with no items.
 */
@Composable
private fun ModelMenu(models: List<LLMModel>, onSelect: (LLMModel) -> Unit, label: @Composable () -> Unit, icon: @Composable () -> Unit) {
    // Kept only while this menu is in the composition; closed by a pick or by an outside tap.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) {
            icon()
            label()
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            models.forEach { model ->
                DropdownMenuItem(text = { Text(model.name) }, onClick = {
                    open = false
                    onSelect(model)
                })
            }
        }
    }
}

/**
 * Shows the label with the current value, then a slider that stores its float truncated. For
 * example, 511.7 is stored as 511.
 */
@Composable
private fun IntSlider(label: Int, state: MutableState<Int>, range: ClosedFloatingPointRange<Float>, thumb: @Composable (SliderState) -> Unit) {
    Text(stringResource(label) + ": " + state.value)
    Slider(value = state.value.toFloat(), onValueChange = { state.value = it.toInt() }, valueRange = range, thumb = thumb)
}

@Composable
private fun FloatSlider(label: Int, state: MutableState<Float>, range: ClosedFloatingPointRange<Float>, thumb: @Composable (SliderState) -> Unit) {
    // "%.2f" uses the default locale, so 0.95 shows as "0.95" or "0,95" depending on the device.
    Text(stringResource(label) + ": " + "%.2f".format(state.value))
    Slider(value = state.value, onValueChange = { state.value = it }, valueRange = range, thumb = thumb)
}

/**
 * A switch for a setting; an inverted one shows "on" while its stored flag (a "disable") is off.
 */
@Composable
private fun SwitchRow(label: Int, state: MutableState<Boolean>, inverted: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), Modifier.weight(1f))
        // Both directions compare with inverted. Inverted with disableVision false, the switch
        // shows on; turning it off stores false != true, which is true, so vision is disabled.
        Switch(checked = state.value != inverted, onCheckedChange = { state.value = it != inverted })
    }
}
