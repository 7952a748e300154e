/*
 * Draws a draggable sprite over its parent, with a speech bubble that shows for a set time. The
 * outer Box's onSizeChanged fills parentSize, which starts the intro effect. That effect sets the
 * first position, so nothing is drawn until the parent has been measured. The effects and gesture
 * handlers share position, currentBubble and isIntro: a tap sets a bubble line that the second
 * effect later clears, and a drag moves position inside the parent and snaps it to the nearer side
 * on release.
 */
package com.zalvano.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvano.app.R
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * The intro and each tap pick one entry at random, so the same line can come up twice in a row.
 */
private val SPRITE_LINES = listOf(
    "我在看着你哦~",
    "今天也要忍住呀！",
    "戒断第 N 天，加油！",
    "宿主，别点烟！",
    "积分攒起来换火锅~",
    "喝水喝水，深呼吸~",
    "你的肺在感谢你！",
    "坚持就是胜利！"
)

@Composable
fun FloatingSprite(visible: Boolean, onOpenChat: () -> Unit = {}) {
    // When visible is false nothing below is composed, so neither effect runs its timers.
    if (!visible) return

    val density = LocalDensity.current
    val spriteSize = 56.dp
    val touchSize = 64.dp
    // Stays null until the intro places the sprite, and while it is null neither the sprite nor
    // the bubble is composed.
    var position by remember { mutableStateOf<IntOffset?>(null) }
    var parentSize by remember { mutableStateOf(IntSize.Zero) }
    var currentBubble by remember { mutableStateOf<String?>(null) }
    // True while the sprite sits enlarged in the centre; once false, the intro effect returns
    // early on every later resize.
    var isIntro by remember { mutableStateOf(true) }

    // Intro: show the sprite enlarged in the center, then move it to the right edge.
    LaunchedEffect(parentSize) {
        // Runs again whenever the parent is measured. Zero size means not yet laid out. Once the
        // intro has finished, later resizes keep the user's placement; an intro cancelled by a key
        // change before it finished runs again, or the sprite would stay enlarged in the centre.
        if (parentSize == IntSize.Zero || !isIntro) return@LaunchedEffect

        // For example, 64 dp at density 2.5 gives 160 px, so a 1080 x 2000 parent puts the sprite
        // at (460, 920) first and then, 1800 ms later, at (916, 1160).
        val touchPx = with(density) { touchSize.toPx() }.roundToInt()
        position = IntOffset(
            x = (parentSize.width - touchPx) / 2,
            y = (parentSize.height - touchPx) / 2
        )
        // Setting a line here starts the bubble effect's timer, so the intro bubble clears 2500 ms
        // later.
        currentBubble = SPRITE_LINES.random()
        delay(1800)
        position = IntOffset(
            x = parentSize.width - touchPx - 4,
            y = (parentSize.height * 0.58f).roundToInt()
        )
        isIntro = false
    }

    // The effect is keyed on the text, so a tap that picks a different line restarts the 2500 ms
    // timer. A tap that picks the same line leaves the key unchanged, and the earlier timer keeps
    // running.
    LaunchedEffect(currentBubble) {
        if (currentBubble != null) {
            delay(2500)
            currentBubble = null
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { parentSize = it },
        contentAlignment = Alignment.TopStart
    ) {
        position?.let { pos ->
            val hotSizePx = with(density) { touchSize.toPx() }.roundToInt()
            // Offsets, clamps and snaps all use the unscaled 64 dp touch box, even while the intro
            // scale enlarges the drawing 1.45 times.
            Box(
                modifier = Modifier
                    .offset { pos }
                    .size(touchSize)
                    .scale(if (isIntro) 1.45f else 1f)
                    .pointerInput(Unit) {
                        // A double tap calls onOpenChat and does not change the bubble.
                        detectTapGestures(
                            onTap = { currentBubble = SPRITE_LINES.random() },
                            onDoubleTap = { onOpenChat() }
                        )
                    }
                    .pointerInput(Unit) {
                        detectDragGestures(
                            onDragEnd = {
                                position = position?.let { current ->
                                    val leftEdge = 4
                                    val rightEdge = parentSize.width - hotSizePx - 4
                                    // With width 1080 and a 160 px touch box, x 460 is below 540
                                    // and snaps to 4, while x 600 snaps to 916; y stays as it was
                                    // dropped.
                                    val snappedX = if (current.x < parentSize.width / 2) leftEdge else rightEdge
                                    current.copy(x = snappedX)
                                }
                            }
                        ) { change, drag ->
                            change.consume()
                            position?.let { current ->
                                val maxX = (parentSize.width - hotSizePx).coerceAtLeast(0)
                                val maxY = (parentSize.height - hotSizePx).coerceAtLeast(0)
                                position = IntOffset(
                                    x = (current.x + drag.x.roundToInt()).coerceIn(0, maxX),
                                    y = (current.y + drag.y.roundToInt()).coerceIn(0, maxY)
                                )
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.img_sprite),
                    contentDescription = "系统小精灵",
                    modifier = Modifier
                        .size(spriteSize)
                        .shadow(6.dp, RoundedCornerShape(50))
                )
            }

            // The bubble is placed from pos and does not depend on the sprite Box's layout.
            AnimatedVisibility(
                visible = currentBubble != null,
                modifier = Modifier.offset {
                    // The bubble sits 42 dp above the sprite, clamped to the top edge. x is
                    // clamped so the 150 dp bubble stays inside the right edge.
                    IntOffset(
                        x = pos.x.coerceAtMost(parentSize.width - with(density) { 150.dp.toPx() }.roundToInt()).coerceAtLeast(0),
                        y = (pos.y - with(density) { 42.dp.toPx() }.roundToInt()).coerceAtLeast(0)
                    )
                },
                enter = fadeIn(animationSpec = tween(180)),
                exit = fadeOut(animationSpec = tween(220))
            ) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                    shadowElevation = 4.dp
                ) {
                    Text(
                        text = currentBubble.orEmpty(),
                        modifier = Modifier
                            .width(150.dp)
                            .wrapContentHeight()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
