/*
 * Confirm button content whose click runs vm.settle(false), the counterpart of
 * SettleBreakButtonContent's settle(true), built the same way with a remembered handler.
 */
package com.zalvano.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zalvano.app.ui.components.SysConfirmButton

internal class SettleNoSmokeButtonContent(private val vm: HomeViewModel) :
    Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Skip only when nothing changed and the composer allows skipping
    if (p2 and 0b0011 != 0b0010 || !p1.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1629169690, p2, -1, "com.zalvano.app.ui.home.HomeScreen.<anonymous>.<anonymous> (HomeScreen.kt:800)")
      }
      // The replace group brackets only the remembered-handler slot, so its read and write sit in
      // one group on every pass.
      p1.startReplaceGroup(-1816597034)
      val changedInstance = p1.changedInstance(vm)
      // Click handler is remembered and rebuilt only when the view model instance changes
      var onClick = p1.rememberedValue()
      // Composer.Empty marks a slot never written, so on first composition the lambda is created
      // even though vm did not change.
      if (changedInstance || onClick === Composer.Empty) {
        onClick = { vm.settle(false) }
        p1.updateRememberedValue(onClick)
      }
      p1.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      p1.call(0) { SysConfirmButton("今日没有抽烟", false, onClick as () -> Unit) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p1.skipToGroupEnd()
    }
  }
}
