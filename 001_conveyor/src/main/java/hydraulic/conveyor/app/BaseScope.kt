package hydraulic.conveyor.app

/** Marks the objects made once per build, for every machine. */
annotation class BaseScope
