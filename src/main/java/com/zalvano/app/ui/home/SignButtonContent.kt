/*
 * Confirm button content for the daily sign-in that calls vm.sign(true) on click and shows one of
 * two labels chosen from uiDelegate.value.busy.
 */
package com.zalvano.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zalvano.app.ui.components.SysConfirmButton

internal class SignButtonContent(
  private val vm: HomeViewModel,
  private val uiDelegate: State<HomeViewModel.UiState>,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    if (p2 and 0b0011 != 0b0010 || !p1.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(2121988447, p2, -1, "com.zalvano.app.ui.home.HomeScreen.<anonymous>.<anonymous> (HomeScreen.kt:640)")
      }
      // Reading uiDelegate.value during composition subscribes this scope, so a change in busy
      // recomposes the button with the other label.
      val label = if (uiDelegate.value.busy) "签到中…" else "立即签到"
      p1.startReplaceGroup(-1816816224)
      val changedInstance = p1.changedInstance(vm)
      var onClick = p1.rememberedValue()
      // Only a new vm rebuilds the handler; a busy change reuses the same lambda, so a click while
      // busy still calls sign(true).
      if (changedInstance || onClick === Composer.Empty) {
        onClick = { vm.sign(true) }
        p1.updateRememberedValue(onClick)
      }
      p1.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      p1.call(0) { SysConfirmButton(label, false, onClick as () -> Unit) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p1.skipToGroupEnd()
    }
  }
}
