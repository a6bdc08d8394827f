// Stand-in for firebase-firestore (FirebaseFirestore.collection(name).add(map)): the document lands in
// the in-process backend's store (Backend.coleccion(name)).
package com.google.firebase.firestore

import backend.Backend
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    fun collection(nombre: String) = CollectionReference(nombre)

    companion object {
        private val instancia = FirebaseFirestore()
        @JvmStatic fun getInstance() = instancia
    }
}

class CollectionReference internal constructor(private val nombre: String) {
    /**
     * Gives an already completed Task, unlike Firestore, which completes it after the write.
     */
    fun add(data: Map<String, Any?>): Task<DocumentReference> = Tasks.forResult(DocumentReference(Backend.agregar(nombre, data)))
}

class DocumentReference internal constructor(val id: String)
