package com.privatra.privatra.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.privatra.privatra.R
import com.privatra.privatra.imagegen.ImageGeneratorHelper
import com.privatra.privatra.imagegen.ModelInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Generates images on the device from a prompt, or from an input image; the pager makes the next
 * image when the last one is reached.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageGeneratorScreen(onNavigateBack: () -> Unit, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    // Results and errors arrive after the engine's work; they are shown from the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val lambdas = ComposableSingletonsImageGeneratorScreen
    val helper = remember { ImageGeneratorHelper(context) }
    val models = remember { ModelInfo.downloaded(context) }
    var selectedModel by remember { mutableStateOf(models.firstOrNull()) }
    val useGpu = remember { mutableStateOf(false) }
    val isModelLoaded = remember { mutableStateOf(false) }
    val isModelLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val promptText = remember { mutableStateOf("") }
    val iterations = remember { mutableIntStateOf(20) }
    val seed = remember { mutableIntStateOf(42) }
    val inputImageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val denoiseStrength = remember { mutableFloatStateOf(ImageGeneratorHelper.DEFAULT_DENOISE_STRENGTH) }
    val isGenerating = remember { mutableStateOf(false) }
    val currentGenerationIndex = remember { mutableIntStateOf(0) }
    val generatedImages = remember { mutableStateListOf<Bitmap>() }
    val snackbarHostState = remember { SnackbarHostState() }
    var showSettings by remember { mutableStateOf(false) }
    // One page past the images is where the next one appears.
    val pagerState = rememberPagerState { generatedImages.size + 1 }
    val pickInput = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { inputImageBitmap.value = context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
    }

    DisposableEffect(helper) { ImageGeneratorHelperDisposable(helper) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // A model in the background only holds memory; it is loaded again on return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                helper.close()
                isModelLoaded.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ImageGeneratorObserverDisposable(lifecycleOwner, observer)
    }
    if (generatedImages.isNotEmpty()) {
        LaunchedEffect(pagerState) {
            GeneratedImagePageCollector(
                pagerState, generatedImages, scope, isGenerating, helper, currentGenerationIndex, promptText,
                iterations, inputImageBitmap, denoiseStrength, useGpu, errorMessage
            )()
        }
    }
    val saveCurrent: () -> Unit = {
        scope.launch { SaveCurrentImageAction(generatedImages, pagerState, helper, snackbarHostState, context, errorMessage)() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = lambdas.titleText,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = lambdas.backIcon) },
                actions = {
                    if (pagerState.currentPage < generatedImages.size) TextButton(onClick = saveCurrent, content = lambdas.saveActionRowContent)
                    IconButton(onClick = { showSettings = !showSettings }, content = lambdas.settingsIcon)
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            if (models.isEmpty()) {
                Text(stringResource(R.string.image_generator_no_models))
                Button(onClick = { onNavigate("models") }, content = lambdas.downloadModelsRowContent)
                return@Column
            }
            ModelRow(models, selectedModel, onSelect = {
                selectedModel = it
                isModelLoaded.value = false
            }, lambdas.memoryIcon, lambdas.selectModelLabel)
            if (isModelLoaded.value) {
                OutlinedButton(onClick = {
                    helper.close()
                    isModelLoaded.value = false
                }, content = lambdas.unloadModelRowContent)
            } else {
                Button(onClick = {
                    val model = selectedModel ?: return@Button
                    isModelLoading.value = true
                    errorMessage.value = null
                    scope.launch { ImageGeneratorModelLoader(helper, model, context, useGpu, isModelLoaded, isModelLoading, errorMessage).load() }
                }, enabled = !isModelLoading.value) { Text(stringResource(R.string.image_generator_load_model)) }
            }
            OutlinedButton(onClick = { showSettings = !showSettings }, content = lambdas.settingsRowContent)
            if (showSettings) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.image_generator_use_gpu), Modifier.weight(1f))
                    Switch(checked = useGpu.value, onCheckedChange = { useGpu.value = it })
                }
                Text(stringResource(R.string.image_generator_iterations) + ": " + iterations.intValue)
                Slider(iterations.intValue.toFloat(), { iterations.intValue = it.toInt() }, valueRange = 1f..50f)
                OutlinedTextField(
                    value = seed.intValue.toString(),
                    onValueChange = { text -> text.toIntOrNull()?.let { seed.intValue = it } },
                    label = lambdas.seedLabel,
                    trailingIcon = { IconButton(onClick = { seed.intValue = (0..999999).random() }, content = lambdas.randomSeedIcon) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
            val input = inputImageBitmap.value
            if (input == null) {
                TextButton(onClick = { pickInput.launch("image/*") }) { Text(stringResource(R.string.image_generator_select_image)) }
            } else {
                Box(Modifier.size(96.dp)) {
                    Image(input.asImageBitmap(), stringResource(R.string.image_generator_input_image))
                    IconButton(onClick = { inputImageBitmap.value = null }, modifier = Modifier.align(Alignment.TopEnd), content = lambdas.removeInputImageIcon)
                }
                Text(stringResource(R.string.image_generator_denoise_strength) + ": " + "%.2f".format(denoiseStrength.floatValue))
                Slider(denoiseStrength.floatValue, { denoiseStrength.floatValue = it }, valueRange = 0f..1f)
            }
            OutlinedTextField(
                value = promptText.value,
                onValueChange = { promptText.value = it },
                label = lambdas.promptLabel,
                placeholder = if (input == null) lambdas.promptPlaceholder else lambdas.promptPlaceholderWithInputImage,
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    isGenerating.value = true
                    errorMessage.value = null
                    scope.launch {
                        generateFromInputImage(helper, generatedImages, context, promptText, iterations, seed, inputImageBitmap, denoiseStrength, useGpu, errorMessage, isGenerating)
                    }
                },
                enabled = isModelLoaded.value && !isGenerating.value && promptText.value.isNotBlank()
            ) { Text(stringResource(if (isGenerating.value) R.string.image_generator_generating else R.string.image_generator_generate)) }
            errorMessage.value?.let { Text(it) }
            if (generatedImages.isNotEmpty()) {
                HorizontalPager(pagerState, Modifier.fillMaxWidth().aspectRatio(1f)) { page ->
                    val image = generatedImages.getOrNull(page)
                    if (image != null) {
                        Image(image.asImageBitmap(), stringResource(R.string.image_generator_title) + " ${page + 1}", Modifier.fillMaxWidth())
                    } else {
                        Text(stringResource(R.string.image_generator_swipe_more))
                    }
                }
                Text("${pagerState.currentPage + 1} / ${generatedImages.size}")
                if (pagerState.currentPage < generatedImages.size) Button(onClick = saveCurrent, content = lambdas.saveButtonRowContent)
            }
        }
    }
}

@Composable
private fun ModelRow(models: List<ModelInfo>, selected: ModelInfo?, onSelect: (ModelInfo) -> Unit, icon: @Composable () -> Unit, label: @Composable () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) {
            icon()
            if (selected == null) label() else Text(selected.name)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            models.forEach { model -> DropdownMenuItem(text = { Text(model.name) }, onClick = { open = false; onSelect(model) }) }
        }
    }
}
