/*
 * Function object that forwards each invocation to HomeViewModel.dismissDailyPrompt, nothing else.
 */
package com.zalvano.app.ui.home

internal class DismissDailyPromptCommand(private val receiver: HomeViewModel) : Function0<Unit>
    {
  override fun invoke() {
    receiver.dismissDailyPrompt()
  }
}
