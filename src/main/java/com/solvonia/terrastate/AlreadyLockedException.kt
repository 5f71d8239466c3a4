package com.solvonia.terrastate

/** Another ID holds the lock; lockHolder is that lock. */
class AlreadyLockedException(val lockHolder: LockInfo) : Exception()
