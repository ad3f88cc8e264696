/*
 * Renders the chat screen from the view model's state flows: messages, connection state,
 * participants, online count, typing users and the history-error flag. Messages are flattened into
 * date separators and message rows whenever the message list changes. They are shown in a lazy
 * column whose scroll position drives auto-follow, the jump-to-bottom chip and read-marker
 * updates. Input text lives in local state, is capped at ChatViewModel.MAX_MESSAGE_LENGTH and is
 * forwarded to the view model on every edit. Sending passes the text to the view model and clears
 * the field.
 */
package org.jalberix.chat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.jalberix.chat.R
import org.jalberix.chat.models.ChatMessage
import org.jalberix.chat.models.MessageStatus
import org.jalberix.chat.storage.SettingsStore
import org.jalberix.chat.websocket.ConnectionState
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The character counter under the input appears only once the text reaches this many characters;
 * below it supportingText is null and no counter row is drawn.
 */
private const val COUNTER_THRESHOLD = 900
private val URL_REGEX = Regex("https?://[^\\s]+")

/** Messages interleaved with a date separator wherever a new local day begins. */
private fun buildListItems(messages: List<ChatMessage>, zone: ZoneId): List<ChatListItem> {
    // The extra 8 slots leave room for a few separators without regrowing; more days simply grow
    // the list.
    val result = ArrayList<ChatListItem>(messages.size + 8)
    // Starting from null guarantees a separator before the first message.
    var lastDate: LocalDate? = null
    for (message in messages) {
        // The day is taken in the device zone, so an instant late in the evening in UTC can fall
        // on the next local day. This assumes messages arrive ordered by createdAt. For example,
        // Mon, Mon, Tue yields [Sep(Mon), M1, M2, Sep(Tue), M3].
        val date = message.createdAt.atZone(zone).toLocalDate()
        if (date != lastDate) {
            result.add(ChatListItem.DateSeparator(date))
            lastDate = date
        }
        result.add(ChatListItem.Message(message))
    }
    return result
}

/**
 * The opt-in is required because ModalBottomSheet is experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
    settings: SettingsStore,
    onSessionExpired: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the host lifecycle is below STARTED.
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val participants by viewModel.participants.collectAsStateWithLifecycle()
    val onlineCount by viewModel.onlineCount.collectAsStateWithLifecycle()
    val typing by viewModel.typingUsers.collectAsStateWithLifecycle()
    val historyFailed by viewModel.historyError.collectAsStateWithLifecycle()

    // Single-shot navigation events (e.g. session expired).
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collector starts once when the screen enters composition and is
        // cancelled when it leaves; recomposition does not restart it.
        viewModel.navEvents.collect { event ->
            when (event) {
                ChatNav.SessionExpired -> onSessionExpired()
            }
        }
    }

    // Insert a "Today" / "Yesterday" / absolute-date separator before any message that begins
    // a new day. Recomputed only when messages change.
    val zone = remember { ZoneId.systemDefault() }
    // remember compares the messages key with equals, so separators are rebuilt only when the list
    // content changes, not on every recomposition.
    val items = remember(messages) { buildListItems(messages, zone) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // This is kept as a MutableState object rather than a delegated var so the same state can be
    // handed to ChatTopBar. Here it is read to show the sheet and cleared on dismiss.
    val participantsSheetOpen = remember { mutableStateOf(false) }
    var showJumpChip by remember { mutableStateOf(false) }
    // Plain remember keeps the draft only while this composition lives; it is not saved across
    // configuration changes.
    var input by remember { mutableStateOf("") }

    // True when the list is empty or the last visible index is at least totalItemsCount - 2, i.e.
    // the last or second-to-last row is on screen. With 50 items, index 48 counts as bottom and 47
    // does not. derivedStateOf makes readers recompose only when the boolean flips, not on every
    // scroll frame.
    val atBottom by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            if (info.totalItemsCount == 0) true
            else (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 2
        }
    }

    // Auto-follow: on the FIRST batch (initial backfill) jump straight to the bottom; on
    // later new messages, only follow if already near the bottom — otherwise surface a chip.
    var previousSize by remember { mutableIntStateOf(0) }
    // Keyed on item count, separators included. On a first load of 30 items previousSize is 0, so
    // the list jumps to index 29. Going from 30 to 31 while scrolled up shows the chip instead. A
    // shrink only records the new size, and shrinking to 0 makes the next growth count as an
    // initial load again.
    LaunchedEffect(items.size) {
        val isInitialLoad = previousSize == 0
        val grew = items.size > previousSize
        // The size is recorded before branching so the next run compares against this count.
        previousSize = items.size
        if (grew && items.isNotEmpty()) {
            if (isInitialLoad || atBottom) {
                // scrollToItem jumps without animation.
                listState.scrollToItem(items.size - 1)
            } else {
                showJumpChip = true
            }
        }
    }
    LaunchedEffect(atBottom) {
        // The chip clears whenever the bottom is reached, whether by manual scroll, auto-follow or
        // the chip itself.
        if (atBottom) showJumpChip = false
    }

    // Advance the read marker only while the list is scrolled near the bottom.
    LaunchedEffect(atBottom, messages) {
        // Reruns on any change to atBottom or messages, so onReadUpTo can receive the same id
        // repeatedly. Messages with a null id are skipped, and the marker uses the newest message
        // that has one.
        if (atBottom) {
            messages.lastOrNull { it.id != null }?.id?.let { viewModel.onReadUpTo(it) }
        }
    }

    Scaffold(
        topBar = {
            ChatTopBar(
                connectionState = connectionState,
                settings = settings,
                participantsSheetOpen = participantsSheetOpen,
                onlineCount = onlineCount,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The error banner sits above the list only while historyFailed is true; Retry
            // delegates to retryHistory.
            if (historyFailed) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.errorContainer)
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.history_load_failed),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = viewModel::retryHistory) { Text(stringResource(R.string.retry)) }
                }
            }
            // Weight 1f gives the list all height left between the banner and the typing/input
            // area, and the Box lets the chip overlay the list's bottom edge.
            Box(modifier = Modifier.weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // Rows are keyed by each item's key so they keep identity and scroll position
                    // across inserts. LazyColumn rejects duplicate keys, so keys must be unique
                    // across separators and messages.
                    items(items.size, key = { items[it].key }) { index ->
                        when (val item = items[index]) {
                            is ChatListItem.DateSeparator -> DateSeparatorRow(item.date, zone)
                            is ChatListItem.Message -> MessageRow(item.message, zone, viewModel::retryMessage)
                        }
                    }
                }
                if (showJumpChip) {
                    // The click hides the chip at once and then scrolls in the remembered scope,
                    // because scrollToItem suspends and cannot run in the click handler directly.
                    SmallFloatingActionButton(
                        onClick = {
                            showJumpChip = false
                            scope.launch {
                                listState.scrollToItem(items.size - 1)
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(8.dp),
                    ) { Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.new_messages)) }
                }
            }
            // When nobody is typing the indicator still takes 4dp, so the input row shifts less
            // when typing starts.
            TypingIndicator(typing)
            // take() truncates pasted text longer than the limit, and the view model only ever
            // sees the truncated value. onSend sends the text as typed, without trimming, then
            // clears it; whether sending is allowed is decided inside MessageInput.
            MessageInput(
                input = input,
                connectionState = connectionState,
                onValueChange = {
                    input = it.take(ChatViewModel.MAX_MESSAGE_LENGTH)
                    viewModel.onInputChanged(input)
                },
                onSend = {
                    viewModel.sendMessage(input)
                    input = ""
                },
            )
        }
    }

    // The sheet is composed only while the flag is true; dismissing it sets the flag back to
    // false.
    if (participantsSheetOpen.value) {
        ModalBottomSheet(onDismissRequest = { participantsSheetOpen.value = false }) {
            Column(modifier = Modifier.padding(bottom = 32.dp)) {
                Text(
                    stringResource(R.string.participants_title, onlineCount),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                HorizontalDivider()
                // Sorting runs on each recomposition using plain String order, so uppercase
                // aliases sort before lowercase ones.
                participants.sortedBy { it.alias }.forEach { participant ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AliasAvatar(participant.alias)
                        Spacer(Modifier.width(12.dp))
                        Text(participant.alias)
                    }
                }
            }
        }
    }
}

/** A day boundary rendered inline: "Today", "Yesterday", otherwise an absolute date. */
@Composable
private fun DateSeparatorRow(date: LocalDate, zone: ZoneId) {
    // Today is read on each composition, so the Today/Yesterday labels follow the clock only when
    // this row recomposes.
    val today = LocalDate.now(zone)
    // Matching is by date equality. If today is a Wednesday, a Tuesday separator reads Yesterday
    // and a Monday one shows the medium localized date, cached per date by remember.
    val label = when (date) {
        today -> stringResource(R.string.date_today)
        today.minusDays(1) -> stringResource(R.string.date_yesterday)
        else -> remember(date) { date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) }
    }
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Center) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun MessageRow(msg: ChatMessage, zone: ZoneId, onRetry: (String) -> Unit) {
    // This flag controls alignment, bubble color, whether the avatar and alias appear, and whether
    // a status icon is drawn.
    val mine = msg.isMine
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        if (!mine) {
            AliasAvatar(msg.senderAlias)
            Spacer(Modifier.width(8.dp))
        }
        val bubbleColor = if (mine) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.secondaryContainer
        // A bubble is tappable only when it failed and has a clientMessageId; the tap passes that
        // id to onRetry, which is viewModel::retryMessage.
        val failed = msg.status == MessageStatus.FAILED
        val localId = msg.clientMessageId
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(bubbleColor, RoundedCornerShape(12.dp))
                .clickable(enabled = failed && localId != null) { localId?.let { onRetry(it) } }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Alias only above other people's bubbles — own messages are self-evident.
            if (!mine) Text(msg.senderAlias, color = aliasColor(msg.senderAlias), style = MaterialTheme.typography.labelMedium)
            // URLs in the body become tappable links; all other text stays plain.
            Text(linkify(msg.text))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatTime(msg.createdAt, zone),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                if (mine) {
                    Spacer(Modifier.width(4.dp))
                    // Status icons appear only on own messages: clock for sending, check for
                    // delivered, error icon for failed, nothing for NONE.
                    when (msg.status) {
                        MessageStatus.SENDING -> Icon(
                            Icons.Filled.Schedule,
                            stringResource(R.string.message_status_sending),
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        MessageStatus.DELIVERED -> Icon(
                            Icons.Filled.Check,
                            stringResource(R.string.message_status_delivered),
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        MessageStatus.FAILED -> Icon(
                            Icons.Filled.ErrorOutline,
                            stringResource(R.string.message_status_failed),
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                        MessageStatus.NONE -> Unit
                    }
                }
            }
            // For a failed message, the tap-to-retry hint appears below the time row.
            if (failed) {
                Text(
                    stringResource(R.string.message_failed_tap_retry),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun TypingIndicator(users: List<String>) {
    // No users gives null and a spacer; one or two users are named, and three or more get a
    // generic string without names.
    val text = when {
        users.isEmpty() -> null
        users.size == 1 -> stringResource(R.string.typing_one, users[0])
        users.size == 2 -> stringResource(R.string.typing_two, users[0], users[1])
        else -> stringResource(R.string.typing_many)
    }
    if (text != null) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    } else {
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun MessageInput(
    input: String,
    connectionState: ConnectionState,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    // Send needs a CONNECTED state and non-blank text, so whitespace-only input cannot be sent.
    val sendEnabled = connectionState == ConnectionState.CONNECTED && input.isNotBlank()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // At 950 characters the counter shows 950 against the maximum, right-aligned. maxLines = 4
        // makes longer drafts scroll inside the field instead of growing it.
        OutlinedTextField(
            value = input,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text(stringResource(R.string.message_input_hint)) },
            supportingText = if (input.length >= COUNTER_THRESHOLD) {
                { Text(stringResource(R.string.message_counter, input.length, ChatViewModel.MAX_MESSAGE_LENGTH), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End) }
            } else null,
            maxLines = 4,
        )
        IconButton(onClick = onSend, enabled = sendEnabled) {
            Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.send))
        }
    }
}

@Composable
private fun AliasAvatar(alias: String) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(aliasColor(alias), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The avatar shows the alias's first character uppercased, or "?" for an empty alias.
        Text(
            text = alias.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** Stable per-alias color (hue derived from the alias hash). */
private fun aliasColor(alias: String): Color {
    // hashCode can be negative, so the remainder ranges over -359..359 and abs folds it into
    // 0..359. A hash of -725 gives -725 % 360 = -5, which becomes hue 5. String.hashCode is
    // deterministic, so an alias always gets the same hue; saturation and value are fixed.
    val hue = kotlin.math.abs(alias.hashCode() % 360).toFloat()
    return Color.hsv(hue, 0.55f, 0.65f)
}

/** Render http(s) URLs as tappable links. */
@Composable
private fun linkify(text: String): AnnotatedString {
    val linkColor = MaterialTheme.colorScheme.primary
    // The link string is rebuilt only when the text or the theme's primary color changes.
    return remember(text, linkColor) {
        buildAnnotatedString {
            var last = 0
            URL_REGEX.findAll(text).forEach { match ->
                append(text.substring(last, match.range.first))
                withLink(LinkAnnotation.Url(
                    match.value,
                    TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
                )) { append(match.value) }
                last = match.range.last + 1
            }
            append(text.substring(last))
        }
    }
}

/**
 * The time is formatted as a short localized time in the given zone, so the same instant can read
 * differently on devices in other zones or locales.
 */
private fun formatTime(instant: java.time.Instant, zone: ZoneId): String =
    instant.atZone(zone).toLocalTime().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
