/*
 * Function object that forwards each invocation to HomeViewModel.dismissCraving, nothing else.
 */
package com.zalvano.app.ui.home

internal class DismissCravingFirstCommand(private val receiver: HomeViewModel) :
    Function0<Unit> {
  override fun invoke() {
    receiver.dismissCraving()
  }
}
