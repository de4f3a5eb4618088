/** Stand-in for the vendor's API for apps to control their updates: the module only, so jlink can link it in. */
module dev.hydraulic.conveyor.control {
}
