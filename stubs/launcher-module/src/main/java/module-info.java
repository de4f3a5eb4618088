/** Stand-in for the Java side of the vendor's native launcher, which the launcher starts the app through: the module only, so jlink can link it in. */
module hydraulic.conveyor.launcher {
}
