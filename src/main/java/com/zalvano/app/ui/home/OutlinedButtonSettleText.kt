/*
 * Row content lambda that draws the settleText of the CheckinButtons captured at construction as
 * 15sp bold text.
 */
package com.zalvano.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zalvano.app.logic.CheckinButtons

internal class OutlinedButtonSettleText(private val buttons: CheckinButtons) :
    Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
    // Bits 0 and 4 of p3 are tested together: p3 = 0x10 with a skipping composer skips the text,
    // while 0x11 or a non-skipping composer redraws it with the current settleText.
    if (p3 and 0b0001_0001 != 0b0001_0000 || !p2.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(424142922, p3, -1, "com.zalvano.app.ui.home.HomeScreen.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:527)")
      }
      p2.call(0) { Text(buttons.settleText, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p2.skipToGroupEnd()
    }
  }
}
