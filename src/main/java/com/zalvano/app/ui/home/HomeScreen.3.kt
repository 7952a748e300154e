/*
 * Provides home-screen building blocks: a helper that lays out two caller-supplied composable
 * slots vertically, and a private clickable, bordered button coloured from the theme's danger and
 * border colours. Two flags choose between a neutral, a tinted-danger and a solid-danger look.
 */
package com.zalvano.app.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvano.app.ui.theme.sysBorder
import com.zalvano.app.ui.theme.sysDanger

// Stacks two buttons in a full-width column.
@Composable
internal fun buttonsRow(
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Slots render in argument order, first on top, 10 dp apart; the column sets no height, so
        // each slot sizes itself.
        first()
        second()
    }
}

// A craving button drawn in a surface with a border and a centred label.
// "filled" takes precedence over "danger" for the container and text colours.
@Composable
private fun CravingButton(
    text: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    filled: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val container = if (filled) {
        sysDanger
    } else if (danger) {
        // Tinted at 16% alpha, so the backdrop shows through the fill.
        sysDanger.copy(alpha = 0.16f)
    } else {
        sysBorder.copy(alpha = 0.16f)
    }
    // Either flag turns the border to the danger colour, so with danger=false and filled=true the
    // button gets a solid danger fill, a danger border and white text.
    val stroke = BorderStroke(1.dp, if (danger || filled) sysDanger else sysBorder)
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = container,
        border = stroke,
    ) {
        // The Box fills the Surface so the label stays centred at whatever size the caller's
        // modifier gives.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Labels are capped at two lines, so longer text is cut off.
            Text(
                text = text,
                color = if (filled) Color.White else if (danger) sysDanger else sysBorder,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
                maxLines = 2,
            )
        }
    }
}
