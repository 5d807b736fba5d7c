/*
 * Loads a native library once and exposes thirteen native Boolean checks, each paired with an
 * integer check-type constant from 0 to 12. Callers must get true from isLibraryLoaded before
 * calling any external function, because calling one before its library is loaded throws
 * UnsatisfiedLinkError. checkList gives the order in which check types are walked, and each type's
 * value is the bit position a caller can set when that check is positive.
 */
package com.brinetia.brinetia.mars

// Wraps the native root detection checks
object MarsRover {
    private val LIB_NAME = "mars-rover"

    /* Index of check types */
    const val CH_TYPE_TEST_KEYS: Int = 0
    const val CH_TYPE_DEV_KEYS: Int = 1
    const val CH_TYPE_NON_RELEASE_KEYS: Int = 2
    const val CH_TYPE_DANGEROUS_PROPS: Int = 3
    const val CH_TYPE_PERMISSIVE_SELINUX: Int = 4
    const val CH_TYPE_SU_EXISTS: Int = 5
    const val CH_TYPE_SUPER_USER_APK: Int = 6
    const val CH_TYPE_SU_BINARY: Int = 7
    const val CH_TYPE_BUSYBOX_BINARY: Int = 8
    const val CH_TYPE_XPOSED: Int = 9
    const val CH_TYPE_RESETPROP: Int = 10
    const val CH_TYPE_WRONG_PATH_PERMISSION: Int = 11
    const val CH_TYPE_HOOKS: Int = 12

    /**
     * A new list is built on each access and holds exactly 0 to 12 in order, so a new check type
     * has to be added both here and to the dispatch in MarsRoverManager.
     */
    val checkList: List<Int>
        get() = listOf<Int>(
            CH_TYPE_TEST_KEYS,
            CH_TYPE_DEV_KEYS,
            CH_TYPE_NON_RELEASE_KEYS,
            CH_TYPE_DANGEROUS_PROPS,
            CH_TYPE_PERMISSIVE_SELINUX,
            CH_TYPE_SU_EXISTS,
            CH_TYPE_SUPER_USER_APK,
            CH_TYPE_SU_BINARY,
            CH_TYPE_BUSYBOX_BINARY,
            CH_TYPE_XPOSED,
            CH_TYPE_RESETPROP,
            CH_TYPE_WRONG_PATH_PERMISSION,
            CH_TYPE_HOOKS,
        )

    /**
     * Set only after a successful load, so while it is false every call to isLibraryLoaded tries
     * to load again.
     */
    private var isLoaded = false
    private val move1 = false
    private val move2 = false
    private val move3 = false
    private val move4 = false
    private val move5 = false
    private val move6 = false
    private val move7 = false
    private val move8 = false
    private val move9 = false
    private val move10 = false
    private val move11 = false
    private val move12 = false
    private val move13 = false

    /**
     * Returns true on the first successful load and on every call after it; a failed load is
     * swallowed and returns false instead of propagating the error.
     */
    fun isLibraryLoaded(): Boolean {
        if (isLoaded) return true
        try {
            System.loadLibrary(LIB_NAME)
            isLoaded = true
        } catch (e: UnsatisfiedLinkError) {
        }
        return isLoaded
    }

    /**
     * getMove1 through getMove13 are matched to CH_TYPE_TEST_KEYS through CH_TYPE_HOOKS in
     * constant order by the dispatch in MarsRoverManager.
     */
    external fun getMove1(): Boolean

    external fun getMove2(): Boolean

    external fun getMove3(): Boolean

    external fun getMove4(): Boolean

    external fun getMove5(): Boolean

    external fun getMove6(): Boolean

    external fun getMove7(): Boolean

    external fun getMove8(): Boolean

    external fun getMove9(): Boolean

    external fun getMove10(): Boolean

    external fun getMove11(): Boolean

    external fun getMove12(): Boolean

    external fun getMove13(): Boolean
}
