/*
 * Rx error handler that rethrows each Throwable it receives unchanged.
 */
package sh.locus.lotr.sdk.location

import io.reactivex.functions.Consumer

internal object ErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throw throwable
    }
}
