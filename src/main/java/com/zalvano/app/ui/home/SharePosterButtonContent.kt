/*
 * Confirm button content for the settle success dialog whose click hands the captured context,
 * nickname and settle response to sharePoster. The handler is remembered and recreated when
 * context is a different instance (changedInstance, identity) or nickname or resp compare unequal
 * (changed, equality). shareSettleResult flattens the response into sharePoster's arguments.
 */
package com.zalvano.app.ui.home

import android.content.Context

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zalvano.app.data.model.SettleResp
import com.zalvano.app.ui.components.SysConfirmButton

internal class SharePosterButtonContent(
  private val context: Context,
  private val nickname: String,
  private val resp: SettleResp,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    if (p2 and 0b0011 != 0b0010 || !p1.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1227308795, p2, -1, "com.zalvano.app.ui.home.SuccessDialog.<anonymous>.<anonymous> (HomeScreen.kt:1010)")
      }
      p1.startReplaceGroup(-1529193811)
      // Rebuild the handler when any captured value changes
      val invalid = p1.changedInstance(context) or p1.changed(nickname) or p1.changed(resp)
      var onClick = p1.rememberedValue()
      if (invalid || onClick === Composer.Empty) {
        // The lambda captures the constructor values, so a stale handler would share an old
        // response; the invalid check above prevents that.
        onClick = {
                    shareSettleResult(
                        context, nickname,
                        resp
                    )
                }
        p1.updateRememberedValue(onClick)
      }
      p1.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      p1.call(0) { SysConfirmButton("保存图片分享", false, onClick as () -> Unit) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p1.skipToGroupEnd()
    }
  }

  /**
   * Points are the sum of base and bonus, e.g. basePoints 10 and bonusPoints 5 pass 15; when
   * resp.food.current is null the food name is passed as null.
   */
  private fun shareSettleResult(
    context: Context,
    nickname: String,
    resp: SettleResp,
  ) {
    sharePoster(
        context, nickname, resp.stats.totalSuccessDays, resp.stats.currentStreak,
        resp.basePoints + resp.bonusPoints, resp.stats.totalSaved, resp.newBalance,
        resp.food.current?.name,
    )
  }
}
