/*
 * Adapts an action into a View.OnClickListener that reports each click through
 * Callback.onClick_enter before and onClick_exit after.
 */
package com.sumup.designlib.circuitui.compose.component

import android.view.View
import com.dynatrace.android.callback.Callback

class SumUpHeaderBarOverflowMenuItemClickListener(private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) {
        Callback.onClick_enter(view)
        try {
            action.invoke()
        } finally {
            Callback.onClick_exit()
        }
    }
}
