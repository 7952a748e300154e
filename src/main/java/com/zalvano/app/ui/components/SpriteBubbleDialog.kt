/*
 * Shows a dialog with a message bubble stacked above a sprite image, followed by a confirm button.
 * onClose is passed both as the dialog's dismiss handler and as the button's click handler, so
 * either way of closing runs the same caller code. The message parameter has a default text.
 */
package com.zalvano.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvano.app.R

@Composable
fun SpriteBubbleDialog(
    message: String = "本系统送的，留着吧~将来自有妙用",
    onClose: () -> Unit
) {
    SystemDialog(onDismiss = onClose) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Row children are aligned to the row's bottom edge.
            Row(verticalAlignment = Alignment.Bottom) {
                // With only a zero minimum width and no content, this spacer takes no width, so
                // the bubble starts at the row's edge.
                Spacer(Modifier.widthIn(min = 0.dp))
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    // The text is centered and padded 16dp left and right and 10dp top and bottom,
                    // so it sits inside the 14dp rounded corners.
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Image(
                painter = painterResource(id = R.drawable.img_sprite),
                contentDescription = "系统精灵",
                modifier = Modifier.size(150.dp)
            )
        }
        // This spacer and the button are placed outside the Column, so the Column's center
        // alignment does not apply to them.
        Spacer(Modifier.height(14.dp))
        SysConfirmButton("收下了", onClick = onClose)
    }
}
