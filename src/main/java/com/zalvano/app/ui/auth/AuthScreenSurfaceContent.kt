/*
 * Draws the server address editor: a rounded surface holding a single-line URL field, a hint line
 * and a two-button row. The URL text lives in a MutableState supplied by the caller, so edits go
 * straight into that state, and the view model only receives the text when save is pressed.
 */
package com.zalvano.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AuthScreenSurfaceContent(serverUrl: MutableState<String>, vm: AuthViewModel) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("服务器地址", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            // Each keystroke replaces serverUrl.value exactly as typed, with no trimming or
            // validation here, and the field always shows whatever that state holds.
            OutlinedTextField(
                value = serverUrl.value,
                onValueChange = { serverUrl.value = it },
                label = { Text("URL") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Text(
                "默认为线上服务器；本地联调可填 http://10.0.2.2:3000/（模拟器）或局域网地址",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp),
            )
            Spacer(Modifier.height(16.dp))
            // Both buttons take weight 1f, so they split the row width equally after the 10 dp
            // gap.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    // Closes the server settings panel without saving
                    onClick = { vm.update { it.copy(showServerDialog = false) } },
                    modifier = Modifier.weight(1f),
                ) { Text("取消") }
                // Passes the text held in serverUrl at the moment of the click, and anything done
                // with the dialog afterwards is left to saveServerUrl.
                Button(
                    onClick = { vm.saveServerUrl(serverUrl.value) },
                    modifier = Modifier.weight(1f),
                ) { Text("保存") }
            }
        }
    }
}
