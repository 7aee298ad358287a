/*
 * Shows the onboarding flow that takes a user from sign-up to approval, with one screen per access
 * state. The AccessState passed in picks which step is drawn. The view model's state supplies the
 * typed e-mail, a busy flag and an optional error message. Buttons and the keyboard action call
 * register, check or resendMail on the view model, and the caller is expected to feed the
 * resulting access changes back in. An update banner can sit above the steps. The private helpers
 * at the end give the steps a shared layout and text styles.
 */
package it.veltera.camper.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import it.veltera.camper.R
import it.veltera.camper.access.AccessState
import it.veltera.camper.ui.theme.VelteraColors
import it.veltera.camper.ui.update.UpdateBanner
import it.veltera.camper.update.UpdateState

@Composable
fun OnboardingScreen(
    access: AccessState,
    viewModel: OnboardingViewModel,
    update: UpdateState,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and
    // reading through the delegate recomposes the screen on every change to email, isLoading or
    // error.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Version, deren Update-Hinweis weggeklickt wurde.
    var dismissedUpdate by rememberSaveable { mutableStateOf<String?>(null) }

    // verticalScroll comes before padding, so the padding is part of the scrolled content and does
    // not stay fixed at the edges.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
    ) {
        // The banner shows only for an available update whose version has not been dismissed. For
        // example, after dismissing "1.4" it stays hidden until the update state reports a
        // different versionName.
        if (update is UpdateState.Available && update.versionName != dismissedUpdate) {
            UpdateBanner(
                update,
                { dismissedUpdate = update.versionName },
                Modifier.padding(bottom = 24.dp),
            )
        }

        Image(
            painter = painterResource(R.drawable.logo_mark),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
        )
        Spacer(Modifier.height(24.dp))
        Text(
            "// camper",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))

        // contentKey uses the state's class, so the fade runs only when the kind of state changes.
        // Two AwaitingConfirmation values with different e-mails swap in place. The content reads
        // shown rather than access, so the outgoing screen keeps its own data while it fades out.
        AnimatedContent(
            targetState = access,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "access",
            contentKey = { it::class },
        ) { shown ->
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                when (shown) {
                    AccessState.Loading -> {
                        Text(
                            "Einen Moment …",
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        CircularProgressIndicator()
                    }

                    AccessState.NotRegistered -> {
                        Text("Wo ist der Camper?", style = MaterialTheme.typography.headlineMedium)
                        Steps(current = 1)
                        Body(
                            "Hier siehst du, wo der Camper gerade steht oder fährt und " +
                                "wo er unterwegs war. Melde dich mit deiner E-Mail-Adresse an. Du " +
                                "bekommst einen Link zum Bestätigen, danach schaltet Jonas dich frei.",
                        )
                        // The field is bound to the view model's email, and every keystroke goes
                        // through changeEmail. What is displayed is therefore always what the view
                        // model holds.
                        OutlinedTextField(
                            value = state.email,
                            onValueChange = viewModel::changeEmail,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Deine E-Mail-Adresse") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Send,
                            ),
                            keyboardActions = KeyboardActions(
                                onSend = {
                                    if (!state.isLoading && state.email.contains('@')) viewModel.register()
                                },
                            ),
                            singleLine = true,
                        )
                        // The only address check here is the presence of '@'. MainButton also
                        // disables the button while a request is busy.
                        MainButton(
                            label = "Anmelden",
                            busy = state.isLoading,
                            onClick = viewModel::register,
                            enabled = state.email.contains('@'),
                        )
                    }

                    is AccessState.AwaitingConfirmation -> {
                        Text(
                            "Schau in dein Postfach",
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        // Steps is given the step number directly, so its range of 1 to 3 is kept
                        // by these call sites.
                        Steps(current = 2)
                        Body(
                            "Wir haben einen Link an ${shown.email} geschickt. Öffne ihn und " +
                                "bestätige deine Adresse, dann geht es hier weiter.",
                        )
                        Hint("Keine Mail da? Schau auch im Spam-Ordner nach.")
                        // The arguments are passed by position as label, busy and onClick, and
                        // enabled keeps its default of true.
                        MainButton("Ich habe bestätigt", state.isLoading, viewModel::check)
                        // The resend link is disabled during any pending request, the same way
                        // MainButton is disabled while busy.
                        TextButton(
                            onClick = viewModel::resendMail,
                            enabled = !state.isLoading,
                        ) { Text("Mail erneut senden") }
                    }

                    is AccessState.AwaitingApproval -> {
                        Text("Fast geschafft", style = MaterialTheme.typography.headlineMedium)
                        Steps(current = 3)
                        Body(
                            "Danke, deine Adresse ${shown.email} ist bestätigt. Jetzt muss " +
                                "Jonas dich nur noch freischalten.",
                        )
                        Hint(
                            "Du musst nichts tun: Die App merkt die Freischaltung von selbst, " +
                                "wenn du sie das nächste Mal öffnest.",
                        )
                        MainButton("Jetzt prüfen", state.isLoading, viewModel::check)
                    }

                    AccessState.Revoked -> {
                        Text("Zugang beendet", style = MaterialTheme.typography.headlineMedium)
                        Body(
                            "Dein Zugang wurde entzogen, die Daten auf diesem Handy sind " +
                                "gelöscht.",
                        )
                        Hint(
                            "Wenn du denkst, das ist ein Versehen, melde dich bei Jonas. " +
                                "Schaltet er dich wieder frei, geht es beim nächsten Öffnen der " +
                                "App von selbst weiter.",
                        )
                        // Here a plain text button runs the check instead of MainButton, so no
                        // spinner appears. The button is only disabled while busy.
                        TextButton(
                            onClick = viewModel::check,
                            enabled = !state.isLoading,
                        ) { Text("Nochmal prüfen") }
                    }

                    // Approved draws no step content, but an error set in the state is still shown
                    // below.
                    AccessState.Approved -> Unit
                }

                // The error sits inside the animated column, so it appears under whichever step is
                // showing and fades together with it.
                state.error?.let { ErrorBox(it) }
            }
        }
    }
}

/**
 * Fortschrittsbalken über die drei Schritte bis zur Freischaltung, darunter der aktuelle Schritt.
 */
@Composable
private fun Steps(current: Int) {
    // The list size sets both the number of bars and the "of N" total in the caption.
    val steps = listOf("Anmelden", "Mail bestätigen", "Freischaltung")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            steps.forEachIndexed { index, _ ->
                val i = index + 1
                // Steps before the current one use the online color, the current step uses
                // primary, and later steps use outlineVariant. With current = 2, the bars are
                // online, primary, outlineVariant.
                val color = when {
                    i < current -> VelteraColors.online
                    i == current -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.outlineVariant
                }
                // With weight 1f on each bar, they share the row width equally.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(4.dp)
                        .background(color, CircleShape),
                )
            }
        }
        // steps[current - 1] throws if current is outside 1..3. With current = 3 the caption reads
        // "Schritt 3 von 3 · Freischaltung".
        Text(
            "Schritt $current von ${steps.size} · ${steps[current - 1]}",
            style = MaterialTheme.typography.labelSmall,
            color = VelteraColors.textSubtle,
        )
    }
}

@Composable
private fun Body(text: String) {
    // Main explanatory text for a step, shown in the body style and a muted surface color.
    Text(text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Hint(text: String) {
    // Secondary note in small type with the subtle text color, so it reads as less important than
    // Body.
    Text(text, style = MaterialTheme.typography.bodySmall, color = VelteraColors.textSubtle)
}

@Composable
private fun MainButton(
    label: String,
    busy: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // The button is enabled only when the caller allows it and no request is busy, which blocks
    // repeated taps while one is pending.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled && !busy,
    ) {
        // While busy, a small spinner replaces the label, and the fixed 52dp height keeps the
        // button from changing size.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(label)
        }
    }
}

@Composable
private fun ErrorBox(text: String) {
    // The error panel uses the error container color with a border of the error color at 40%
    // opacity, and the text is centered.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        border = BorderStroke(1.dp, VelteraColors.error.copy(alpha = 0.4f)),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
