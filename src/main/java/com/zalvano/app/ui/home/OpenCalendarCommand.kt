/*
 * Function object that forwards each invocation to HomeViewModel.openCalendar, with no arguments.
 */
package com.zalvano.app.ui.home

internal class OpenCalendarCommand(private val receiver: HomeViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.openCalendar()
  }
}
