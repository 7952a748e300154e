/*
 * Function object that also forwards each invocation to HomeViewModel.dismissCraving.
 */
package com.zalvano.app.ui.home

internal class DismissCravingSecondCommand(private val receiver: HomeViewModel) :
    Function0<Unit> {
  override fun invoke() {
    receiver.dismissCraving()
  }
}
