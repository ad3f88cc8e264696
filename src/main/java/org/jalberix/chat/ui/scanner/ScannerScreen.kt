package org.jalberix.chat.ui.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.jalberix.chat.R
import org.jalberix.chat.storage.SettingsStore
import org.jalberix.chat.ui.common.LanguageMenu

/**
 * The QR scanner: asks for the camera, decodes the preview and hands each QR text to the view
 * model; its navigation events lead to the chat or to registration.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerScreen(
    viewModel: ScannerViewModel,
    settings: SettingsStore,
    onCreated: () -> Unit,
    onRegister: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val cameraAllowed = { ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED }
    var granted by remember { mutableStateOf(cameraAllowed()) }
    // Read again on each resume: the camera may have been allowed in the app's settings meanwhile.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { granted = cameraAllowed() }
    var denied by remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        denied = !it
    }

    LaunchedEffect(Unit) {
        viewModel.navEvents.collect { event ->
            when (event) {
                ScannerNav.ToChat -> onCreated()
                ScannerNav.ToRegistration -> onRegister()
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.scanner_title)) }, actions = { LanguageMenu(settings) }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            if (!granted) {
                Text(
                    stringResource(if (denied) R.string.camera_permission_denied else R.string.camera_permission_rationale),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                if (denied) {
                    Button(onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
                        )
                    }) { Text(stringResource(R.string.open_app_settings)) }
                } else {
                    Button(onClick = { permission.launch(Manifest.permission.CAMERA) }) {
                        Text(stringResource(R.string.camera_grant))
                    }
                }
            } else {
                // The preview keeps decoding; the view model takes a scan only while it is scanning.
                CameraPreview(viewModel::onQrScanned, Modifier.fillMaxWidth().aspectRatio(1f))
            }
            Spacer(Modifier.height(16.dp))
            when (val s = state) {
                ScannerUiState.Scanning -> if (granted) Text(stringResource(R.string.scanner_hint), textAlign = TextAlign.Center)
                ScannerUiState.Validating -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.scanner_validating))
                }
                is ScannerUiState.Error -> {
                    Text(
                        stringResource(
                            when (s.error) {
                                ScanError.INVALID_QR -> R.string.scanner_invalid_qr
                                ScanError.EXPIRED_QR -> R.string.scanner_expired_qr
                                ScanError.NETWORK -> R.string.error_no_network
                                ScanError.SERVER -> R.string.error_server
                            },
                        ),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = viewModel::resumeScanning) { Text(stringResource(R.string.scanner_keep_scanning)) }
                }
            }
        }
    }
}

/** The camera preview of zxing-android-embedded, running while the screen is resumed. */
@Composable
private fun CameraPreview(onScanned: (String) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val view = remember {
        DecoratedBarcodeView(context).apply {
            barcodeView.setUseTextureView(false)
            setStatusText("")
            decodeContinuous { result -> result.text?.let(onScanned) }
        }
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> view.resume()
                Lifecycle.Event.ON_PAUSE -> view.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            view.pause()
        }
    }
    AndroidView(factory = { view }, modifier = modifier)
}
