/*
 * Creates each state on first request through its public constructor taking a StateHandler, then
 * returns that same instance; a type without such a constructor throws. Each new StateHandler
 * overwrites appContext.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context

/** Hands out one instance of each state class. */
class StateHandler(context: Context) {
    private val states = HashMap<Class<*>, Any>()

    init {
        appContext = context.applicationContext
    }

    @Synchronized
    operator fun <T : Any> get(type: Class<T>): T =
        type.cast(states.getOrPut(type) { type.getConstructor(StateHandler::class.java).newInstance(this) })

    companion object {
        /** The shaders read their sources from it. */
        lateinit var appContext: Context
    }
}
