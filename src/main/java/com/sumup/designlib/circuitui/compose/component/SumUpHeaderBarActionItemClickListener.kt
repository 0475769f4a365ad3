/*
 * Adapts a Kotlin lambda to View.OnClickListener, running it between Dynatrace Callback enter and
 * exit calls on each click.
 */
package com.sumup.designlib.circuitui.compose.component

import android.view.View
import com.dynatrace.android.callback.Callback

class SumUpHeaderBarActionItemClickListener(private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) {
        // view is nullable and is passed on unchanged.
        Callback.onClick_enter(view)
        // finally keeps onClick_enter and onClick_exit paired when action throws.
        try {
            action.invoke()
        } finally {
            Callback.onClick_exit()
        }
    }
}
