// Stand-in for firebase-functions (FirebaseFunctions, HttpsCallableReference, HttpsCallableResult):
// hands each call to the in-process backend and returns an already completed Task.
package com.google.firebase.functions

import backend.Backend
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instancia = FirebaseFunctions()
        @JvmStatic fun getInstance() = instancia
    }
}

class HttpsCallableReference internal constructor(private val nombre: String) {
    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> =
        try { Tasks.forResult(HttpsCallableResult(Backend.llamar(nombre, data))) } catch (e: Exception) { Tasks.forException(e) }
}

class HttpsCallableResult internal constructor(val data: Any?)
