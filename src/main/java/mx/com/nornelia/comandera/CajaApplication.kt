/*
 * Declares the app's Application subclass, with no added behaviour.
 */
package mx.com.nornelia.comandera

import android.app.Application

class CajaApplication : Application()
