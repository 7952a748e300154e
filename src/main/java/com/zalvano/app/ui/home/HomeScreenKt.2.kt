/*
 * Draws a check-in poster on the device and passes it to the system share sheet, and also shows a
 * dialog for a day counted as blank. sharePoster calls makePoster, which paints a fixed layout
 * from top to bottom on one Canvas. It uses drawWrappedText and wrapText for the encouragement
 * line and formatMoneyPlain for the saved amount. The bitmap is then saved as a PNG in the cache
 * directory and exposed through FileProvider so the chosen app can read it.
 */
package com.zalvano.app.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvano.app.data.model.SettleResp
import com.zalvano.app.ui.components.SysBody
import com.zalvano.app.ui.components.SysConfirmButton
import com.zalvano.app.ui.components.SystemDialog

/**
 * onDone is passed to SystemDialog and is also run by the confirm button, so the caller decides
 * what closing the dialog does.
 */
@Composable
private fun BlankDialog(resp: SettleResp, onDone: () -> Unit) {
    SystemDialog(onDone) {
        SysBody("叮~宿主今日未完成签到")
        SysBody("本日计为空白打卡日", true)
        SysBody("无奖励、不扣分、不计入连续天数")
        Spacer(Modifier.height(6.dp))
        SysBody("明日 7:00 后请准时签到，系统期待宿主回归！")
        Spacer(Modifier.height(6.dp))
        SysConfirmButton("知道了") { onDone() }
    }
}

// 随机返回一条鼓励语（列表为空时返回空串）
private fun randomEncouragement(): String {
    val list = ENCOURAGEMENTS
    if (list.isEmpty()) return ""
    // The index is System.nanoTime() modulo the list size, so the choice changes between calls;
    // with 5 entries and a time ending in 13, entry 3 is chosen.
    return list[(System.nanoTime() % list.size).toInt()]
}

// 纯本地绘制海报
fun makePoster(
    nickname: String,
    days: Int,
    streak: Int,
    todayReward: Int,
    totalSaved: Double,
    totalPoints: Int,
    foodName: String?
): Bitmap {
    // Every y coordinate below is an absolute pixel offset, so changing h does not move the
    // layout.
    val w = 720
    val h = 1280

    // 用 Paint.setShader 设置渐变
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val bgPaint = Paint().apply {
        shader = android.graphics.LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            Color.parseColor("#F4F8F6"), Color.parseColor("#D7F5EA"),
            android.graphics.Shader.TileMode.CLAMP
        )
    }
    canvas.drawPaint(bgPaint)

    // Each call builds a new Paint. When center is set, text is anchored at its midpoint, which is
    // why centered lines pass cx as x.
    fun paint(color: Int, size: Float, bold: Boolean = false, center: Boolean = false): Paint {
        return Paint().apply {
            this.color = color
            textSize = size
            isAntiAlias = true
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        }
    }

    // 主题色
    val c1 = Color.parseColor("#00A97F")   // 主绿
    val c2 = Color.parseColor("#007A5C")   // 深绿/强调
    val ink = Color.parseColor("#17252A")  // 主文字
    val muted = Color.parseColor("#667882") // 次要文字
    val line = Color.parseColor("#C9E5DC")  // 分隔线

    val cx = w / 2f

    // ===== 标题区 =====
    canvas.drawText("戒个什么", cx, 110f, paint(c1, 46f, bold = true, center = true))
    canvas.drawText("· 自律戒瘾打卡 ·", cx, 158f, paint(muted, 26f, center = true))
    canvas.drawText(nickname, cx, 215f, paint(ink, 30f, bold = true, center = true))

    // ===== 核心数据区（戒断天数为绝对主角）=====
    canvas.drawText("已坚持戒断", cx, 295f, paint(muted, 34f, center = true))
    canvas.drawText("$days", cx, 455f, paint(c1, 160f, bold = true, center = true))
    canvas.drawText("天 · 连续 $streak 天", cx, 510f, paint(c2, 34f, bold = true, center = true))

    canvas.drawLine(140f, 575f, (w - 140f).toFloat(), 575f, paint(line, 4f))

    // ===== 今日奖励 =====
    if (todayReward > 0) {
        canvas.drawText("今日奖励 +${todayReward} 积分", cx, 640f, paint(ink, 38f, bold = true, center = true))
    } else {
        canvas.drawText("自律打卡 · 持续进行中", cx, 640f, paint(ink, 34f, bold = true, center = true))
    }

    // ===== 累计数据（积分始终展示）=====
    canvas.drawText("累计节省 ${formatMoneyPlain(totalSaved)}", cx, 695f, paint(c2, 34f, bold = true, center = true))
    canvas.drawText("累计奖励积分 $totalPoints", cx, 745f, paint(muted, 28f, center = true))

    // ===== 等价收获（可选）=====
    if (foodName != null) {
        canvas.drawText("等价收获：一顿【$foodName】", cx, 805f, paint(c2, 32f, bold = true, center = true))
    }

    // ===== 鼓励语（随机一句，自动换行）=====
    drawWrappedText(canvas, randomEncouragement(), cx, 900f, (w - 160f).toFloat(), paint(ink, 30f, center = true), 40f)

    // ===== 分隔 + Slogan =====
    canvas.drawLine(140f, 1110f, (w - 140f).toFloat(), 1110f, paint(line, 3f))
    canvas.drawText("戒掉无用消耗，攒下真实财富", cx, 1165f, paint(c1, 32f, bold = true, center = true))
    // The date is the current date when the poster is drawn, so the same inputs give a different
    // poster on another day.
    val date = java.text.SimpleDateFormat("yyyy.MM.dd", java.util.Locale.CHINA).format(java.util.Date())
    canvas.drawText(date, cx, 1210f, paint(muted, 24f, center = true))

    return bmp
}

// 按宽度换行绘制多行文字，每行下移 lineGap
private fun drawWrappedText(c: Canvas, text: String, cx: Float, startY: Float, maxWidth: Float, p: Paint, lineGap: Float) {
    var y = startY
    for (line in wrapText(text, maxWidth, p)) {
        c.drawText(line, cx, y, p)
        y += lineGap
    }
}

// 将文字按像素宽度逐字自动断行
private fun wrapText(text: String, maxWidth: Float, p: Paint): List<String> {
    // Text that fits is returned as one line, so empty text gives one empty line.
    if (p.measureText(text) <= maxWidth) return listOf(text)
    val lines = mutableListOf<String>()
    val cur = StringBuilder()
    for (ch in text) {
        cur.append(ch)
        // When the new character pushes the width past maxWidth, that character is removed, the
        // line is stored, and the character starts the next line; if three characters fit per
        // line, "ABCDE" becomes "ABC" and "DE".
        if (p.measureText(cur.toString()) > maxWidth) {
            cur.deleteCharAt(cur.length - 1)
            lines.add(cur.toString())
            cur.setLength(0)
            cur.append(ch)
        }
    }
    if (cur.isNotEmpty()) lines.add(cur.toString())
    return lines
}

private fun formatMoneyPlain(v: Double): String {
    // The value is rounded to cents, and the decimals are dropped when the result is whole: 12.345
    // gives "¥12.35", 20.0 gives "¥20", and 12.5 stays "¥12.5".
    val r = (Math.round(v * 100)) / 100.0
    val iv = r.toLong()
    return if (r == iv.toDouble()) "¥$iv" else "¥$r"
}

// 生成并通过系统分享面板发送海报
fun sharePoster(
    context: Context,
    nickname: String,
    days: Int,
    streak: Int,
    todayReward: Int,
    totalSaved: Double,
    totalPoints: Int,
    foodName: String?
) {
    try {
        val bitmap = makePoster(nickname, days, streak, todayReward, totalSaved, totalPoints, foodName)
        // 保存到缓存目录，再通过 FileProvider 授权给分享目标读取
        val shareDir = java.io.File(context.cacheDir, "share").apply { mkdirs() }
        val shareFile = java.io.File(shareDir, "zalvano_poster_${System.currentTimeMillis()}.png")
        java.io.FileOutputStream(shareFile).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        }
        // The authority must match a FileProvider declared for this package that exposes this
        // path; otherwise the call throws and the catch shows a toast.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            shareFile
        )
        val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            // This lets the receiving app read the content URI without any storage permission.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(android.content.Intent.createChooser(shareIntent, "分享自律海报"))
    } catch (e: Exception) {
        Toast.makeText(context, "海报生成失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
