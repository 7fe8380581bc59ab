package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context

/** Made by the editor; hands out one instance of each state class, made with this handler. */
class StateHandler(context: Context) {
    private val states = HashMap<Class<*>, Any>()

    init {
        appContext = context.applicationContext
    }

    @Synchronized
    operator fun <T : Any> get(type: Class<T>): T =
        type.cast(states.getOrPut(type) { type.getConstructor(StateHandler::class.java).newInstance(this) })

    companion object {
        /** The application Context, from which the shaders read their sources. */
        lateinit var appContext: Context
    }
}
