/*
 * Wraps a lambda as a View.OnClickListener, running it between the Callback.onClick_enter and
 * Callback.onClick_exit calls on each click.
 */
package com.sumup.designlib.circuitui.compose.component

import android.view.View
import com.dynatrace.android.callback.Callback

class SumUpHeaderBarNavigationClickListener1(private val action: () -> Unit) : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        Callback.onClick_enter(view)
        try {
            action.invoke()
        } finally {
            Callback.onClick_exit()
        }
    }
}
