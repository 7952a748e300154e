/*
 * Fills the caller's column with the activation dialog text, inserting the register response's
 * monthly saved amount, formatted through formatMoney and set in accent brackets.
 */
package com.zalvano.app.ui.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvano.app.data.model.RegisterResp
import com.zalvano.app.logic.formatMoney
import com.zalvano.app.ui.components.SysBody
import com.zalvano.app.ui.components.SysConfirmButton

@Composable
internal fun ColumnScope.AuthScreenDialogContent(
    resp: RegisterResp,
    vm: AuthViewModel,
    onAuthed: () -> Unit,
) {
    SysBody("叮~恭喜宿主激活")
    SysBody("【戒个什么系统】", accent = true)
    Spacer(Modifier.height(10.dp))
    SysBody("完成本月持续戒掉任务，你将节省")
    SysBody("【${formatMoney(resp.activation.monthSaved)}】", accent = true)
    SysBody("元无意义开支，实现财富积累！")
    Spacer(Modifier.height(10.dp))
    SysBody("系统将实时监控宿主日常违规行为，请宿主严格自律！")
    Spacer(Modifier.height(14.dp))
    // onAuthed is handed to confirmActivation instead of being called here, so leaving the auth
    // flow depends on the view model invoking it.
    SysConfirmButton(label = "确认开启系统", onClick = {
        vm.confirmActivation(onAuthed)
    })
}
