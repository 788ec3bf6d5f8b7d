// Stands in for Google Play services on the device: the fused location provider (keeps the app's LocationCallback) and the barcode engine (hands a detection to the app's Detector.Processor).
package host

import android.app.Activity
import android.location.Location
import android.util.SparseArray
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class FusedLocationHost {
    companion object {
        var callback: LocationCallback? = null

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
            Proxy.newProxyInstance(activity.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { proxy, m, args ->
                when (m.name) {
                    "requestLocationUpdates" -> callback = args[1] as? LocationCallback
                    "removeLocationUpdates" -> if (args[0] == callback) callback = null
                    "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
                    "equals" -> return@newProxyInstance proxy === args[0]
                }
                null
            } as FusedLocationProviderClient

        /** The device's first fix, delivered to the callback the app registered. */
        fun fix(latitude: Double, longitude: Double) =
            callback!!.onLocationResult(LocationResult.create(listOf(Location("fused").also { it.latitude = latitude; it.longitude = longitude })))
    }
}

@Implements(Detector::class)
class BarcodeEngineHost {
    @Implementation
    fun setProcessor(processor: Detector.Processor<*>) {
        BarcodeEngineHost.processor = processor
    }

    companion object {
        var processor: Detector.Processor<*>? = null

        /** The engine recognised [rawValue] in a camera frame. */
        @Suppress("UNCHECKED_CAST")
        fun detect(rawValue: String) = (processor as Detector.Processor<Barcode>).receiveDetections(
            Detector.Detections(SparseArray<Barcode>().also { it.put(0, Barcode().also { b -> b.rawValue = rawValue }) }, Frame.Metadata(), true))
    }
}
