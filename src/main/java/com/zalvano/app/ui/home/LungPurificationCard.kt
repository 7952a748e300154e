/*
 * Renders an animated dashboard card that turns a purification percentage, a day count and a saved
 * amount into a title header with a pulsing status pill, a canvas scene and a two-column stats
 * strip. The percentage is clamped once into a 0–1 value, clean, which picks the status and hint
 * texts, the heartbeat speed and depth, how many bubbles show, the progress ring sweep, the lung
 * palette and how visible the spots are. Three infinite transitions drive the heartbeat, the
 * rising bubbles and the status dot, and their values are read inside the canvas and layer
 * lambdas. The Canvas draws glow, bubbles, ring and lungs in that order, so later layers paint
 * over earlier ones, and drawLung works in its own 420-unit space that the card maps onto the ring
 * centre.
 */
package com.zalvano.app.ui.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvano.app.logic.formatMoney
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun LungPurificationCard(
    percent: Int,
    totalDays: Int,
    totalSaved: Double,
    modifier: Modifier = Modifier,
) {
    // Out-of-range input is clamped before dividing, so 150 gives 1.0 and -5 gives 0.0, and every
    // threshold below sees a value in 0..1.
    val clean = percent.coerceIn(0, 100) / 100f
    val statusText = when {
        clean >= 0.85f -> "净化完成"
        clean >= 0.30f -> "净化进行中"
        else -> "等待净化"
    }
    val hintText = when {
        clean >= 0.85f -> "呼吸自由"
        clean >= 0.60f -> "正在变得清新"
        clean >= 0.30f -> "污染正在减少"
        else -> "污染较重"
    }
    // Cleaner lungs beat faster and swell a little more.
    val beatDuration = (1900 - clean * 700).toInt().coerceAtLeast(500)
    // Peak scale of one beat, from 1.012 at clean 0 to 1.028 at clean 1.
    val lungScaleBase = 1.012f + 0.016f * clean
    val beatTransition = rememberInfiniteTransition(label = "lungBeat")
    // Runs linearly from 0 to 1 once per beatDuration and then jumps back to 0, giving a phase for
    // lungScale to shape.
    val beatT by beatTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(beatDuration, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "beatT",
    )
    // One beat swells over the first 45% of the cycle, shrinks back over the next 15% and rests at
    // 1 for the last 40%; with clean 0.5 (base 1.02), beatT 0.225 gives 1.01 and beatT 0.525 also
    // gives 1.01.
    val lungScale = when {
        beatT < 0.45f -> 1f + (lungScaleBase - 1f) * (beatT / 0.45f)
        beatT < 0.60f -> 1f + (lungScaleBase - 1f) * (1f - (beatT - 0.45f) / 0.15f)
        else -> 1f
    }

    // A shared 8-second phase for all bubbles; each bubble offsets it by its index so they do not
    // rise together.
    val bubbleT by rememberInfiniteTransition(label = "bubbles").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(8000, easing = LinearEasing)),
        label = "bubbleT",
    )
    // Reverse mode makes the dot fade between 0.35 and 1 and back, 1.4 s each way.
    val dotAlpha by rememberInfiniteTransition(label = "statusDot").animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1400, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
        label = "dotAlpha",
    )

    // The same shape is handed to the Surface border and the Column background so the gradient
    // corners match the outline.
    val shape = RoundedCornerShape(22.dp)
    // The Surface is transparent so the Column's gradient is what shows; the Surface only supplies
    // the rounded outline.
    Surface(
        modifier = modifier, shape = shape, color = Color.Transparent,
        border = BorderStroke(1.dp, Color(0xFF54E0B5).copy(alpha = 0.42f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(brush = Brush.horizontalGradient(listOf(Color(0xFF020706), Color(0xFF174A39))), shape = shape)
                .padding(horizontal = 16.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    Text("BREATHE BETTER", color = Color(0xFF52E59A), fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.4.sp)
                    Text("肺部净化", color = Color(0xFFEEFCF5), fontSize = 19.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp)
                }
                Row(
                    modifier = Modifier
                        .border(BorderStroke(1.dp, Color(0xFFA6FFD3).copy(alpha = 0.28f)), RoundedCornerShape(50))
                        .background(Color(0xFF79E9B1).copy(alpha = 0.08f), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The animated alpha is read inside the graphicsLayer block, so its value is
                    // picked up when the layer is applied.
                    Box(Modifier.size(6.dp).graphicsLayer { alpha = dotAlpha }.background(Color(0xFF52E59A), CircleShape))
                    Text(statusText, color = Color(0xFFB9FFD8), fontSize = 10.sp)
                }
            }

            // Fixed-height stack: the canvas fills it and the percentage column is overlaid at the
            // top end.
            Box(Modifier.fillMaxWidth().height(196.dp)) {
                Canvas(Modifier.fillMaxSize()) {
                    val w = size.width; val h = size.height
                    // The scene centre sits left of the middle, leaving room for the percentage
                    // text overlaid at the top right.
                    val cx = w * 0.44f; val cy = h * 0.52f
                    // Circular sizes use the shorter side so the glow and ring fit either
                    // orientation.
                    val s = min(w, h)

                    drawCircle(brush = Brush.radialGradient(listOf(Color(0xFF3CE395).copy(alpha = 0.16f), Color(0xFF3CE395).copy(alpha = 0.04f), Color.Transparent), center = Offset(cx, cy), radius = s * 0.52f), radius = s * 0.52f, center = Offset(cx, cy))

                    // Seeds hold left x and start height as fractions of the canvas, a radius
                    // fraction of width and a sideways drift fraction.
                    val bubbleSeeds = listOf(
                        BubbleSeed(0.12f, 0.60f, 0.055f, -0.10f, 7.8f), BubbleSeed(0.25f, 0.74f, 0.034f, 0.09f, 6.7f),
                        BubbleSeed(0.40f, 0.64f, 0.046f, -0.06f, 8.9f), BubbleSeed(0.56f, 0.78f, 0.028f, 0.10f, 6.1f),
                        BubbleSeed(0.72f, 0.57f, 0.052f, -0.08f, 8.4f), BubbleSeed(0.84f, 0.70f, 0.037f, 0.06f, 7.2f),
                        BubbleSeed(0.19f, 0.38f, 0.025f, 0.07f, 6.4f), BubbleSeed(0.65f, 0.35f, 0.025f, -0.08f, 7.7f),
                        BubbleSeed(0.91f, 0.44f, 0.022f, -0.05f, 6.8f),
                    )
                    // More bubbles appear as the purification level rises.
                    bubbleSeeds.forEachIndexed { index, seed ->
                        if (clean > index / bubbleSeeds.size.toFloat() - 0.08f) {
                            // Bubble i only draws when clean exceeds i/9 − 0.08, so index 0 always
                            // shows, index 4 needs clean above 0.364 and index 8 above 0.809; the
                            // 0.113 phase offset per index staggers them, and % 1f wraps the sum
                            // back into 0..1.
                            val start = ((bubbleT + index * 0.113f) % 1f)
                            // Squaring the phase makes each bubble start slowly and speed up as it
                            // rises, and it also drives the growth and drift.
                            val head = start * start
                            val x = seed.left * w + seed.drift * w * head
                            val bubbleTravel = 1.05f * h
                            // Travel of 1.05 h carries every bubble past the top: a seed with
                            // bottom 0.60 starts at 0.40 h and ends at −0.65 h.
                            val y = h - seed.bottom * h - bubbleTravel * head
                            // Fade in to 0.90 over the first 14% of the phase, then a slow fall to
                            // about 0.67 at 0.72, then a fade from 0.62 to 0 at the end; at start
                            // 0.07 the alpha is 0.45.
                            val alpha = when { start < 0.14f -> (start / 0.14f) * 0.90f; start < 0.72f -> 0.90f - ((start - 0.14f) * 0.39f); else -> ((1f - start) / 0.28f) * 0.62f }
                            // Radius grows from 0.65 to 1.10 times the seed's base size as head
                            // goes from 0 to 1.
                            val radius = seed.size * w * (0.65f + head * 0.45f)
                            drawCircle(brush = Brush.radialGradient(listOf(Color.White.copy(alpha = 0.90f), Color(0xFF6FFFB4).copy(alpha = 0.50f), Color(0xFF35C182).copy(alpha = 0.12f), Color.Transparent), center = Offset(x, y), radius = radius), radius = radius, center = Offset(x, y), alpha = alpha)
                            // A thin rim over the gradient fill, sharing its alpha so both fade
                            // together.
                            drawCircle(color = Color(0xFFA8FFD6).copy(alpha = 0.85f), radius = radius, center = Offset(x, y), alpha = alpha, style = Stroke(width = 1.dp.toPx() * 0.6f))
                        }
                    }

                    // The ring at 0.40 s lies inside the 0.52 s glow and shares its centre.
                    val ringR = s * 0.40f; val ringStroke = 2.2.dp.toPx()
                    val ringTL = Offset(cx - ringR, cy - ringR); val ringSize = Size(ringR * 2, ringR * 2)
                    // Compose angles run clockwise from 3 o'clock, so −90° starts the faint full
                    // track and the progress arc at 12 o'clock.
                    drawArc(color = Color(0xFFA9FFD7).copy(alpha = 0.13f), startAngle = -90f, sweepAngle = 360f, useCenter = false, topLeft = ringTL, size = ringSize, style = Stroke(width = ringStroke, cap = StrokeCap.Round))
                    // Progress sweep, e.g. clean 0.5 gives 180°, filling to 6 o'clock.
                    val sweep = clean * 360f
                    // At 0% nothing is drawn, so a round cap does not leave a dot at the top of
                    // the ring.
                    if (clean > 0f) {
                        // A wider translucent copy under the solid arc acts as a glow.
                        drawArc(color = Color(0xFF67EDA5).copy(alpha = 0.30f), startAngle = -90f, sweepAngle = sweep, useCenter = false, topLeft = ringTL, size = ringSize, style = Stroke(width = ringStroke * 2.6f, cap = StrokeCap.Round))
                        drawArc(color = Color(0xFF67EDA5), startAngle = -90f, sweepAngle = sweep, useCenter = false, topLeft = ringTL, size = ringSize, style = Stroke(width = ringStroke, cap = StrokeCap.Round))
                        // The knob sits at the arc's end; with y growing downward, clean 0.25
                        // gives a 90° sweep, angle 0, and the point (cx + ringR, cy).
                        val endAngle = Math.toRadians((-90f + sweep).toDouble())
                        val endX = cx + ringR * cos(endAngle).toFloat(); val endY = cy + ringR * sin(endAngle).toFloat()
                        drawCircle(color = Color(0xFF67EDA5).copy(alpha = 0.45f), radius = 4.5.dp.toPx(), center = Offset(endX, endY))
                        drawCircle(color = Color(0xFFD1FFE2), radius = 2.8.dp.toPx(), center = Offset(endX, endY))
                    }

                    // The lung art is drawn in a 420-unit design space and scaled to fit.
                    val lungScaleFactor = (s * 0.62f) / 420f
                    // The net offset is 18 design units below cy. This point stays fixed while the
                    // lung is scaled, and the design point (210, 280) is moved onto it, so the
                    // art's centre (210, 262) lands on the ring centre.
                    val lungCY = cy - 262f * lungScaleFactor + 280f * lungScaleFactor
                    // The heartbeat multiplies the fit scale, so the beat swells the lungs about
                    // the fixed pivot without moving them.
                    val totalScale = lungScaleFactor * lungScale
                    // drawLung's coordinates, including its stroke widths and spot radii, are in
                    // design units and scale with the lungs.
                    withTransform({ scale(totalScale, totalScale, pivot = Offset(cx, lungCY)); translate(cx - 210f, lungCY - 280f) }) {
                        drawLung(clean)
                    }
                }

                Column(Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 2.dp), horizontalAlignment = Alignment.End) {
                    // Shows the clamped value, so a percent of 150 reads 100%.
                    Text("${(clean * 100).toInt()}%", color = Color(0xFFB9FFD8), fontSize = 34.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp)
                    Text("空气净化度", color = Color(0xFF83AAA0), fontSize = 9.sp, modifier = Modifier.padding(top = 3.dp))
                }
            }

            Row(Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 12.dp).border(BorderStroke(1.dp, Color(0xFFB1FFD7).copy(alpha = 0.14f)), RoundedCornerShape(14.dp)).background(Color(0xFF010C09).copy(alpha = 0.6f), RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Weights 1 and 1.15 split the row width, giving the money column slightly more
                // room than the day column.
                PurificationStat(label = "累计戒断天数", value = totalDays.toString(), unit = "天", note = hintText, modifier = Modifier.weight(1f))
                Box(Modifier.width(1.dp).height(34.dp).background(Color(0xFFB1FFD7).copy(alpha = 0.12f)))
                // An empty unit makes PurificationStat skip the unit text, so the formatted amount
                // stands alone.
                PurificationStat(label = "累计节省金额", value = formatMoney(totalSaved), unit = "", note = "每一天，都是给未来的储蓄", modifier = Modifier.weight(1.15f).padding(start = 14.dp))
            }
        }
    }
}

@Composable
private fun PurificationStat(label: String, value: String, unit: String, note: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = Color(0xFF7CA99A), fontSize = 10.sp)
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            Text(value, color = Color(0xFFD7FFE8), fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)
            // Bottom alignment lines the small unit up with the base of the large value.
            if (unit.isNotEmpty()) Text(unit, color = Color(0xFF71D99E), fontSize = 10.sp, modifier = Modifier.padding(start = 3.dp, bottom = 2.dp))
        }
        Text(note, color = Color(0xFF547D70), fontSize = 9.sp, modifier = Modifier.padding(top = 1.dp))
    }
}

private data class BubbleSeed(val left: Float, val bottom: Float, val size: Float, val drift: Float, val speed: Float)

/**
 * Draws in a 420-unit design space; the caller's transform places and scales it, and the lungs are
 * centred on x = 210.
 */
private fun DrawScope.drawLung(clean: Float) {
    /**
     * Only a fully clean value (percent 100) gets the four-colour gradient; above 0.72 a lighter
     * palette is used, otherwise the darkest.
     */
    val bodyColors = when { clean >= 1f -> listOf(Color(0xFFD0FFDC), Color(0xFF65E899), Color(0xFF36BB7B), Color(0xFFC96E75)); clean > 0.72f -> listOf(Color(0xFFBAFFD7), Color(0xFF50D996), Color(0xFF198E69)); else -> listOf(Color(0xFF76E0A1), Color(0xFF2CA879), Color(0xFF12634F)) }
    /**
     * Two closed lobes mirror each other around x = 210 and both close at (210, 211), so they meet
     * under the trachea.
     */
    val body = Path().apply {
        moveTo(203f, 144f); cubicTo(164f, 113f, 93f, 103f, 60f, 159f); cubicTo(29f, 212f, 41f, 333f, 83f, 389f); cubicTo(107f, 420f, 150f, 411f, 172f, 377f); cubicTo(193f, 344f, 202f, 279f, 210f, 211f); close()
        moveTo(217f, 144f); cubicTo(256f, 112f, 328f, 103f, 360f, 160f); cubicTo(391f, 214f, 378f, 333f, 337f, 389f); cubicTo(313f, 421f, 270f, 410f, 248f, 376f); cubicTo(227f, 342f, 218f, 278f, 210f, 211f); close()
    }
    drawPath(path = body, brush = Brush.linearGradient(bodyColors), alpha = 0.96f)
    // Pollution spots fade out as the lungs get cleaner.
    val spotAlpha = (1f - clean * 0.93f) * 0.86f
    /**
     * Alpha falls from 0.86 at clean 0 to about 0.06 at clean 1, so spots stay faintly visible
     * even at 100%.
     */
    if (spotAlpha > 0.02f) {
        // The radius list is indexed by the centre's position, so both lists must keep the same
        // length of 12 or the lookup fails.
        listOf(91f to 213f, 134f to 177f, 164f to 281f, 100f to 320f, 175f to 345f, 326f to 206f, 285f to 174f, 262f to 286f, 322f to 323f, 286f to 355f, 78f to 267f, 345f to 263f).forEachIndexed { i, (x, y) -> drawCircle(color = Color(0xFF193F3B), radius = listOf(12f, 8f, 13f, 7f, 10f, 13f, 8f, 11f, 7f, 10f, 5f, 5f)[i], center = Offset(x, y), alpha = spotAlpha) }
    }
    /**
     * A nearly straight stroke down the middle, from (210, 112) to (210, 259), drawn over the
     * lobes and spots.
     */
    val trachea = Path().apply { moveTo(210f, 112f); cubicTo(206f, 156f, 210f, 211f, 210f, 259f) }
    drawPath(path = trachea, color = Color(0xFFD5FFE7).copy(alpha = 0.82f), style = Stroke(width = 10f, cap = StrokeCap.Round))
    /**
     * Four branches, two to the left and two to the right of the trachea, each starting near x =
     * 210.
     */
    val bronchi = Path().apply { moveTo(209f, 172f); cubicTo(179f, 186f, 151f, 205f, 126f, 234f); moveTo(211f, 190f); cubicTo(177f, 219f, 159f, 252f, 143f, 286f); moveTo(211f, 165f); cubicTo(237f, 184f, 265f, 206f, 290f, 235f); moveTo(210f, 191f); cubicTo(242f, 220f, 259f, 253f, 276f, 286f) }
    drawPath(path = bronchi, color = Color(0xFFB9F8D2).copy(alpha = 0.67f), style = Stroke(width = 4f, cap = StrokeCap.Round))
    /**
     * A wide stroke rising from the trachea top to (220, 33), above the lungs.
     */
    val mist = Path().apply { moveTo(207f, 116f); cubicTo(204f, 83f, 202f, 56f, 220f, 33f) }
    drawPath(path = mist, color = Color(0xFFA8FFD2).copy(alpha = 0.9f), style = Stroke(width = 12f, cap = StrokeCap.Round))
    /**
     * A round cap at (210, 110) covers the join between the trachea and the mist stroke.
     */
    drawCircle(color = Color(0xFFC9FFE0), radius = 13f, center = Offset(210f, 110f))
}
