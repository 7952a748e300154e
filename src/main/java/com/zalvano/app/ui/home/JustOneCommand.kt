/*
 * Function object that forwards each invocation to HomeViewModel.justOne, with no arguments.
 */
package com.zalvano.app.ui.home

internal class JustOneCommand(private val receiver: HomeViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.justOne()
  }
}
