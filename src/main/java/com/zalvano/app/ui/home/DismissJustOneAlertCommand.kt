/*
 * Function object that forwards each invocation to HomeViewModel.dismissJustOneAlert, nothing
 * else.
 */
package com.zalvano.app.ui.home

internal class DismissJustOneAlertCommand(private val receiver: HomeViewModel) :
    Function0<Unit> {
  override fun invoke() {
    receiver.dismissJustOneAlert()
  }
}
