// Stand-in for androidx.activity.result.contract.ActivityResultContract (androidx.activity). On
// Android a contract turns its input into an Intent for another app or a system dialog; here the
// contract also plays that other side and answers at once (see ActivityResultContracts).
package androidx.activity.result.contract

import android.content.Context

/** A request with input [I] and answer [O]. */
abstract class ActivityResultContract<I, O> {
    /** The answer the other side (system dialog, camera app, picker) gives to [input]. */
    internal abstract fun answer(context: Context, input: I): O
}
