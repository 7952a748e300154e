/*
 * Composable body for a secondary button whose click dismisses the daily prompt through a
 * DismissDailyPromptCommand wrapping vm. The command is kept in the composer's remembered slot
 * inside a replace group, so recompositions reuse the same object until a different vm instance
 * arrives. When the skip check holds, the whole group is skipped without emitting the button.
 */
package com.zalvano.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zalvano.app.ui.components.SysSecondaryButton

internal class DelayButtonContent(private val vm: HomeViewModel) : Function2<Composer, Int,
    Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // With p2 = 2 and a skipping composer the body is skipped; any other low-two-bit value, such
    // as 3, runs it.
    if (p2 and 0b0011 != 0b0010 || !p1.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1449688416, p2, -1, "com.zalvano.app.ui.home.HomeScreen.<anonymous>.<anonymous> (HomeScreen.kt:642)")
      }
      p1.startReplaceGroup(-1816812488)
      val changedInstance = p1.changedInstance(vm)
      var onClick = p1.rememberedValue()
      if (changedInstance || onClick === Composer.Empty) {
        onClick = DismissDailyPromptCommand(vm)
        p1.updateRememberedValue(onClick)
      }
      p1.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      p1.call(0) { SysSecondaryButton("稍后再说", onClick as () -> Unit) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p1.skipToGroupEnd()
    }
  }
}
