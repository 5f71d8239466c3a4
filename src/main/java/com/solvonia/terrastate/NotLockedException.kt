package com.solvonia.terrastate

/** A write or delete named an ID, but no lock is held. */
class NotLockedException : Exception()
