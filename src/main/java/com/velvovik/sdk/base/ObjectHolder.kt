package com.velvovik.sdk.base

/** Holds an object of the manager's. */
class ObjectHolder<T>
