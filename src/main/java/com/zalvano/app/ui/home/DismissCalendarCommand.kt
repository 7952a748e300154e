/*
 * Function object that forwards each invocation to HomeViewModel.dismissCalendar, nothing more.
 */
package com.zalvano.app.ui.home

internal class DismissCalendarCommand(private val receiver: HomeViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.dismissCalendar()
  }
}
