/*
 * Gives the SDK a single shared set of Rx PublishSubjects that producers push location fixes,
 * location updates, provider changes and SDK errors into and any component can observe; a
 * subscriber receives only items emitted after it subscribes.
 */
package sh.locus.lotr.sdk.location

import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.sdk.exception.LotrSdkError

@Singleton
class Publishers @Inject constructor() {
        val locations: PublishSubject<Location> = PublishSubject.create()
        val errors: PublishSubject<LotrSdkError> = PublishSubject.create()
        val locationUpdates: PublishSubject<Location> = PublishSubject.create()
        val providers: PublishSubject<LocationProvider> = PublishSubject.create()
}
