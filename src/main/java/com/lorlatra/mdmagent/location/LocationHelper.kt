/*
 * Turns one GPS fix request into a suspend call that yields null instead of failing. Permission,
 * the location service and the GPS provider are checked first; then LocationManagerCompat's
 * callback resumes the coroutine, bounded by the 20-second wait.
 */
package com.lorlatra.mdmagent.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import com.lorlatra.mdmagent.device.PermissionHelper
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.Executor

/** Posição atual do GPS. */
object LocationHelper {

    /** Espera máxima por uma posição, em milissegundos. */
    private const val ESPERA_MS = 20_000L

    /** Null sem permissão, com o GPS desligado ou sem posição dentro da espera. */
    @SuppressLint("MissingPermission")
    suspend fun localizacaoAtual(context: Context): Location? {
        if (!PermissionHelper.temPermissaoLocalizacao(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return null
        // A timeout gives null; it also cancels the coroutine, which fires the cancellation
        // handler below.
        return withTimeoutOrNull(ESPERA_MS) {
            suspendCancellableCoroutine { cont ->
                val cancelar = CancellationSignal()
                cont.invokeOnCancellation { cancelar.cancel() }
                // The direct executor runs the callback on the delivering thread; a null location
                // passes through as null, and isActive skips resuming after cancellation.
                LocationManagerCompat.getCurrentLocation(
                    lm, LocationManager.GPS_PROVIDER, cancelar, Executor(Runnable::run),
                ) { location -> if (cont.isActive) cont.resumeWith(Result.success(location)) }
            }
        }
    }
}
