/*
 * Secondary button content whose click runs vm.settle(true). The click lambda sits in the
 * composer's remembered slot and is rebuilt only when changedInstance reports a different vm or
 * the slot still holds Composer.Empty on first composition, so recompositions keep the same
 * handler object.
 */
package com.zalvano.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zalvano.app.ui.components.SysSecondaryButton

internal class SettleBreakButtonContent(private val vm: HomeViewModel) :
    Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // p2 = 2 with a skipping composer jumps to the group end; 3 or a non-skipping composer emits
    // the button.
    if (p2 and 0b0011 != 0b0010 || !p1.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(926573851, p2, -1, "com.zalvano.app.ui.home.HomeScreen.<anonymous>.<anonymous> (HomeScreen.kt:801)")
      }
      p1.startReplaceGroup(-1816594379)
      val changedInstance = p1.changedInstance(vm)
      var onClick = p1.rememberedValue()
      if (changedInstance || onClick === Composer.Empty) {
        onClick = { vm.settle(true) }
        p1.updateRememberedValue(onClick)
      }
      p1.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      p1.call(0) { SysSecondaryButton("今日破戒抽烟", onClick as () -> Unit) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p1.skipToGroupEnd()
    }
  }
}
