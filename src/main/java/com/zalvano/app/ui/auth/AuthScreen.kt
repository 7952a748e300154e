/*
 * Renders the sign-in and sign-up form as a pure view of the AuthViewModel ui state. Every field
 * edit and button goes back through vm.update, vm.sendCode or vm.submit, and the screen redraws
 * from the new state. The mode string decides which fields show, and the profile inputs appear
 * only for "register". Two overlays hang off the same state: a server-address dialog driven by
 * showServerDialog with a local draft, and an activation dialog shown whenever activation is
 * non-null. onAuthed is never called here directly; it is handed to submit and to the activation
 * dialog content.
 */
package com.zalvano.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvano.app.ZalvanoApplication
import com.zalvano.app.data.model.SMOKE_FREQUENCY_OPTIONS
import com.zalvano.app.ui.components.ErrorBar
import com.zalvano.app.ui.components.SystemDialog

/** 登录 / 注册页：邮箱 + 验证码；注册时额外填写抽烟档案。 */
@Composable
fun AuthScreen(onAuthed: () -> Unit) {
    // The cast throws if the application object is any other class; its repository is what
    // AuthFactory builds the view model around.
    val app = LocalContext.current.applicationContext as ZalvanoApplication
    // viewModel() returns the same AuthViewModel for this owner across recompositions and
    // configuration changes, so the factory only runs when none exists yet.
    val vm: AuthViewModel = viewModel(factory = AuthFactory(app.repository))
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value, so
    // state changed in the background shows up on return.
    val ui by vm.ui.collectAsStateWithLifecycle()
    // Any mode other than the exact string "register", including an empty or unknown one, is
    // treated as login.
    val register = ui.mode == "register"
    // 服务器面板的编辑草稿：每次打开时重置为当前地址
    val serverUrl = remember { mutableStateOf("") }
    // Keyed on the flag, the effect runs on both open and close, but only the open edge copies the
    // saved address in, so edits left in a dismissed dialog do not reach the next open.
    LaunchedEffect(ui.showServerDialog) { if (ui.showServerDialog) serverUrl.value = ui.serverUrl }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Text("戒个什么系统", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("每天签到，戒烟攒钱", style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
        Spacer(Modifier.height(24.dp))

        // 模式切换
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The selected flag is derived from the same register value, so exactly one of the two
            // mode buttons is filled at any time.
            ChoiceButton("登录", !register, Modifier.weight(1f).testTag("mode_login")) { vm.update { it.copy(mode = "login") } }
            ChoiceButton("注册", register, Modifier.weight(1f).testTag("mode_register")) { vm.update { it.copy(mode = "register") } }
        }
        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value = ui.email, onValueChange = { v -> vm.update { it.copy(email = v) } },
            label = { Text("邮箱") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = ui.code, onValueChange = { v -> vm.update { it.copy(code = v) } },
                label = { Text("验证码") }, singleLine = true, modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Spacer(Modifier.padding(start = 10.dp))
            // Sending is blocked while a request is in flight or the countdown is above zero; for
            // example countdown 45 shows "45s" on a disabled button, and at 0 or below the normal
            // label returns.
            OutlinedButton(onClick = vm::sendCode, enabled = !ui.busy && ui.countdown <= 0) {
                Text(if (ui.countdown > 0) "${ui.countdown}s" else "发送验证码")
            }
        }
        // Shown only when the state carries a devCode, the same value AppTest reads from sendCode
        // to complete a registration.
        ui.devCode?.let {
            Text("开发验证码：$it", color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        }

        // The profile fields are composed only in register mode, but the mode buttons copy nothing
        // except mode, so values typed here survive a switch to login and back.
        if (register) {
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("性别")
                ChoiceButton("男", ui.gender == "male", Modifier.weight(1f)) { vm.update { it.copy(gender = "male") } }
                ChoiceButton("女", ui.gender == "female", Modifier.weight(1f)) { vm.update { it.copy(gender = "female") } }
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Age, smoke years and daily cost are kept as raw strings; the keyboard types only
                // hint at the input and do not stop other characters being pasted.
                OutlinedTextField(
                    value = ui.age, onValueChange = { v -> vm.update { it.copy(age = v) } },
                    label = { Text("年龄") }, singleLine = true, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(
                    value = ui.smokeYears, onValueChange = { v -> vm.update { it.copy(smokeYears = v) } },
                    label = { Text("烟龄(年)") }, singleLine = true, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
            Text("抽烟频率", modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp))
            // 每行 3 个选项，存 key 显示 label
            SMOKE_FREQUENCY_OPTIONS.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each option destructures into a stored key and a shown label; selection
                    // compares against the key, so a label can change without affecting stored
                    // values.
                    row.forEach { (key, label) ->
                        ChoiceButton(label, ui.frequency == key, Modifier.weight(1f)) { vm.update { it.copy(frequency = key) } }
                    }
                    // Pads a short last row with weighted spacers: 7 options chunk into rows of 3,
                    // 3 and 1, and the last row gets 2 spacers so its single button stays one
                    // third wide instead of stretching.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            OutlinedTextField(
                value = ui.dailyCost, onValueChange = { v -> vm.update { it.copy(dailyCost = v) } },
                label = { Text("单日抽烟成本(元)") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }

        Spacer(Modifier.height(12.dp))
        // The bar shows whatever error the view model holds, and dismissal is routed back through
        // dismissError rather than cleared locally.
        ErrorBar(ui.error, vm::dismissError)
        Spacer(Modifier.height(8.dp))
        // Disabled while busy so a second tap cannot start another submit before the first
        // finishes; the label follows the same flag, then the mode.
        Button(
            onClick = { vm.submit(onAuthed) }, enabled = !ui.busy,
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("submit"),
        ) { Text(if (ui.busy) "处理中…" else if (register) "注册并激活" else "登录") }
        TextButton(onClick = { vm.update { it.copy(showServerDialog = true) } }) { Text("服务器设置") }
        Spacer(Modifier.height(24.dp))
    }

    if (ui.showServerDialog) {
        // A back press or outside tap only flips the flag off; the draft is handed to the dialog
        // content together with vm and is overwritten on the next open.
        Dialog(onDismissRequest = { vm.update { it.copy(showServerDialog = false) } }) {
            AuthScreenSurfaceContent(serverUrl, vm)
        }
    }
    // 激活弹窗只能点确认关闭
    ui.activation?.let { resp ->
        SystemDialog(onDismiss = {}) { AuthScreenDialogContent(resp, vm, onAuthed) }
    }
}

/** 选中为实心按钮，未选中为描边按钮。 */
@Composable
private fun ChoiceButton(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Both variants share this padding and the one-line text, so a button keeps its size when it
    // toggles between filled and outlined.
    val pad = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    if (selected) Button(onClick = onClick, modifier = modifier, contentPadding = pad) { Text(text, maxLines = 1) }
    else OutlinedButton(onClick = onClick, modifier = modifier, contentPadding = pad) { Text(text, maxLines = 1) }
}
