/*
 * Draws lung illustrations on Compose canvases: a fixed side-by-side comparison and a timed
 * cigarette-burn animation. Both draw their lungs through drawLung, which fills and outlines one
 * closed curved shape inside a given box. The animation reads everything from one
 * elapsed-millisecond value. Up to 6000 ms the lung darkens, the cigarette shortens and particles
 * fly toward the lung; after that, ash falls.
 */
package com.zalvano.app.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

// 对比图：左为正常肺，右为吸烟病变肺，病变肺带深色斑点
@Composable
private fun LungCompare() {
    val norm1 = Color(0xFFF2A0A8); val norm2 = Color(0xFFD97880)
    val dis1  = Color(0xFF4A3A40); val dis2  = Color(0xFF2E2226)
    val spot = Color(0xFF171114)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(110.dp)
    ) {
        val w = size.width; val h = size.height

        // Each lung box is 30% of the canvas width, so the left lung spans 0.08w to 0.38w and the
        // right lung spans 0.62w to 0.92w.
        val lungW = w * 0.30f; val lungH = h * 0.78f
        val top = h * 0.05f
        // 正常肺（左）
        drawLung(Offset(w * 0.08f, top), lungW, lungH, norm1, norm2)
        // 病变肺（右）
        drawLung(Offset(w * 0.62f, top), lungW, lungH, dis1, dis2)

        // 病变肺上的深色斑点，半径随序号递增
        val spotOffsets = listOf(
            Offset(0.68f * w, 0.36f * h), Offset(0.78f * w, 0.48f * h), Offset(0.72f * w, 0.58f * h),
            Offset(0.83f * w, 0.32f * h), Offset(0.75f * w, 0.24f * h)
        )
        spotOffsets.forEachIndexed { idx, poss ->
            val sr = lungW * (0.07f + idx * 0.015f)
            drawCircle(spot, sr, Offset(poss.x, poss.y))
        }

        // 中轴分割线
        val mid = w * 0.5f
        // The divider runs only from top (0.05h) down to 0.27h.
        drawLine(norm2, Offset(mid, top), Offset(mid, top + h * 0.22f), strokeWidth = 3.dp.toPx())

        // 底部文字标签（原生 Canvas）
        val bottomY = h * 0.97f
        // The text x positions 0.23w and 0.77w are the centres of the two lung boxes (0.08 + 0.15
        // and 0.62 + 0.15), and textSize scales with lung width.
        drawContext.canvas.nativeCanvas.drawText(
            "正常肺部", w * 0.23f, bottomY,
            android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#8A5A60"); textSize = lungW * 0.22f
                textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true
            }
        )
        drawContext.canvas.nativeCanvas.drawText(
            "吸烟病变肺部", w * 0.77f, bottomY,
            android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#F87171")
                textSize = lungW * 0.22f
                textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true
            }
        )
    }
}

// 香烟燃烧动画：烟雾粒子飞向肺部，肺随燃烧进度变黑，燃尽后烟灰掉落
@Composable
private fun CigBurnLung(modifier: Modifier = Modifier) {
    val elapsed = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The target value and the duration are both 7500 with linear easing, so elapsed.value
        // equals the milliseconds since the effect started.
        elapsed.animateTo(7500f, tween(7500, easing = LinearEasing))
    }

    Canvas(modifier = modifier) {
        val e = elapsed.value
        // Burn progress reaches 1 at 6000 ms; for example, e = 3000 gives t = 0.5, and later
        // values clamp to 1.
        val t = (e / 6000f).coerceIn(0f, 1f)
        val w = size.width
        val h = size.height

        val hl = lerp(Color(0xFFF7C8C8), Color(0xFF333333), t)
        val hs = lerp(Color(0xFFE8AAAA), Color(0xFF1A1A1A), t)
        drawLung(Offset(w*0.56f, h*0.12f), w*0.40f, h*0.74f, hl, hs)

        val cY = h*0.46f; val cH = h*0.085f; val cX = w*0.04f; val fW = w*0.10f
        drawRoundRect(Color(0xFFE6A23C), Offset(cX, cY), Size(fW, cH),
            cornerRadius = CornerRadius(cH * 0.2f))
        // The unburned paper shrinks linearly from 0.24w to 0, for example 0.12w at t = 0.5, and
        // is skipped once it is under 1 px.
        val eW = w*0.24f*(1f-t)
        if (eW > 1f) {
            drawRoundRect(Color(0xFFF8F0DC), Offset(cX+fW, cY), Size(eW, cH),
                cornerRadius = CornerRadius(1f))
        }
        // ec is the burning end, where the ember and the particle source sit.
        val ec = cX+fW+eW
        val ftW = w*0.018f
        if (t < 1f) {
            drawRoundRect(Color(0xFFDD4422), Offset(ec, cY), Size(ftW, cH),
                cornerRadius = CornerRadius(1f))
        }

        if (e < 6000f) {
            val src = Offset(ec, cY+cH/2)
            BURN_PARTICLES.forEach { p ->
                val lt = e - p.begin
                // A particle is skipped before its begin time and after its repeats are used up;
                // with dur 1000 and repeats 2, lt = 2500 gives 2 >= 2, so it is not drawn.
                if (lt < 0 || (lt/p.dur).toInt() >= p.repeats) return@forEach
                // With lt = 1500 and dur = 1000, lp = 0.5, so the particle sits halfway to its
                // target at alpha 0.45.
                val lp = (lt%p.dur)/p.dur
                val dst = Offset(p.tx*w, p.ty*h)
                drawCircle(p.color.copy(alpha = (1f-lp)*0.9f), w*p.r,
                    Offset(src.x+(dst.x-src.x)*lp, src.y+(dst.y-src.y)*lp))
            }
        }

        if (e >= 6000f) {
            // The ash rests until 6100 ms, then falls until 7400 ms; squaring ft makes it
            // accelerate, so e = 6750 gives a drop of 0.25 × 0.4h = 0.1h.
            val ft = ((e-6100f)/1300f).coerceIn(0f,1f)
            drawRoundRect(Color(0xFF3C2E22), Offset(cX+fW, cY+ft*ft*h*0.4f),
                Size(w*0.042f, cH), cornerRadius = CornerRadius(cH*0.25f))
        }
    }
}

private fun DrawScope.drawLung(o: Offset, lw: Float, lh: Float, c1: Color, c2: Color) {
    // Two cubic curves run from the top centre down the right side to a bottom point at 30% of the
    // width, then back up the left side.
    val p = Path().apply {
        moveTo(o.x+lw*0.5f, o.y)
        cubicTo(o.x+lw*1.0f, o.y+lh*0.10f, o.x+lw*0.95f, o.y+lh*0.75f, o.x+lw*0.30f, o.y+lh*0.98f)
        cubicTo(o.x-lw*0.18f, o.y+lh*0.88f, o.x+lw*0.02f, o.y+lh*0.10f, o.x+lw*0.5f, o.y)
        close()
    }
    drawPath(p, c1)
    // The stroke is drawn after the fill so the 2 dp outline stays on top.
    drawPath(p, c2, style = Stroke(2.dp.toPx()))
}
