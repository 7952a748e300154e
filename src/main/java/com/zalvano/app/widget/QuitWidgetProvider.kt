/*
 * Keeps the home-screen widget in step with the values handed to it. Both refresh paths, the app
 * calling push and the system calling onUpdate, rebuild the whole RemoteViews through views from
 * the same preferences file, so the widget shows identical text whichever side triggered the
 * refresh.
 */
package com.zalvano.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.zalvano.app.MainActivity
import com.zalvano.app.R

/**
 * 桌面小组件：连续戒断天数、积分与今日签到状态。首页每次拿到新数据就 [push]，
 * 数值存进 SharedPreferences，系统刷新（onUpdate）时按存下的值重画；点击打开应用。
 */
class QuitWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        manager.updateAppWidget(appWidgetIds, views(context))
    }

    companion object {
        private const val PREFS = "quit_widget"

        fun push(context: Context, streak: Int, points: Int, signed: Boolean, settled: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("streak", streak).putInt("points", points)
                .putBoolean("signed", signed).putBoolean("settled", settled).apply()
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, QuitWidgetProvider::class.java))
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so views() already reads the new values. With no widget placed, ids is empty
            // and only the stored values change.
            if (ids.isNotEmpty()) manager.updateAppWidget(ids, views(context))
        }

        private fun views(context: Context): RemoteViews {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every instance,
            // and FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            return RemoteViews(context.packageName, R.layout.widget_host).apply {
                setTextViewText(R.id.widget_streak, "连续戒断 ${p.getInt("streak", 0)} 天")
                setTextViewText(R.id.widget_points, "积分 ${p.getInt("points", 0)}")
                // settled is checked first, so a settled day reads as settled even when signed is
                // also true; with nothing stored, both default to false and the text reads as not
                // signed.
                setTextViewText(R.id.widget_sign, when {
                    p.getBoolean("settled", false) -> "今日已结算"
                    p.getBoolean("signed", false) -> "今日已签到"
                    else -> "今日未签到"
                })
                setOnClickPendingIntent(R.id.widget_root, open)
            }
        }
    }
}
