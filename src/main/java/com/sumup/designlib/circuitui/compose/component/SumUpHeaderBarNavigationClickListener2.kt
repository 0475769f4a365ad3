/*
 * Turns the given action into a View.OnClickListener that brackets each click with
 * Callback.onClick_enter and Callback.onClick_exit.
 */
package com.sumup.designlib.circuitui.compose.component

import android.view.View
import com.dynatrace.android.callback.Callback

class SumUpHeaderBarNavigationClickListener2(private val action: () -> Unit) : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        Callback.onClick_enter(view)
        try {
            action.invoke()
        } finally {
            Callback.onClick_exit()
        }
    }
}
