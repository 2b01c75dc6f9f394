/*
 * Stand-in for Cloud Firestore, which is not served here: an in-memory store for one process, one
 * per FirebaseApp, with the members the app calls. Writes reach every live listener at once.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    private val collections = mutableMapOf<String, MutableMap<String, Map<String, Any?>>>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun documents(path: String): List<DocumentSnapshot> = synchronized(collections) {
        collections[path].orEmpty().map { (id, data) -> DocumentSnapshot(id, data) }
    }

    internal fun write(path: String, data: Map<String, Any?>): String {
        val id = UUID.randomUUID().toString()
        val now = Timestamp.now()
        val stored = data.mapValues { (_, value) -> if (value === FieldValue.serverTimestamp()) now else value }
        synchronized(collections) { collections.getOrPut(path) { linkedMapOf() }[id] = stored }
        // Every listener of every query runs here, on the writer's thread, before add returns,
        // even when its results did not change. Firestore delivers snapshots asynchronously and
        // only when a query's results change.
        listeners.forEach { it() }
        return id
    }

    internal fun listen(fire: () -> Unit): ListenerRegistration {
        listeners += fire
        // The first snapshot arrives at once on the calling thread. Firestore sends it later, on
        // the main thread by default.
        fire()
        return ListenerRegistration { listeners -= fire }
    }

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(app) { FirebaseFirestore() } }
    }
}

/** A query over one collection: an optional order field and an inclusive range on it. */
open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val field: String? = null,
    private val start: Any? = null,
    private val end: Any? = null,
) {
    fun orderBy(field: String) = Query(db, path, field, start, end)

    fun startAt(vararg values: Any) = Query(db, path, field, values.first(), end)

    fun endAt(vararg values: Any) = Query(db, path, field, start, values.first())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = db.listen {
        listener.onEvent(QuerySnapshot(db.documents(path).filter(::matches).sortedWith(compareBy { it.value() })), null)
    }

    @Suppress("UNCHECKED_CAST")
    private fun DocumentSnapshot.value() = field?.let { data[it] as Comparable<Any>? }

    private fun matches(doc: DocumentSnapshot): Boolean {
        if (field == null) return true
        val value = doc.value() ?: return false
        return (start == null || value >= start) && (end == null || value <= end)
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun add(data: Map<String, Any?>): Task<DocumentReference> = Tasks.forResult(DocumentReference(db.write(path, data)))
}

class DocumentReference internal constructor(val id: String)

class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>) {
    fun getString(field: String) = data[field] as? String

    fun getDouble(field: String) = (data[field] as? Number)?.toDouble()

    fun getTimestamp(field: String) = data[field] as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/** A sentinel stored in place of a value; the store replaces it when the write arrives. */
class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Stored as a [Timestamp] of the write time. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
