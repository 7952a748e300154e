/*
 * Column content for the sign-in reminder dialog: fixed body lines, an optional quoted daily
 * prompt, spacers, then buttonsColumn fed with SignButtonContent and DelayButtonContent. Both
 * button lambdas are wrapped by rememberComposableLambda under keys equal to their own trace keys,
 * and they share the uiDelegate and vm this class receives. Reading uiDelegate.value here ties
 * recomposition of this content to UiState changes.
 */
package com.zalvano.app.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp

import com.zalvano.app.ui.components.SysBody

internal class SystemDialogContent(
  private val uiDelegate: State<HomeViewModel.UiState>,
  private val vm: HomeViewModel,
) : Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
    if (p3 and 0b0001_0001 != 0b0001_0000 || !p2.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(938428121, p3, -1, "com.zalvano.app.ui.home.HomeScreen.<anonymous> (HomeScreen.kt:629)")
      }
      p2.call(0) { SysBody("叮~宿主今日签到尚未完成", true) }
      // The replace group brackets the conditional block, so the slots added or dropped when the
      // prompt text appears or vanishes stay apart from the calls that follow.
      p2.startReplaceGroup(-1790238984)
      // The quoted prompt line is shown only when there is prompt text
      if (uiDelegate.value.dailyPromptText.length > 0) {
        p2.call(0) { Spacer(Modifier.height(6.dp)) }
        p2.call(0) { SysBody("「${uiDelegate.value.dailyPromptText}」") }
      }
      p2.endReplaceGroup()
      p2.call(0) { Spacer(Modifier.height(8.dp)) }
      p2.call(0) { SysBody("完成签到后，今晚结算可领戒断奖励") }
      p2.call(0) { Spacer(Modifier.height(6.dp)) }
      @Suppress("UNCHECKED_CAST")
      p2.call(0) { buttonsColumn(rememberComposableLambda(2121988447, true, SignButtonContent(vm,
          uiDelegate)) as @Composable () -> Unit, rememberComposableLambda(-1449688416, true,
          DelayButtonContent(vm)) as @Composable () -> Unit) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p2.skipToGroupEnd()
    }
  }
}
