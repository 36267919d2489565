package com.evdaro.w.installer.model.api

/**
 * Represents an object that can be prioritized
 */
abstract class Grouped {
    /**
     * Nullable, so an implementation may have no priority; readers must handle null.
     */
    abstract var priority: String?
}
