/*
 * Each click runs the stored action inside a Callback.onClick_enter and Callback.onClick_exit
 * pair, with the view handed to the enter call.
 */
package com.sumup.designlib.circuitui.compose.component

import android.view.View
import com.dynatrace.android.callback.Callback

class SumUpHeaderBarNavigationClickListener3(private val action:() -> Unit) : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        Callback.onClick_enter(view)
        try {
            action.invoke()
        } finally {
            Callback.onClick_exit()
        }
    }
}
